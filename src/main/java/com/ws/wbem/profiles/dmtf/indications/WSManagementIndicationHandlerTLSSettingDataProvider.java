package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.JServerSettings;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The WS_WSManagementIndicationHandlerTLSSettingDataProvider provides access to
 * the TLS protocol properties used by the WS-Management Profile for indications.
 */
public class WSManagementIndicationHandlerTLSSettingDataProvider
        extends TLSSettingDataProvider {

    /** The CPV_NAME constant contains the Name of the CIM_ObjectManagerAdapter
     * instance that is restarted when the enabled cipher suites change.
     */
    private static final String CPV_NAME = "IH:WS_MANAGEMENT";

    /**
     * The default constructor calls the super constructor and passes the CPV_NAME
     * constant to fill the mObjectManagerAdapterName member variable.
     */
    public WSManagementIndicationHandlerTLSSettingDataProvider() {
        // This name is matched against the Name key of CIM_ObjectManagerAdapter instances to find
        // which adapter gets restarted.
        super(CPV_NAME);
    }

    /**
     * Initializes the provider and sets the class name it serves.
     */
    @Override
    public void initialize(ProviderHandle providerHandle)
            throws WBEMException {
        super.initialize(providerHandle);
        // The class name is set after the superclass initialization, and passes through the schema
        // name mapping instead of being used as written.
        mClassName = JServerSettings.
                replaceSchemaClassName("WS_WSManagementIndicationHandlerTLSSettingData");
    }
}
