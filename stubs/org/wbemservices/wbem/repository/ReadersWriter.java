/*
 * Stand-in for org.wbemservices.wbem.repository.ReadersWriter: a readers/writer lock.
 */
package org.wbemservices.wbem.repository;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadersWriter {
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    public void readLock() {
        mLock.readLock().lock();
    }

    public void readUnlock() {
        mLock.readLock().unlock();
    }

    public void writeLock() {
        mLock.writeLock().lock();
    }

    public void writeUnlock() {
        mLock.writeLock().unlock();
    }
}
