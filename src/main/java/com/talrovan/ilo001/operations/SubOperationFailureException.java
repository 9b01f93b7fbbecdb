/*
 * Checked exception that SequentialOperation throws to stop a sequence, carrying the child's
 * failure as its cause.
 */
package com.talrovan.ilo001.operations;

public class SubOperationFailureException extends Exception {

	private static final long serialVersionUID = 1L;

	public SubOperationFailureException() {
		super();
	}

	public SubOperationFailureException(String message) {
		super(message);
	}

	public SubOperationFailureException(String message, Throwable cause) {
		super(message, cause);
	}

	public SubOperationFailureException(Throwable cause) {
		super(cause);
	}
}
