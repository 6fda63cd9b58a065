/*
 * Stand-in for the CIMOM's repository interface: the instance, associator and reference
 * operations a provider asks of its internal provider. Part of the CIMOM stand-in (see WBEMServer).
 */
package com.ws.wbem.jserver;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.PullAssociatorProvider;

public interface CIMRepository extends PullAssociatorProvider {
    CIMObjectPath createInstance(CIMInstance instance) throws WBEMException;

    CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException;

    void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException;

    void deleteInstance(CIMObjectPath path) throws WBEMException;

    /** The stored instances of exactly the path's class in the path's namespace. */
    CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException;
}
