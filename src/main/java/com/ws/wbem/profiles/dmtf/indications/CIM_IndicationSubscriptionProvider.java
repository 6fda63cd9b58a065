/*
 * Uses IndicationSubscriptionProvider unchanged, except that after the superclass initializes,
 * mClassName becomes CIM_IndicationSubscription.
 */
package com.ws.wbem.profiles.dmtf.indications;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class CIM_IndicationSubscriptionProvider extends IndicationSubscriptionProvider
{

	@Override
	public void initialize(ProviderHandle handle)
	throws WBEMException
	{
		super.initialize(handle);
		mClassName = "CIM_IndicationSubscription";
	}

}
