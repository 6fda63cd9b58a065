/*
 * Serves the class that replaceSchemaClassName builds from "CIM_IndicationServiceCapabilities"
 * through GenericReadOnlyProvider; initialize only sets that class name after the base setup.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.GenericReadOnlyProvider;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class IndicationServiceCapabilitiesProvider extends GenericReadOnlyProvider {
	
	@Override
	public void initialize(ProviderHandle ph) throws WBEMException {
		super.initialize( ph );
		mClassName = JServerSettings.replaceSchemaClassName("CIM_IndicationServiceCapabilities");
	}

}
