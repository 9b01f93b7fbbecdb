package com.talrovan.ilo001.operations;

import android.content.Context;

/**
 * This operation allows you to be notified when a group of operations
 * are completed. When this operation is done, its input is
 * available as its result.
 */
public class CompletionOperation extends BaseOperation implements Operation {

	public CompletionOperation(Context context) {
		super(context);
	}

	@Override
	protected void innerExecute() {
		// Does no work of its own; once its dependencies finish, the input becomes the result.
		setResult(getInput());		
	}

}
