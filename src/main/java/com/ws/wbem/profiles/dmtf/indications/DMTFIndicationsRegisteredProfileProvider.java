/*
 * Registers a profile by passing fixed values to BaseRegisteredProfileProvider: an instance ID
 * built from the schema name, the registered name Indications, version 1.2.0, one advertise type,
 * and the same caption for three string arguments.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

public class DMTFIndicationsRegisteredProfileProvider extends
		BaseRegisteredProfileProvider
{
	/**
	 * Computed once when the class is loaded, so the schema name is read from JServerProperties
	 * only at that time.
	 */
	private static final String CPV_INSTANCEID = JServerProperties.getSchemaName() +
		":DMTF:Indications:1.2.0";
	private static final String CPV_REGISTEREDNAME = "Indications";
	private static final UnsignedInteger16 CPV_REGISTEREDORG = 
						new UnsignedInteger16(2);
	private static final String CPV_REGISTEREDVERSION = "1.2.0";
	private static final UnsignedInteger16[] CPV_ADVERTISETYPES = 
		{new UnsignedInteger16(3)};
	private static final String CPV_CAPTION = "DMTF:Indications";

	public DMTFIndicationsRegisteredProfileProvider()
	{
		super("WS_DMTFIndicationsRegisteredProfile", 
				CPV_INSTANCEID, 
				CPV_REGISTEREDNAME,
				CPV_REGISTEREDORG, 
				CPV_REGISTEREDVERSION, 
				CPV_ADVERTISETYPES, 
				CPV_CAPTION, 
				CPV_CAPTION, 
				CPV_CAPTION, 
				null, 
				true);
	}
}
