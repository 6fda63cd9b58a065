/*
 * Declares the WS_IndicationsReferencesWBEMServer association between the WBEM server and DMTF
 * indications registered profiles, with Antecedent and Dependent roles; GenericAssociationProvider
 * does all the work.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class IndicationsReferencesWBEMServerProvider extends
		GenericAssociationProvider
{
	public IndicationsReferencesWBEMServerProvider()
	{
		super("WS_IndicationsReferencesWBEMServer", "WS_WBEMServerRegisteredProfile",
				"WS_DMTFIndicationsRegisteredProfile", "Antecedent",
				"Dependent", null, true);
	}
}
