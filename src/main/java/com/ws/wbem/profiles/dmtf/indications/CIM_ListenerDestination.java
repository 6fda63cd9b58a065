/*
 * Listener destination for CIM_ListenerDestination with the protocol fixed at PROTOCOL_CIMXML, so
 * createInstance ignores any Protocol the caller supplies.
 */
package com.ws.wbem.profiles.dmtf.indications;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class CIM_ListenerDestination extends AbstractListenerDestination
{
	public CIM_ListenerDestination()
	{
		super(AbstractListenerDestination.PROTOCOL_CIMXML);
	}
	
	@Override
	public void initialize(ProviderHandle handle)
	throws WBEMException
	{
		super.initialize(handle);
		mClassName = "CIM_ListenerDestination";
	}
}
