/*
 * Configures GenericAssociationProvider with the association class
 * WS_EMailIndicationHandlerSettingDataSetting, its two end classes and the roles ManagedElement
 * and SettingData; all behaviour is inherited.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class EMailIndicationHandlerSettingDataSettingProvider extends GenericAssociationProvider {
    public EMailIndicationHandlerSettingDataSettingProvider() {
        super("WS_EMailIndicationHandlerSettingDataSetting", "WS_EMailIndicationHandlerAdapter", "WS_EMailIndicationHandlerSettingData", "ManagedElement", "SettingData", null, true);
    }
}
