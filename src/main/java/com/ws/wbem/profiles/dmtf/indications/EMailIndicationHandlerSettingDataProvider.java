/*
 * Serves instances of the class that replaceSchemaClassName builds from
 * "WS_EMailIndicationHandlerAdapter", on top of GenericReadOnlyProvider. Modifications go straight
 * to the internal provider. verifyInstance swaps a non-null smtpPassword value for a fixed mask
 * before an instance is handed back.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.GenericReadOnlyProvider;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class EMailIndicationHandlerSettingDataProvider extends GenericReadOnlyProvider {

	private static final String SMTPPASSWORD = "smtpPassword";
	private static final String MASKEDPASSWORD = "*****";

	@Override
	public void initialize(ProviderHandle ph) throws WBEMException {
		super.initialize( ph );
		mClassName = JServerSettings.replaceSchemaClassName("WS_EMailIndicationHandlerAdapter");
	}

	/**
	 * Synchronized, so concurrent modify requests on this provider object reach the internal
	 * provider one at a time.
	 */
	public synchronized void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException {
		mInternalProvider.modifyInstance(instance, propertyList);
	}
	
	/**
	 * Masks the SMTP password in the returned instance.
	 * <p>
	 * @param instance
	 */
	public CIMInstance verifyInstance(CIMInstance instance) {		
		CIMInstance finalInstance = instance;
		// Masking happens only when the password value is non-null; a null instance, or a missing
		// or null password, is returned unchanged.
		if (null != instance && null != instance.getPropertyValue(SMTPPASSWORD)) {
			CIMProperty smtpProperty = instance.getProperty(SMTPPASSWORD);
			// deriveInstance builds a new instance with the password replaced. The replacement
			// keeps the original key flag but is always typed as a string.
			finalInstance = finalInstance.deriveInstance(
				new CIMProperty[] {
					new CIMProperty(SMTPPASSWORD, CIMDataType.STRING_T, MASKEDPASSWORD, smtpProperty.isKey())
				}
			);
		}
		return finalInstance;
	}

}
