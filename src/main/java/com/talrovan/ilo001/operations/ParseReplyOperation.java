/*
 * Final step of a refresh sequence. It checks that its input is a String, logs it at verbose level
 * under the tag ParseReply, and passes it with the context to the delegate.
 */
package com.talrovan.ilo001.operations;

import android.content.Context;
import android.util.Log;

public class ParseReplyOperation extends BaseOperation implements Operation {

	private ParseReplyOperationDelegate mParseReplyOperationDelegate;

	public void setParseReplyOperationDelegate(ParseReplyOperationDelegate parseReplyOperationDelegate) {
		mParseReplyOperationDelegate = parseReplyOperationDelegate;
	}

	public ParseReplyOperation(Context context) {
		super(context);
	}

	@Override
	protected void innerExecute() throws Exception {
		// An input that is not a String, such as a post result of another type, throws
		// ClassCastException before the delegate is ever called.
		if (!(getInput() instanceof String)) {
			throw new ClassCastException("Expected type" + String.class.getName() + ", found type"
					+ getInput().getClass().getName() + " for operation " + getName() + " input");
		}

		String reply = (String) getInput();
		Log.v("ParseReply", reply);
		// Requires setParseReplyOperationDelegate to have been called first; a ReplyParseException
		// from the delegate propagates out of innerExecute.
		mParseReplyOperationDelegate.parseReply(getContext(), reply);
	}
}
