package com.talrovan.ilo001.model.alerts;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Observable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is a thread safe queue.
 */
public class AlertNotificationQueue extends Observable {
    /*
     * Has the queue changed because data has been added? Because data is added
     * to the end of the notification queue, no need to specify which location
     * has changed
     */
    public static final int ADDED_DATA = 0;

    // Has the queue changed because data was removed?
    public static final int REMOVED_DATA = ADDED_DATA + 1;

	/**
	 * Every access to theQueue holds lock.
	 */
	private LinkedList<Integer> theQueue;

	// The lock
	private final ReentrantLock lock;

	public AlertNotificationQueue() {

		theQueue = new LinkedList<Integer>();
		lock = new ReentrantLock();
	}

	public boolean add(Integer alertId) {
		boolean result = false;
		lock.lock();
		try {
			result = theQueue.add(alertId);
		}
		finally {
			lock.unlock();
		}

		// Size must change
		setChanged();
		// Observers run on the calling thread, outside the lock. size() takes the lock again, so
		// the reported size may already include other threads' changes.
		notifyObservers(Integer.valueOf(size()));
		
		return result;
	}

	public boolean addAll(Collection<? extends Integer> collection) {
		boolean result = false;
		lock.lock();
		try {
			// Observers are notified even when the collection is empty and nothing was added.
			result = theQueue.addAll(collection);
		}
		finally {
			lock.unlock();
		}

		// Size must change
		setChanged();
		notifyObservers(Integer.valueOf(size()));
		
		return result;
	}

	public void clear() {
		lock.lock();
		try {
			// Clearing does not notify observers.
			theQueue.clear();
		}
		finally {
			lock.unlock();
		}
	}

	public boolean isEmpty() {
		boolean result = false;
		lock.lock();
		try {
			result = theQueue.isEmpty();
		}
		finally {
			lock.unlock();
		}
		return result;
	}

	public int size() {
		int result = 0;
		lock.lock();
		try {
			result = theQueue.size();
		}
		finally {
			lock.unlock();
		}

		return result;
	}

	public Integer element() {
		Integer result = null;
		lock.lock();
		try {
			// element() and remove() throw NoSuchElementException on an empty queue. peek() and
			// poll() return null.
			result = theQueue.element();
		}
		finally {
			lock.unlock();
		}
		return result;
	}

	public boolean offer(Integer alertId) {
		boolean result = false;
		lock.lock();
		try {
			result = theQueue.offer(alertId);
		}
		finally {
			lock.unlock();
		}

		if (result == true) {
			// Size must change
			setChanged();
			notifyObservers(Integer.valueOf(size()));
		}
		
		return result;
	}

	public Integer peek() {
		Integer result = null;
		lock.lock();
		try {
			result = theQueue.peek();
		}
		finally {
			lock.unlock();
		}

		return result;
	}

	public Integer poll() {
		Integer result = null;
		lock.lock();
		try {
			// poll() and remove() do not notify observers. Only remove(Integer) does, when it
			// removed something.
			result = theQueue.poll();
		}
		finally {
			lock.unlock();
		}

		return result;
	}

	public Integer remove() {
		Integer result = null;
		lock.lock();
		try {
			result = theQueue.remove();
		}
		finally {
			lock.unlock();
		}

		return result;
	}

	public boolean remove(Integer alertId) {
		boolean result = false;
		lock.lock();
		try {
			// The parameter is an Integer, so this removes the first equal id, not the element at
			// an index.
			result = theQueue.remove(alertId);
		}
		finally {
			lock.unlock();
		}

		if (result == true) {
			// Size must change
			setChanged();
			notifyObservers(Integer.valueOf(size()));
		}
		
		return result;
	}
}
