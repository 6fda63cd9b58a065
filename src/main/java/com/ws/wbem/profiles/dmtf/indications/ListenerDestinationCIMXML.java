package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.JServerSettings;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class ListenerDestinationCIMXML extends AbstractListenerDestination
{
	/**
	 * The protocol is passed to AbstractListenerDestination; each destination subclass uses a
	 * different value.
	 */
	public ListenerDestinationCIMXML()
	{
		super(PROTOCOL_CIMXML);
	}
	
	@Override
	public void initialize(ProviderHandle ph)
		throws WBEMException
	{
		super.initialize(ph);
		mClassName = JServerSettings.replaceSchemaClassName("CIM_ListenerDestinationCIMXML");
	}
}
