package com.talrovan.ilo001.operations;

import android.content.Context;

/**
 * Waits until every dependency is released, runs innerExecute on the calling or a new thread,
 * reports to the delegate, then releases its own dependents.
 */
public abstract class BaseOperation implements Operation, Runnable {

	private Context mContext;
	private String mName;
	private Throwable mExecutionError = null;
	private Object mInput;
	private Object mResult;
	private OperationDelegate mOperationDelegate;
	private DependencyClient mDependencyClient = new DependencyClient();
	private DependencySupplier mDependencySupplier = new DependencySupplier();

	@Override
	public void setName(String name) {
		mName = name;
		// Give a chance to the dependency client and supplier
		// to share the name.
		mDependencyClient.setParentName(name);
		// Both names become name + ".DependencyClient", so failure messages raised in dependents
		// identify this operation.
		mDependencySupplier.setParentName(name);
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public void setInput(Object input) {
		mInput = input;
	}

	protected Object getInput() {
		return mInput;
	}

	@Override
	public Object getResult() {
		return mResult;
	}

	protected void setResult(Object result) {
		this.mResult = result;
	}

	/**
	 * Create an operation. 
	 * @param context
	 */
	protected BaseOperation(Context context) {
		super();
		this.mContext = context;
	}
	
	/**
	 * Get the error that occurred during the execution of this operation.
	 * This is used by DependencySupplier to inform the relying operations about
	 * the failure.
	 * <p>
	 * If your application needs an error reporting mechanism, you probably want to
	 * create it in {@link OperationDelegate#operationDidFail(Operation, Throwable)}
	 * @return execution error
	 */
	@Override
	public Throwable getExecutionError() {
		return mExecutionError;
	}

	@Override
	public void setOperationDelegate(OperationDelegate operationDelegate) {
		this.mOperationDelegate = operationDelegate;
	}

	@Override
	public DependencySupplier getDependencySupplier() {
		return mDependencySupplier;
	}

	@Override
	public void addDependency(Operation operation) {
		// Registers with the other operation's supplier. If that operation has already finished,
		// its outcome is taken at once.
		mDependencyClient.addDependency(operation.getDependencySupplier());
	}

	@Override
	public void executeAsynchrone() {
		// Without setName the thread is named "Opertaion.null".
		Thread t = new Thread(this, "Opertaion." + getName());
		t.start();
	}

	@Override
	public void executeSynchrone() {
		run();
	}

	@Override
	public void run() {
		Boolean success = false;
		try {
			// make sure all dependencies are met before running
			mDependencyClient.waitForDependency();
			innerExecute();
			success = true;
		} catch (InterruptedException e) {
			// operation canceled externally
			mExecutionError = e;
			// notify operation failure outside this operation
			if (mOperationDelegate != null) {
				// failed so success is false
				mOperationDelegate.operationDidFail(this,e);
			}
		} catch (Exception e) {
			// operation failed
			mExecutionError = e;
			// notify operation failure outside this operation
			if (mOperationDelegate != null) {
				// failed so success is false
				mOperationDelegate.operationDidFail(this,e);
			}
		} finally {
			// notify operation completion regardless of its success outcome
			if (mOperationDelegate != null) {
				// After a failure the delegate sees operationDidFail, then operationDidComplete
				// with false, before any dependent is released. Passing mExecutionError on makes a
				// failure here, including a failed dependency, abort this operation's dependents
				// in turn.
				mOperationDelegate.operationDidComplete(this,success);
			}

			// do your best to release your dependency suppliers even in
			// case of failure.
			mDependencySupplier.releaseDependencies(mExecutionError);
		}
	}
	
	/**
	 * Override this method and do what this operation
	 * is supposed to do. Do not call this method directly,
	 * it will be called automatically in {@link BaseOperation#run()}
	 * <p>
	 * If your operation needs to return specific failure information,
	 * you have to declare you exception in the {@link BaseOperation#innerExecute()}
	 * signature.
	 * <p>
	 * Dependent operations will get this failure in {@link DepedencyFailureException}
	 * 
	 * @throws Exception
	 */
	protected abstract void innerExecute() throws Exception;
}
