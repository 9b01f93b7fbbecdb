package com.talrovan.ilo001.operations;

import android.content.Context;

/**
 * An operation is an abstract concept for processing a unit of work (operation).
 * Depending on the implementation this unit of work can take short or long time to process.
 * <p>
 * The operation can be set around a {@link DependencyClient} and {@link DependencySupplier}
 * allowing a chain of dependent operations to be launched and ensure the proper order of execution.
 *   
 */
public interface Operation {

	/**
	 * Convenience method for getting this operation's
	 * dependency supplier
	 * @return DependencySupplier
	 */
	public DependencySupplier getDependencySupplier();
	
	/**
	 * Set the name of this operation
	 * @param name name of this operation
	 */
	public void setName(String name); // Help me to manage my dependencies if you give me a name
	
	/**
	 * Get the name of this operation.
	 * <p> If you need to have a consistent operation naming convention:
	 * you can manage the names of your operation in a central place
	 * and pass them using {@link Operation#setName(String)}.
	 * @return name of this operation
	 */
	public String getName();
	
	/**
	 * Execute the operation in the calling thread <b>SYNCHRONOUSLY</b>.
	 * {@link OperationDelegate#operationDidComplete(Operation, boolean)} and 
	 * {@link OperationDelegate#operationDidFail(Operation, Throwable)} methods
	 * will be called on the thread that called {@link #executeSynchrone()}.
	 * <p>
	 * Only use this when you are doing something simple that doesn't need
	 * a different thread.
	 * <p>
	 * Prefer to use {@link #executeAsynchrone()}.
	 */
	public void executeSynchrone();

	/**
	 * Execute the operation in a separate <b>ASYNCHRONOUS</b> thread.
	 * Use the {@link Operation#getName()} method to get the name of the thread
	 * during debugging.
	 * <p>
	 * The method will create a thread from the run() method of the operation
	 * and name it "Opertaion." followed by the operation name.
	 * {@link OperationDelegate#operationDidComplete(Operation, boolean)} and 
	 * {@link OperationDelegate#operationDidFail(Operation, Throwable)} methods
	 * will be called on the newly created thread.
	 * <p>
	 * This is the preferred method for execution of the operation because it allows the dependency 
	 * client to wait for this operation to finish. 
	 * <p>
	 * You can wait for this operation in another one using {@link Operation#addDependency(Operation)}
	 */
	public void executeAsynchrone();

	/**
	 * Set this operation delegate to get notifications. The notifications
	 * happen regardless if the operation is executed {@link #executeSynchrone()}
	 * or {@link #executeAsynchrone()}.
	 * @param operationDelegate delegate that will receive the notifications
	 */	
	public void setOperationDelegate(OperationDelegate operationDelegate);

	/**
	 * Create an association between this operation and another operation
	 * in order to wait for it to finish.
	 * @param operation operation that this operation will wait for
	 */
	public void addDependency(Operation operation);
	
	/**
	 * Get the context the operation was created with.
	 * @return context
	 */
	public Context getContext();
	
	/**
	 * Get the result of this operation execution.
	 * @return result
	 */
	public Object getResult();

	/**
	 * Pass your operation its input data. The data can be forwarded as the result.
	 * Use the {@link Operation#getResult()} method to get the output data
	 * in the {@link OperationDelegate#operationDidFail(Operation, Throwable)}
	 * or {@link OperationDelegate#operationDidComplete(Operation, boolean)}
	 * @param inputData data
	 */
	public void setInput(Object inputData);
	
	/**
	 * Get the error that occurred during the execution of this operation.
	 * This is used by DependencySupplier to inform the relying operations about
	 * the failure.
	 * <p>
	 * If your application needs an error reporting mechanism, you probably want to
	 * create it in {@link OperationDelegate#operationDidFail(Operation, Throwable)}
	 * @return execution error
	 */
	public Throwable getExecutionError();
}
