package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.JServerSettings;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class ListenerDestinationProvider extends AbstractListenerDestination
{
	/**
	 * Uses PROTOCOL_UNKNOWN for the base listener destination class, unlike the CIMXML and
	 * WSManagement subclasses.
	 */
	public ListenerDestinationProvider()
	{
		super(PROTOCOL_UNKNOWN);
	}
	
	@Override
	public void initialize(ProviderHandle ph)
		throws WBEMException
	{
		super.initialize(ph);
		mClassName = JServerSettings.replaceSchemaClassName("CIM_ListenerDestination");
	}
}
