/*
 * Registers version 1.5.0 of the SNIA Indication profile as instance class WS_SMIIndicationProfile
 * by passing fixed values to the base registered-profile provider.
 */
package com.ws.wbem.profiles.snia.indications;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

public class
SMIIndicationProfileProvider extends BaseRegisteredProfileProvider {

  /**
   * Built once when the class loads, so schema name X gives X:SNIA:Indication:1.5.0.
   */
  private static final String CPV_INSTANCEID =
    JServerProperties.getSchemaName() + ":SNIA:Indication:1.5.0";
  private static final String CPV_REGISTEREDNAME = "Indication";
  /**
   * The organization and advertise-type codes are passed unchanged.
   */
  private static final UnsignedInteger16 CPV_REGISTEREDORG =
    new UnsignedInteger16(11);
  private static final String CPV_REGISTEREDVERSION = "1.5.0";
  private static final UnsignedInteger16[] CPV_ADVERTISETYPES =
    { new UnsignedInteger16(3) };
  private static final String CPV_CAPTION = "SNIA:Indication";
  
  //  ----------------------------------------------------------------------
  //  Constructors
  //  ----------------------------------------------------------------------
  public
  SMIIndicationProfileProvider() {
    
    // The caption string fills three slots; null and true pass unchanged to the base constructor.
    super(
    "WS_SMIIndicationProfile",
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
