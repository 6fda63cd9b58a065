package com.ws.wbem.profiles.common;

import com.ws.wbem.CloseableAddableIterator;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * InstrumentationInterface is what a BaseProvider asks of its implementation.
 * <p>
 * BaseProviderImpl implements it; its derived classes supply getInstance() and
 * enumerate() and may override the others.
 * 
 * @see BaseProvider
 * @see BaseProviderImpl
 * 
 * @param <T> a BaseCommon derived class
 * @param <V> a BaseCommon derived class
 */
public interface InstrumentationInterface<T extends BaseCommon, V extends BaseCommon> {

	/**
	 * Delete instance.
	 * 
	 * @param op the object path of the instance to delete
	 * @throws WBEMException if the instance cannot be deleted.
	 */
	void deleteInstance(CIMObjectPath op)
	throws WBEMException;

	/**
	 * Enumerate.
	 * <p>
	 * Adds the instances to the iterator and calls done() on it when all have
	 * been added. BaseProvider calls this on a thread of its pool, with null
	 * for both t and v.
	 * 
	 * @param iter the iterator the instances are added to.
	 * @param op the object path of the enumerated class.
	 * @param propertyList the properties to be included in each instance.
	 * @param queryLang the query language.
	 * @param query the query string.
	 * @param deepInheritance deep inheritance flag.
	 * @param objectPathsOnly flag to return only the object paths.
	 * @param t a T object narrowing the enumeration, or null.
	 * @param v a V object narrowing the enumeration, or null.
	 * @throws WBEMException if unable to enumerate.
	 */
	void enumerate(CloseableAddableIterator<CIMInstance> iter,
			CIMObjectPath op, String[] propertyList, String queryLang,
			String query, boolean deepInheritance, boolean objectPathsOnly,
			T t, V v)
	throws WBEMException;

	/**
	 * Gets the instance.
	 * 
	 * @param op the object path
	 * @param propertyList the property list
	 * @return the instance
	 * @throws WBEMException CIM_ERR_NOT_FOUND if the instance is not found.
	 */
	CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
	throws WBEMException;

	/**
	 * Instance exists.
	 * 
	 * @param op the object path
	 * @return true, if the instance exists
	 * @throws WBEMException on any failure but CIM_ERR_NOT_FOUND.
	 */
	boolean instanceExists(CIMObjectPath op)
	throws WBEMException;

	/**
	 * Modify instance.
	 * 
	 * @param instance the instance to modify
	 * @param propertyList the properties to modify
	 * @throws WBEMException if unable to modify instance.
	 */
	void modifyInstance(CIMInstance instance, String[] propertyList)
	throws WBEMException;
}
