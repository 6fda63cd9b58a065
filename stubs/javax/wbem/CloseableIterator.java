/*
 * Stand-in for the JSR-48 javax.wbem.CloseableIterator: an iterator that can be closed and
 * that reports a failure met while it was filled.
 */
package javax.wbem;

import java.util.Iterator;

public interface CloseableIterator<E> extends Iterator<E> {
    void close();

    WBEMException getWBEMException();
}
