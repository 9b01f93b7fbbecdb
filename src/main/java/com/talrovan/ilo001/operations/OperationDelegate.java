/*
 * Callbacks through which an operation reports either success with a Boolean or failure with a
 * cause.
 */
package com.talrovan.ilo001.operations;

public interface OperationDelegate {

	void operationDidComplete(Operation operation, Boolean result);

	void operationDidFail(Operation operation, Throwable reason);
}
