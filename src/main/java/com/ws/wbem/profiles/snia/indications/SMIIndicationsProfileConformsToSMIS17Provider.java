/*
 * Defines association WS_SMIIndicationsProfileConformsToSMIS17 between the 1.7 profile and the
 * Indications profile, built by the generic association provider.
 */
package com.ws.wbem.profiles.snia.indications;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class
SMIIndicationsProfileConformsToSMIS17Provider extends GenericAssociationProvider {
  
  //  ----------------------------------------------------------------------
  //  Constructors
  //  ----------------------------------------------------------------------
  public
  SMIIndicationsProfileConformsToSMIS17Provider() {
    
    // Two class names and two role names are fixed; null and true pass unchanged.
    super("WS_SMIIndicationsProfileConformsToSMIS17",
      "WS_SMI17Profile",
      "WS_SMIIndicationsProfile",
      "ConformantStandard",
      "ManagedElement",
      null,
      true);
    
  }

}
