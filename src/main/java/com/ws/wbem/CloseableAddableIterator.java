package com.ws.wbem;

import java.util.Collection;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * An iterator that one thread fills with add() while another reads it. hasNext() waits until an
 * element arrives, done() says that no more will come, or close() ends the iteration.
 */
public class CloseableAddableIterator<E> implements CloseableIterator<E> {

	private final LinkedList<E> mElements = new LinkedList<E>();
	private boolean mDone = false;
	private boolean mClosed = false;
	private WBEMException mException = null;

	public CloseableAddableIterator() {
	}

	/**
	 * Holds the given elements and is already done.
	 */
	public CloseableAddableIterator(Collection<? extends E> elements) {
		mElements.addAll(elements);
		mDone = true;
	}

	public synchronized void add(E element) {
		// After close(), adds are dropped, so a writer still running does not fill a list no one
		// reads.
		if (!mClosed) {
			mElements.add(element);
			notifyAll();
		}
	}

	public synchronized void done() {
		// Elements already added can still be read, and hasNext() is false only once they are
		// taken.
		mDone = true;
		notifyAll();
	}

	@Override
	public synchronized void close() {
		mClosed = true;
		// Emptied so that hasNext() answers false at once.
		mElements.clear();
		notifyAll();
	}

	public synchronized void setException(WBEMException e) {
		// Wakes no reader and does not end the iteration by itself.
		mException = e;
	}

	@Override
	public synchronized WBEMException getWBEMException() {
		return mException;
	}

	@Override
	public synchronized boolean hasNext() {
		// A loop rather than a single wait, because wait() may return without a notify.
		while (mElements.isEmpty() && !mDone && !mClosed) {
			try {
				wait();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and ends the iteration as if done.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return !mElements.isEmpty();
	}

	@Override
	public synchronized E next() {
		// Waits the same way hasNext() does.
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mElements.removeFirst();
	}
}
