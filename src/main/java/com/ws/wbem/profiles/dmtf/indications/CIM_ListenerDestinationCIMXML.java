/*
 * Listener destination for CIM_ListenerDestinationCIMXML with the protocol fixed at
 * PROTOCOL_CIMXML, so createInstance ignores any Protocol the caller sends.
 */
package com.ws.wbem.profiles.dmtf.indications;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class CIM_ListenerDestinationCIMXML extends AbstractListenerDestination
{
	public CIM_ListenerDestinationCIMXML()
	{
		super(AbstractListenerDestination.PROTOCOL_CIMXML);
	}
	
	@Override
	public void initialize(ProviderHandle handle)
	throws WBEMException
	{
		super.initialize(handle);
		mClassName = "CIM_ListenerDestinationCIMXML";
	}
}
