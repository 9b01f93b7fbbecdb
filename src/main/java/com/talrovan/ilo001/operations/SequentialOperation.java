/*
 * Runs child operations one at a time in insertion order, feeds each child's result to the next
 * child as input, and takes the last child's result as its own. It registers itself as every
 * child's delegate, so a failure that a child reports is recorded in subOperationFailure. That
 * field is checked after each synchronous run, and a recorded failure stops the sequence with a
 * SubOperationFailureException wrapping the cause.
 */
package com.talrovan.ilo001.operations;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SequentialOperation extends BaseOperation implements Operation, OperationDelegate {

	private List<Operation> mOperationSequence = new ArrayList<Operation>();
	/**
	 * Set only by operationDidFail; a non-null value means some child reported a failure.
	 */
	private Throwable subOperationFailure;

	public SequentialOperation(Context context) {
		super(context);
	}

	void addOperation(Operation o) {
		mOperationSequence.add(o);
	}

	Operation getOperation(int index) {
		return mOperationSequence.get(index);
	}

	@Override
	protected void innerExecute() throws Exception {

		// Set the initial input
		if (mOperationSequence.size() > 0) {
			Operation firstOp = mOperationSequence.get(0);
			firstOp.setInput(getInput());
		}

		for (int i = 0; i < mOperationSequence.size(); i++) {
			Operation o = mOperationSequence.get(i);
			o.setOperationDelegate(this);
			o.executeSynchrone();
			if (subOperationFailure != null) {
				throw new SubOperationFailureException(getName() + " failed due to sub Operation failure",
						subOperationFailure);
			}
			// In a refresh unit, for example, the post's result at index 0 becomes the input of
			// the parse step at index 1.
			if (i + 1 < mOperationSequence.size()) {
				Operation nextOp = mOperationSequence.get(i + 1);
				nextOp.setInput(o.getResult());
			}
		}

		// Set the result from the last operation
		if (mOperationSequence.size() > 0) {
			Operation lastOp = mOperationSequence.get(mOperationSequence.size() - 1);
			setResult(lastOp.getResult());
		}
	}

	@Override
	public void operationDidFail(Operation operation, Throwable reason) {
		subOperationFailure = reason;
	}

	@Override
	public void operationDidComplete(Operation operation, Boolean result) {
	}
}
