/*
 * Stand-in for the JSR-48 javax.wbem.client.EnumerateResponse: one batch of a pull
 * enumeration, its context and whether it is the last.
 */
package javax.wbem.client;

import javax.wbem.CloseableIterator;

public class EnumerateResponse<T> {
    private final String mContext;
    private final CloseableIterator<T> mResponses;
    private final boolean mEnd;

    public EnumerateResponse(String context, CloseableIterator<T> responses, boolean end) {
        mContext = context;
        mResponses = responses;
        mEnd = end;
    }

    public String getContext() {
        return mContext;
    }

    public CloseableIterator<T> getResponses() {
        return mResponses;
    }

    public boolean isEnd() {
        return mEnd;
    }
}
