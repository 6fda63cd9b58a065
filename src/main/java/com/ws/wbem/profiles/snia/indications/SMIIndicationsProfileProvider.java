/*
 * Registers version 1.6.0 of the SNIA Indications profile as instance class
 * WS_SMIIndicationsProfile by passing fixed values to the base registered-profile provider.
 */
package com.ws.wbem.profiles.snia.indications;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

public class
SMIIndicationsProfileProvider extends BaseRegisteredProfileProvider {

  /**
   * Built once when the class loads, so schema name X gives X:SNIA:Indications:1.6.0.
   */
  private static final String CPV_INSTANCEID =
    JServerProperties.getSchemaName() + ":SNIA:Indications:1.6.0";
  private static final String CPV_REGISTEREDNAME = "Indications";
  /**
   * The organization and advertise-type codes are passed unchanged.
   */
  private static final UnsignedInteger16 CPV_REGISTEREDORG =
    new UnsignedInteger16(11);
  private static final String CPV_REGISTEREDVERSION = "1.6.0";
  private static final UnsignedInteger16[] CPV_ADVERTISETYPES =
    { new UnsignedInteger16(3) };
  private static final String CPV_CAPTION = "SNIA:Indications";
  
  //  ----------------------------------------------------------------------
  //  Constructors
  //  ----------------------------------------------------------------------
  public
  SMIIndicationsProfileProvider() {
    
    // The caption string fills three slots; null and true pass unchanged to the base constructor.
    super(
    "WS_SMIIndicationsProfile",
      CPV_INSTANCEID,
      CPV_REGISTEREDNAME,
      CPV_REGISTEREDORG,
      CPV_REGISTEREDVERSION,
      CPV_ADVERTISETYPES,
      CPV_CAPTION,
      CPV_CAPTION,
      CPV_CAPTION,
      null,
      true);
    
  }

}
