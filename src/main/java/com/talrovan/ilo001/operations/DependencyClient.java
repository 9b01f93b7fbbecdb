package com.talrovan.ilo001.operations;

import java.util.HashSet;
import java.util.Set;

/**
 * The depedency Client object allows you to wait for
 * DependencySupplier a certain amount of time (set by {@link DependencyClient#setTimeoutMS(long)}
 * or indefinitely expressed by 0. The waiting interval
 * or poll interval is specified by {@link DependencyClient#setPollInterval(long)}
 */
public class DependencyClient {

	/**
	 * A set, so adding the same supplier twice counts as a single dependency.
	 */
	private Set<DependencySupplier> mDependencySuppliers = new HashSet<DependencySupplier>();
	private Throwable dependencyThrowable = null;
	private DependencySupplier failedSupplier = null;
	private long mTimeoutMS = 0; // 0 means wait for ever
	private long mPollInterval = 0; // 0 means wait until notified
	private String mName;
	
	/**
	 * Default Constructor. Specifies the name of this client.
	 * <p> Can be used in logs or (error) exceptions.
	 */
	public DependencyClient() {
		super();
		mName = "DependencyClient";
	}

	/**
	 * Constructor. Specifies the name of this client.
	 * <p> Can be used in logs or (error) exceptions.
	 * Any {@link DependencySupplier} associated with this
	 * client should bear the same name.
	 * @param name name of this client
	 */
	public DependencyClient(String name) {
		super();
		// A null or empty name falls back to plain "DependencyClient".
		if (name == null || "".equals(name)) {
			mName = "DependencyClient";
		}
		else {
			mName = name + ".DependencyClient";
		}
	}

	/**
	 * Get timeout in milliseconds
	 * @return timeout in milliseconds
	 */
	public long getTimeoutMS() {
		return mTimeoutMS;
	}

	/**
	 * Specify timeout value. This is the maximum allowed time
	 * in milliseconds that this client can wait before timing out.
	 * @param timeoutMS timeout value in milliseconds
	 */
	public void setTimeoutMS(long timeoutMS) {
		this.mTimeoutMS = timeoutMS;
	}

	/**
	 * Get poll interval. This is the period in milliseconds
	 * that the client will use to periodically wake up and check
	 * if the dependencies have been removed or not.
	 * @return poll interval in milliseconds.
	 */
	public long getPollInterval() {
		return mPollInterval;
	}

	/**
	 * Specify the poll interval. This is the period in milliseconds
	 * that the client will use to periodically wake up and check
	 * if the dependencies have been removed or not.
	 * @param pollInterval poll interval in milliseconds
	 */
	public void setPollInterval(long pollInterval) {
		this.mPollInterval = pollInterval;
	}

	/**
	 * Get the name of this client.
	 * <p> This name is used for logging and debugging purpose.
	 * @return name of this client
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Set the name of this client. The name specified here will be
	 * used as a prefix ParentName.DependencyClient
	 * <p> This name is used for logging and debugging purpose.
	 * @param parentName name of this client's parent
	 */
	public void setParentName(String parentName) {
		this.mName = parentName + ".DependencyClient";
	}

	/**
	 * Add a depedency supplier to this client.
	 * {@link DependencyClient#removeDependency(DependencySupplier, Throwable)} method
	 * will be called by the supplier to remove itself from this client's dependency list.
	 * <p>
	 * Dependency removal indicates that this operation can run now since all the 
	 * dependencies have been met. If the remove dependency call is issued due
	 * to failure of the supplier,  the relying operation (dependent) will not
	 * go ahead but abort the wait.
	 * @param dependencySupplier
	 */
	public void addDependency(DependencySupplier dependencySupplier) {
		// Registers in both directions; the supplier calls removeDependency on this client when it
		// releases. The supplier is called without this client's lock, which a releasing supplier
		// takes while it holds its own.
		synchronized (this) {
			mDependencySuppliers.add(dependencySupplier);
		}
		dependencySupplier.addDepedencyClient(this);
	}

	/**
	 * Remove a dependency. This method is called by the
	 * {@link DependencySupplier} to indicate that the dependent
	 * operation is now ready for execution. This method will signal
	 * the notification handling method {@link DependencyClient#waitForDependency()}
	 * <p>
	 * If the supplier provides a non null throwable this means that this dependency failed.
	 * When this happens the whole depedency is canceled.
	 * <p>
	 * This is a synchronised method.
	 * <p>
	 * @param dependencySupplier the supplier of the dependency
	 * @param throwable the exception (normally a runtime exception) thrown by the dependency
	 * operation if it failed.
	 */
	synchronized void removeDependency(DependencySupplier dependencySupplier, Throwable throwable) {
		// Package-private so that only DependencySupplier calls it. A throwable is recorded even
		// if the supplier was not in the set. When several suppliers fail, the last one reported
		// wins.
		mDependencySuppliers.remove(dependencySupplier);
		if (throwable != null) {
			// something went wrong
			this.dependencyThrowable = throwable;
			failedSupplier = dependencySupplier;
		}
		// Wakes waitForDependency, which then re-checks the pending set and the recorded failure.
		notifyAll();
	}

	/**
	 * The DependencyClient may declare that it depends on another operation to start.
	 * The DependencyClient needs to wait until the DependencySupplier removes the dependency
	 * associated with it using {@link DependencyClient#removeDependency(DependencySupplier, Throwable)}.
	 * <p>
	 * The DependencySupplier will remove the dependency by either calling
	 * {@link DependencySupplier#releaseDependencies(Throwable)} or 
	 * {@link DependencySupplier#releaseDependencies()} method. These methods will
	 * call the {@link DependencyClient#removeDependency(DependencySupplier, Throwable)}
	 * method that will signal the notification handling method {@link DependencyClient#waitForDependency()}.
	 * <p>
	 * If the DependencySupplier provides a non null throwable, this throwable is used to signal that
	 * the operation (providing the dependency) failed. In this case, this method will exit the wait
	 * by throwing the {@link DepedencyFailureException}. The {@link DepedencyFailureException} contains
	 * a message with the name of the failed depedency and a reference to the origin (cause) of the failure. 
	 * <p>
	 * This method will exit without exception when 
	 * <ul>
	 * <li>either the dependencySuppliers set is empty or</li>
	 * <li>the timeout of this wait is reached.</li>
	 * </ul>
	 * <p>
	 * The value 0 for timeout means that this method never times out.
	 * <p>
	 * This method is synchronised.
	 * <p>
	 * @throws DepedencyFailureException if the one of the dependent suppliers reports failure.
	 * @throws InterruptedException if this thread is interrupted while in wait()
	 */
	public synchronized void waitForDependency() throws InterruptedException, DepedencyFailureException {
		// get the current time (in ms since the epoch)
		long start = System.currentTimeMillis();
		// initialize elapsed wait time (shall not exceed mTimeoutMS)
		long duration = 0;
		// Ending because of the timeout is not an error: the caller goes ahead as if all
		// dependencies were met. The loop also absorbs wake-ups that leave suppliers pending.
		while (mDependencySuppliers.size() > 0 && // keep waiting if there are dependency suppliers and
				// if the timeout has not been reached or if it is 0
				(mTimeoutMS == 0 || duration < mTimeoutMS)) { 
			// wait releases this client's lock so suppliers can enter removeDependency. The
			// timeout is only checked after a wake-up. With a poll interval of 1000 and a timeout
			// of 5000, the wait ends after about five wakes. With a poll interval of 0, it ends
			// only on a notification, or when a timeout is set, once that timeout has passed.
			wait(mPollInterval == 0 && mTimeoutMS != 0 ? mTimeoutMS - duration : mPollInterval);
			// One failed supplier ends the wait at once, even while others are still pending.
			if (dependencyThrowable != null) {
				// there is a problem whit one of the dependencies so we throw this
				// up the call stack
				throw new DepedencyFailureException(mName + " failed due to " + failedSupplier.getName() + " failure",dependencyThrowable);
			}
			// Measured from entry to this method, so notifications do not restart the timeout.
			duration = System.currentTimeMillis() - start;
		}
		// A supplier that failed before this wait began ends it the same way.
		if (dependencyThrowable != null) {
			throw new DepedencyFailureException(mName + " failed due to " + failedSupplier.getName() + " failure",dependencyThrowable);
		}
	}
}
