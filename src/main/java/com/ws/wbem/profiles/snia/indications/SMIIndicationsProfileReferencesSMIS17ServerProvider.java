/*
 * Defines association WS_SMIIndicationsProfileReferencesSMIS17Server from the 1.7 server profile
 * to the Indications profile.
 */
package com.ws.wbem.profiles.snia.indications;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class
SMIIndicationsProfileReferencesSMIS17ServerProvider
  extends GenericAssociationProvider {

  public
  SMIIndicationsProfileReferencesSMIS17ServerProvider() {
    
    // Roles Antecedent and Dependent are fixed; null and true pass unchanged.
    super("WS_SMIIndicationsProfileReferencesSMIS17Server",
      "WS_SMIServer17Profile",
      "WS_SMIIndicationsProfile",
      "Antecedent",
      "Dependent",
      null,
      true);
    
  }

}
