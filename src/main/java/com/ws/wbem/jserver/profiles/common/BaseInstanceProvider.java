/*
 * A base for instance providers of one class whose instances live in the repository. Reads of
 * single instances and enumerations go straight to mInternalProvider, while creation,
 * modification, deletion, queries and method calls are refused with a WBEMException. The remaining
 * methods pass paths, instances and iterators to CommonProviderUtils to adjust system names and
 * namespaces. A subclass sets mClassName, which names the class in the refusal messages, overrides
 * what it serves, and can call checkArguments before doing any work, as
 * BaseRegisteredProfileProvider does.
 */
package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.jserver.CIMRepository;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.provider.MethodProvider;
import javax.wbem.provider.PullInstanceProvider;

import org.wbemservices.wbem.repository.PSRlogImpl;

/**
 * An instance provider of one class (mClassName) that keeps its instances in the repository
 * (mInternalProvider). By default it reads from the repository and refuses changes.
 */
public abstract class BaseInstanceProvider extends WSBaseProvider implements PullInstanceProvider, MethodProvider {

	/**
	 * Stays null until a subclass sets it; the refusals below use it as their message.
	 */
	protected String mClassName;

	/**
	 * Set when each provider is constructed, so every call reads through the repository that
	 * PSRlogImpl.getRepository() returned at that moment.
	 */
	protected CIMRepository mInternalProvider = PSRlogImpl.getRepository();

	/**
	 * Refuses a missing path, a filter query and continue-on-error, none of which the providers
	 * support.
	 */
	protected void checkArguments(CIMObjectPath path, WBEMOperation operation, String queryLanguage, String query,
			boolean continueOnError) throws WBEMException {
		// The checks run in order: a missing path is reported before a query, and a query before
		// continue-on-error.
		if (null == path) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, operation + ": no object path");
		}
		// Either value alone is enough to refuse: a queryLanguage of "WQL" with a null query is
		// refused, and its message ends in ": null".
		if (null != queryLanguage || null != query) {
			throw new WBEMException(WBEMException.CIM_ERR_FILTERED_ENUMERATION_NOT_SUPPORTED, operation + ": " + query);
		}
		if (continueOnError) {
			throw new WBEMException(WBEMException.CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED, operation.toString());
		}
	}

	public CIMObjectPath createInstance(CIMInstance instance) throws WBEMException {
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, mClassName);
	}

	public void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException {
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, mClassName);
	}

	public void deleteInstance(CIMObjectPath path) throws WBEMException {
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, mClassName);
	}

	public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException {
		// No checkArguments here, so the repository decides what to do with the path and
		// propertyList.
		return mInternalProvider.getInstance(path, propertyList);
	}

	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
			String queryLanguage, String query, boolean continueOnError) throws WBEMException {
		// The query arguments and continueOnError reach the repository as given.
		return mInternalProvider.enumerateInstances(path, propertyList, queryLanguage, query, continueOnError);
	}

	public CloseableIterator<CIMInstance> execQuery(CIMObjectPath path, String queryLanguage, String query)
			throws WBEMException {
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, mClassName);
	}

	public Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] in, CIMArgument<?>[] out)
			throws WBEMException {
		// Unlike the other refusals, this uses CIM_ERR_METHOD_NOT_AVAILABLE and names the method
		// rather than the class.
		throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_AVAILABLE, methodName);
	}

	/**
	 * Each fix/clean method from here on hands its argument to the CommonProviderUtils method of
	 * the same name and returns that method's result unchanged.
	 */
	public CIMObjectPath fixSystemName(CIMObjectPath op) {
		return CommonProviderUtils.fixSystemName(op);
	}

	public CIMInstance fixSystemName(CIMInstance ci) {
		return CommonProviderUtils.fixSystemName(ci);
	}

	public CIMObjectPath cleanSystemName(CIMObjectPath op) {
		return CommonProviderUtils.cleanSystemName(op);
	}

	public CIMInstance cleanSystemName(CIMInstance ci) {
		return CommonProviderUtils.cleanSystemName(ci);
	}

	public CIMObjectPath fixAssociationSystemName(CIMObjectPath op) {
		return CommonProviderUtils.fixAssociationSystemName(op);
	}

	public CIMInstance fixAssociationSystemName(CIMInstance ci) {
		return CommonProviderUtils.fixAssociationSystemName(ci);
	}

	public CIMObjectPath cleanAssociationSystemName(CIMObjectPath op) {
		return CommonProviderUtils.cleanAssociationSystemName(op);
	}

	public CIMInstance cleanAssociationSystemName(CIMInstance ci) {
		return CommonProviderUtils.cleanAssociationSystemName(ci);
	}

	public CloseableIterator<CIMInstance> fixSystemNameInstances(CloseableIterator<CIMInstance> it) {
		// Each instance the iterator yields passes through CommonProviderUtils.fixSystemName; when
		// and how this happens is up to CommonProviderUtils.map.
		return CommonProviderUtils.map(it, CommonProviderUtils::fixSystemName);
	}

	public CloseableIterator<CIMInstance> fixAssociationSystemNameInstances(CloseableIterator<CIMInstance> it) {
		return CommonProviderUtils.map(it, CommonProviderUtils::fixAssociationSystemName);
	}

	public CIMObjectPath setNamespace(CIMObjectPath op, String namespace) {
		return CommonProviderUtils.setNamespace(op, namespace);
	}

	public CIMObjectPath setInteropNamespace(CIMObjectPath op) {
		return CommonProviderUtils.setInteropNamespace(op);
	}

	public CIMObjectPath setAssociationNamespace(CIMObjectPath op, String namespace) {
		return CommonProviderUtils.setAssociationNamespace(op, namespace);
	}

	public CIMInstance setAssociationNamespace(CIMInstance ci, String namespace) {
		return CommonProviderUtils.setAssociationNamespace(ci, namespace);
	}

	public CloseableIterator<CIMInstance> setNamespaceInstances(CloseableIterator<CIMInstance> it, String namespace) {
		// The lambda captures namespace, so every instance from the iterator is given that same
		// namespace.
		return CommonProviderUtils.map(it, ci -> CommonProviderUtils.setNamespace(ci, namespace));
	}

	public CloseableIterator<CIMInstance> setAssociationNamespaceInstances(CloseableIterator<CIMInstance> it,
			String namespace) {
		return CommonProviderUtils.map(it, ci -> CommonProviderUtils.setAssociationNamespace(ci, namespace));
	}
}
