/*
 * Defines association WS_SMIIndicationsProfileReferencesSMIS16Server from the 1.6 server profile
 * to the Indications profile.
 */
package com.ws.wbem.profiles.snia.indications;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class
SMIIndicationsProfileReferencesSMIS16ServerProvider
  extends GenericAssociationProvider {

  public
  SMIIndicationsProfileReferencesSMIS16ServerProvider() {
    
    // Roles Antecedent and Dependent are fixed; null and true pass unchanged.
    super("WS_SMIIndicationsProfileReferencesSMIS16Server",
      "WS_SMIServer16Profile",
      "WS_SMIIndicationsProfile",
      "Antecedent",
      "Dependent",
      null,
      true);
    
  }

}
