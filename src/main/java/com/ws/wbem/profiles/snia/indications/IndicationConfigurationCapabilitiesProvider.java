/*
 * Serves read-only instances of the schema-mapped SNIA indication configuration capabilities class
 * through the inherited read-only provider.
 */
package com.ws.wbem.profiles.snia.indications;

import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.GenericReadOnlyProvider;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class
IndicationConfigurationCapabilitiesProvider extends GenericReadOnlyProvider {

  @Override
  public void
  initialize(ProviderHandle ph)
    throws WBEMException {
  
    super.initialize(ph);
    
    // Set after the base initialize, through the schema mapping.
    mClassName =
      JServerSettings.replaceSchemaClassName("SNIA_IndicationConfigurationCapabilities");
    
  }

}
