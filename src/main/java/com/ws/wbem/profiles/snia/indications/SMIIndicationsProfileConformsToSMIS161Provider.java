/*
 * Defines association WS_SMIIndicationsProfileConformsToSMIS161 between the 1.6.1 profile and the
 * Indications profile, built by the generic association provider.
 */
package com.ws.wbem.profiles.snia.indications;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class
SMIIndicationsProfileConformsToSMIS161Provider extends GenericAssociationProvider {
  
  //  ----------------------------------------------------------------------
  //  Constructors
  //  ----------------------------------------------------------------------
  public
  SMIIndicationsProfileConformsToSMIS161Provider() {
    
    // Two class names and two role names are fixed; null and true pass unchanged.
    super("WS_SMIIndicationsProfileConformsToSMIS161",
      "WS_SMI161Profile",
      "WS_SMIIndicationsProfile",
      "ConformantStandard",
      "ManagedElement",
      null,
      true);
    
  }

}
