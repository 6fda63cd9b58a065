/*
 * TLS setting data provider built with the name "IH:CIM-XML"; after the superclass initializes, it
 * sets mClassName to the schema-adjusted class name.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.JServerSettings;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class CIMXMLSIndicationHandlerTLSSettingDataProvider extends TLSSettingDataProvider {

	private static final String CPV_NAME = "IH:CIM-XML";
	
	public CIMXMLSIndicationHandlerTLSSettingDataProvider() {
		super(CPV_NAME);
	}

	@Override
	public void initialize(ProviderHandle handle)
	throws WBEMException
	{
		super.initialize(handle);
		mClassName = JServerSettings.replaceSchemaClassName("WS_CIMXMLSIndicationHandlerTLSSettingData");
	}
}
