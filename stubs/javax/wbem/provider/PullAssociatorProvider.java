/*
 * Stand-in for the JSR-48 javax.wbem.provider.PullAssociatorProvider: associators and
 * references of an association class, the first path naming that class.
 */
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

public interface PullAssociatorProvider {
    CloseableIterator<CIMInstance> associators(CIMObjectPath associationName, CIMObjectPath objectName,
            String resultClass, String role, String resultRole, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException;

    CloseableIterator<CIMInstance> references(CIMObjectPath associationName, CIMObjectPath objectName,
            String role, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError) throws WBEMException;
}
