/*
 * Stand-in for the JSR-48 javax.wbem.client.WBEMClient: the CIM operations, in the forms this
 * code calls them.
 */
package javax.wbem.client;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

public interface WBEMClient {
    CIMObjectPath createInstance(CIMInstance instance) throws WBEMException;

    CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException;

    void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException;

    void deleteInstance(CIMObjectPath path) throws WBEMException;

    /** Deep enumeration of the class and its subclasses. */
    CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList)
            throws WBEMException;

    /** Opens a pull enumeration; the first batch holds at most maxObjects instances. */
    EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
            String filterQueryLanguage, String filterQuery, UnsignedInteger32 timeout,
            boolean continueOnError, UnsignedInteger32 maxObjects) throws WBEMException;

    /** The next batch of the pull enumeration with that context. */
    EnumerateResponse<CIMInstance> getInstances(CIMObjectPath path, String context,
            UnsignedInteger32 maxObjects) throws WBEMException;

    void closeEnumeration(CIMObjectPath path, String context) throws WBEMException;

    CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath path, boolean deep,
            boolean localOnly, boolean includeClassOrigin) throws WBEMException;

    CloseableIterator<CIMInstance> referenceInstances(CIMObjectPath path, String resultClass,
            String role, String[] propertyList) throws WBEMException;

    CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath path, String assocClass,
            String resultClass, String role, String resultRole, String[] propertyList)
            throws WBEMException;

    Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] in,
            CIMArgument<?>[] out) throws WBEMException;
}
