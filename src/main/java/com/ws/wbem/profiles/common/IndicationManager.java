package com.ws.wbem.profiles.common;

import java.util.HashMap;
import java.util.Map;

import javax.wbem.WBEMException;

/**
 * IndicationManager keeps the activation count of each filter query of a
 * provider.
 * <p>
 * BaseProvider tells its implementation of a query only when the count rises
 * to 1 or falls to 0. All methods are thread-safe.
 * 
 * @see BaseProvider
 */
public class IndicationManager {

	/** The activation count of each query; a query is forgotten at 0. */
	private final Map<String, Integer> mCounts = new HashMap<String, Integer>();

	/**
	 * Constructor.
	 * 
	 * @param provider the provider whose filters are counted.
	 */
	public IndicationManager(BaseProvider provider) {
		// Each provider has its own manager, so the counts need nothing more of
		// the provider.
	}

	/**
	 * Activate.
	 * 
	 * @param query the filter query
	 * @return the new activation count of the query
	 */
	public synchronized int activate(String query) {
		Integer count = mCounts.get(query);
		// A query with no entry starts at 1, which is the count that reaches the implementation.
		int newCount = (null == count) ? 1 : count + 1;
		mCounts.put(query, newCount);
		return newCount;
	}

	/**
	 * Authorize.
	 * 
	 * @param query the filter query
	 * @throws WBEMException CIM_ERR_INVALID_PARAMETER for a null or empty query.
	 */
	public void authorize(String query)
	throws WBEMException {
		// No shared state is read here, so the method needs no lock.
		if ((null == query) || query.isEmpty()) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
					"A filter query is required");
		}
	}

	/**
	 * Deactivate.
	 * 
	 * @param query the filter query
	 * @return the new activation count of the query, never below 0
	 */
	public synchronized int deactivate(String query) {
		Integer count = mCounts.get(query);
		// An unknown query gives 0, and the count never goes negative. Two activations followed by
		// three deactivations return 1, 0, 0.
		int newCount = (null == count) ? 0 : count - 1;
		
		// At 0 the query is forgotten, so that a later activation starts at 1.
		if (newCount <= 0) {
			mCounts.remove(query);
			newCount = 0;
		}
		else {
			mCounts.put(query, newCount);
		}
		return newCount;
	}
}
