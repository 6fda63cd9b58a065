package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.CloseableAddableIterator;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * A provider whose instances, kept in the repository, are only read: each one passes through
 * verifyInstance on its way out, and create, modify and delete are refused.
 */
public abstract class GenericReadOnlyProvider extends BaseInstanceProvider {

	/**
	 * The hook subclasses use to adjust an instance before it is returned; this one returns it
	 * unchanged.
	 */
	public CIMInstance verifyInstance(CIMInstance instance) {
		return instance;
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException {
		// The hook runs before cleanInstance, so the returned path always carries the request's
		// scheme, host, port and namespace. If the hook returns null, null is returned.
		return cleanInstance(path, verifyInstance(mInternalProvider.getInstance(path, propertyList)));
	}

	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
			String queryLanguage, String query, boolean continueOnError) throws WBEMException {
		CloseableIterator<CIMInstance> it = mInternalProvider.enumerateInstances(path, propertyList, queryLanguage,
				query, continueOnError);
		CloseableAddableIterator<CIMInstance> result = new CloseableAddableIterator<CIMInstance>();
		while (it.hasNext()) {
			result.add(cleanInstance(path, verifyInstance(it.next())));
		}
		// The repository iterator is read through before returning, and done() marks that nothing
		// more will be added.
		result.done();
		return result;
	}
}
