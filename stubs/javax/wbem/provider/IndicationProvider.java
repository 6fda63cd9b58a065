/*
 * Stand-in for the JSR-48 javax.wbem.provider.IndicationProvider: told when a filter on its
 * class is authorized, activated and deactivated.
 */
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

public interface IndicationProvider {
    void authorizeFilter(CIMInstance filter, CIMInstance subscription, CIMInstance handler) throws WBEMException;

    void activateFilter(CIMInstance filter, CIMInstance subscription, CIMInstance handler) throws WBEMException;

    void deActivateFilter(CIMInstance filter, CIMInstance subscription, CIMInstance handler) throws WBEMException;

    String[] getSupportedIndications();
}
