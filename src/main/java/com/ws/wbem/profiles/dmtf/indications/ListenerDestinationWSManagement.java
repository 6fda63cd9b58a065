package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.JServerSettings;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class ListenerDestinationWSManagement extends AbstractListenerDestination
{
	/**
	 * Passes 4 to the base class; the CIMXML destination uses 2.
	 */
	public ListenerDestinationWSManagement()
	{
		super(4);
	}
	
	@Override
	public void initialize(ProviderHandle ph)
		throws WBEMException
	{
		super.initialize(ph);
		mClassName = JServerSettings.replaceSchemaClassName("CIM_ListenerDestinationWSManagement");
	}
}
