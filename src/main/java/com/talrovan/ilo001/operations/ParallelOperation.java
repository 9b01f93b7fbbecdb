/*
 * Runs a list of child operations side by side. On execution each child receives this operation's
 * own input and is started with executeAsynchrone, in the order the children were added.
 */
package com.talrovan.ilo001.operations;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ParallelOperation extends BaseOperation implements Operation {

	private List<Operation> mSubOperations = new ArrayList<Operation>();

	public ParallelOperation(Context context) {
		super(context);
	}

	/**
	 * Returns the live list, not a copy, so the builders can walk the children to attach
	 * dependencies.
	 */
	List<Operation> getSubOperations() {
		return mSubOperations;
	}

	void addOperation(Operation o) {
		mSubOperations.add(o);
	}

	@Override
	protected void innerExecute() {
		for (int i = 0; i < mSubOperations.size(); i++) {
			Operation o = mSubOperations.get(i);
			o.setInput(getInput());
			o.executeAsynchrone();
		}
	}
}
