package com.talrovan.ilo001.operations;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A Dependency supplier represents an operation that has executed.
 * It contains a set of objects that represent operations that depend on that
 * operation finish before they can start.
 * <p>
 * The supplier communicates with the dependency client using
 * the notification mechanism. Once the supplier executes the 
 * operation, it can check the set of dependencies to see if any of the
 * operations is waiting for this operation to complete. By removing the
 * dependency, the supplier allows its relying operation to execute without waiting.
 * <p> The dependency supplier can also communicate with the DependencyClient by providing
 * a Throwable object, which represents an exception resulting from the supplier
 * operation that might have caused it to fail during execution.
 * <p>
 * The responsibility to handle this error (e.g. retry, cancel relying operations)
 * is DependencyClient's job.
 * <p>
 * The DependencyClient wait is managed by {@link DependencyClient#waitForDependency()}. 
 */
public class DependencySupplier {

	private Set<DependencyClient> mDependencyClients = new HashSet<DependencyClient>();
	private String mName;
	private boolean mReleased = false;
	private Throwable mReleaseThrowable = null;
	
	/**
	 * Default constructor. Specifies a default name. 
	 * <p> This name is used to identifies the
	 * supplier in logs and debug messages.
	 */
	public DependencySupplier() {
		super();
		// Suppliers also use the ".DependencyClient" suffix, so an operation's client and supplier
		// share one name. Failure messages then read "<name>.DependencyClient failed due to
		// <other>.DependencyClient failure".
		mName = "DependencyClient";	
	}

	/**
	 * Constructor. Specifies a given name as a prefix. 
	 * <p> This name is used to identifies the
	 * supplier in logs and debug messages.
	 * 
	 * @param name name of parent dependency i.e. PrefixName.DependencyClient
	 */
	public DependencySupplier(String name) {
		super();
		if (name == null || "".equals(name)) {
			mName = "DependencyClient";
		}
		else {
			mName = name + ".DependencyClient";
		}		
	}
	
	/**
	 * Get the name of this supplier.
	 * <p> This name is used to identifies the
	 * supplier in logs and debug messages.
	 * 
	 * @return name of this dependency supplier
	 */
	public String getName() {
		return mName;
	}
	
	/**
	 * Set the name of this supplier.
	 * <p> This name is used to identifies the
	 * supplier in logs and debug messages.
	 * 
	 * @param parentName name of parent dependency i.e. PrefixName.DependencyClient
	 */
	public void setParentName(String parentName) {
		this.mName = parentName + ".DependencyClient";
	}
	
	/**
	 * Add a dependency client.
	 * 
	 * @param dependencyClient
	 */
	synchronized void addDepedencyClient(DependencyClient dependencyClient) {
		// A client that comes after the release hears the outcome at once.
		if (mReleased) {
			dependencyClient.removeDependency(this, mReleaseThrowable);
			return;
		}
		// A set, so registering the same client twice still notifies it only once.
		mDependencyClients.add(dependencyClient);				
	}
	
	/**
	 * Release the already registered dependencies.
	 * @see #releaseDependencies(Throwable)
	 */
	public void releaseDependencies() {
		// A null throwable means success: clients drop this dependency without failing.
		releaseDependencies(null);
	}
	
	/**
	 * Release the already registered dependencies. This method can be
	 * used to remove the registered dependencies regardless of being
	 * called after a successful completion or after a error.
	 * <p>
	 * In case of no error, you can call the {@link #releaseDependencies()} method.
	 * <p>
	 * In case of error, you can provide a throwable object as an argument.
	 * This exception will be sent to the dependent operation as a reply for its
	 * wait.
	 * 
	 * @param throwable if error occurred, do your best to provide the exception.
	 */
	public synchronized void releaseDependencies(Throwable throwable) {
		mReleased = true;
		mReleaseThrowable = throwable;
		Iterator<DependencyClient> i = mDependencyClients.iterator(); // Must be in synchronized block
		while (i.hasNext()) {
			// removeDependency takes the client's lock while this supplier's lock is held; a client
			// never holds its own lock while it registers here. Every client gets the same
			// throwable, and null means success.
			DependencyClient client = i.next();
			// call the remove dependency method that will awaken the dependency client that is waiting
			client.removeDependency(this, throwable);
		}
		// The set is replaced rather than kept, so a second release notifies nobody. A client
		// registered after this point is told the outcome as it registers.
		mDependencyClients = new HashSet<DependencyClient>();
	}
}
