/*
 * Passes an association class, two related class names, two role names, null and true to
 * TLSSettingDataSettingProvider, and adds no behavior.
 */
package com.ws.wbem.profiles.dmtf.indications;

public class CIMXMLSIndicationHandlerTLSSettingDataSettingProvider extends TLSSettingDataSettingProvider
{
	public CIMXMLSIndicationHandlerTLSSettingDataSettingProvider()
	{
		super("WS_CIMXMLSIndicationHandlerTLSSettingDataSetting", "WS_CIMXMLIndicationHandlerAdapter", 
				"WS_CIMXMLSIndicationHandlerTLSSettingData", "ManagedElement", "SettingData", null, true);
	}
}
