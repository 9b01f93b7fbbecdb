package com.talrovan.ilo001.operations;

/**
 * This exception is thrown to the depended operation
 * when one of the dependency it is waiting for fails
 * during execution.
 */
public class DepedencyFailureException extends Exception {

	/**
	 * Kept fixed so the serialized form stays stable across builds of this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for DepedencyFailureException
	 */
	public DepedencyFailureException() {
		super();
	}

	/**
	 * Constructor for DepedencyFailureException
	 * @param detailMessage
	 */
	public DepedencyFailureException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Constructor for DepedencyFailureException
	 * @param detailMessage the detail message
	 * @param throwable the throwable (normally an exception/runtime exception)
	 * thrown by the supplier to the operation that supplies the depedency
	 */
	public DepedencyFailureException(String detailMessage, Throwable throwable) {
		// DependencyClient.waitForDependency uses this form with the failed supplier's throwable
		// as cause, so getCause() leads back to the original failure.
		super(detailMessage, throwable);
	}

	/**
	 * Constructor for DepedencyFailureException
	 * @param throwable the throwable (normally an exception/runtime exception)
	 * thrown by the supplier to the operation that supplies the depedency
	 */
	public DepedencyFailureException(Throwable throwable) {
		super(throwable);
	}
	
}
