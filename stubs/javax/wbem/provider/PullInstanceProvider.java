/*
 * Stand-in for the JSR-48 javax.wbem.provider.PullInstanceProvider: what the CIMOM asks of an
 * instance provider.
 */
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

public interface PullInstanceProvider {
    void initialize(ProviderHandle handle) throws WBEMException;

    void close() throws WBEMException;

    CIMObjectPath createInstance(CIMInstance instance) throws WBEMException;

    CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException;

    void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException;

    void deleteInstance(CIMObjectPath path) throws WBEMException;

    /** The instances of exactly the path's class. */
    CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException;

    CloseableIterator<CIMInstance> execQuery(CIMObjectPath path, String queryLanguage, String query)
            throws WBEMException;
}
