/*
 * Stand-in for the JSR-48 javax.wbem.provider.ProviderHandle: the CIMOM's handle given to each
 * provider, which can also hand an indication to the event service.
 */
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

public interface ProviderHandle extends WBEMClient {
    /** Delivers the indication to the given subscriptions, or to every matching one for null. */
    void deliverEvent(CIMInstance indication, CIMInstance[] subscriptions) throws WBEMException;
}
