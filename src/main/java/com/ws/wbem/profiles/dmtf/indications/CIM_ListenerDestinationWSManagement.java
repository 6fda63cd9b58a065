/*
 * Listener destination for CIM_ListenerDestinationWSManagement with the protocol fixed at
 * PROTOCOL_WSMAN, so createInstance always stores that value, whatever the caller sends.
 */
package com.ws.wbem.profiles.dmtf.indications;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class CIM_ListenerDestinationWSManagement extends AbstractListenerDestination
{
	public CIM_ListenerDestinationWSManagement()
	{
		super(AbstractListenerDestination.PROTOCOL_WSMAN);
	}
	
	@Override
	public void initialize(ProviderHandle handle)
	throws WBEMException
	{
		super.initialize(handle);
		mClassName = "CIM_ListenerDestinationWSManagement";
	}
}
