/*
 * Serves the WS-Management listener destination by passing PROTOCOL_WSMAN to
 * AbstractListenerDestination; initialize runs the base setup first, then sets mClassName to the
 * schema-mapped class name.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.JServerSettings;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class ListenerDestinationWSManagement extends AbstractListenerDestination
{
	/**
	 * Passes PROTOCOL_WSMAN to the base class; the CIMXML destination uses PROTOCOL_CIMXML.
	 */
	public ListenerDestinationWSManagement()
	{
		super(PROTOCOL_WSMAN);
	}
	
	@Override
	public void initialize(ProviderHandle ph)
		throws WBEMException
	{
		super.initialize(ph);
		mClassName = JServerSettings.replaceSchemaClassName("CIM_ListenerDestinationWSManagement");
	}
}
