package com.ws.wbem.profiles.dmtf.indications;

/**
 * Associates the WS-Management indication handler adapter with its TLS setting data.
 */
public class WSManagementIndicationHandlerTLSSettingDataSettingProvider
        extends TLSSettingDataSettingProvider {


    /**
     * The constructor passes along the correct values to the super class.
     */
    public WSManagementIndicationHandlerTLSSettingDataSettingProvider() {
        // Role names follow the ManagedElement to SettingData association, from the adapter to its
        // TLS setting data.
        super("WS_WSManagementIndicationHandlerTLSSettingDataSetting", // AssociationClassName
                "WS_WSManagementIndicationHandlerAdapter",             // SourceClassName
                "WS_WSManagementIndicationHandlerTLSSettingData",      // TargetClassName
                "ManagedElement",                                      // AssociationSourceRole
                "SettingData",                                         // AssociationTargetRole
                null,                                                  // No mandatory properties
                true);                                             // is derived.
    }
}
