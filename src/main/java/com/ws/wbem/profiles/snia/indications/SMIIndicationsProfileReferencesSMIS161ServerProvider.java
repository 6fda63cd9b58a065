/*
 * Defines association WS_SMIIndicationsProfileReferencesSMIS161Server from the 1.6.1 server
 * profile to the Indications profile.
 */
package com.ws.wbem.profiles.snia.indications;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class
SMIIndicationsProfileReferencesSMIS161ServerProvider
  extends GenericAssociationProvider {

  public
  SMIIndicationsProfileReferencesSMIS161ServerProvider() {
    
    // Roles Antecedent and Dependent are fixed; null and true pass unchanged.
    super("WS_SMIIndicationsProfileReferencesSMIS161Server",
      "WS_SMIServer161Profile",
      "WS_SMIIndicationsProfile",
      "Antecedent",
      "Dependent",
      null,
      true);
    
  }

}
