/*
 * Checks the indication service provider and the two capabilities classes through the provider
 * handle. A change to a settable service property is stored and also pushed to each indication
 * handler adapter. Properties whose IsSettable flag is false are refused, and those checks run in
 * a fixed order. The capabilities instances can be read but not modified or deleted.
 */
package com.ws.wbem.profiles.dmtf.indications;

import static com.ws.wbem.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ws.wbem.ServerTestCase;
import com.ws.wbem.jserver.profiles.common.CommonProviderUtils;
import com.ws.wbem.jserver.services.ObjectManagerAdapterService;
import com.ws.wbem.server.adapters.ih.common.IndicationHandlerSettings;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.Test;
import org.wbemservices.wbem.repository.PSRlogImpl;

class IndicationServiceProviderTest extends ServerTestCase {

	/**
	 * Returns the first instance found for CIM_IndicationService, which the tests treat as the
	 * only one.
	 */
	private CIMInstance service() throws WBEMException {
		return list(handle.enumerateInstances(path("CIM_IndicationService"), null)).get(0);
	}

	/** SystemName is the host, a settable change is stored and reaches every handler adapter. */
	@Test
	void serviceChangeReachesEveryAdapter() throws Exception {
		CIMInstance service = service();
		assertEquals(CommonProviderUtils.getHostName(), service.getPropertyValue("SystemName"));
		// The host name shows up both as a property and as the SystemName key of the object path.
		assertEquals(CommonProviderUtils.getHostName(), service.getObjectPath().getKey("SystemName").getValue());
		assertEquals(service.getPropertyValue("Name"), handle.getInstance(service.getObjectPath(), null).getPropertyValue("Name"));

		handle.modifyInstance(service.deriveInstance(new CIMProperty<?>[] {uint16("DeliveryRetryAttempts", 7)}),
				new String[] {"DeliveryRetryAttempts"});
		assertEquals(new UnsignedInteger16(7), service().getPropertyValue("DeliveryRetryAttempts"));
		// Two handler adapters are registered, and each one must report the new retry count of 7.
		assertEquals(2, ObjectManagerAdapterService.getIHAHandles().length);
		for (com.ws.wbem.jserver.IndicationHandler h : ObjectManagerAdapterService.getIHAHandles()) {
			assertEquals(7, IndicationHandlerSettings.retries(h));
		}
		// SubscriptionRemovalTimeInterval cannot be set on this server, and the attempt fails with
		// CIM_ERR_FAILED.
		assertEquals(WBEMException.CIM_ERR_FAILED, assertThrows(WBEMException.class, () -> handle.modifyInstance(
				service.deriveInstance(new CIMProperty<?>[] {uint32("SubscriptionRemovalTimeInterval", 5)}),
				new String[] {"SubscriptionRemovalTimeInterval"})).getID());
	}

	/** The IsSettable checks run in a fixed order and a null property list checks them all. */
	@Test
	void isSettableOrder() throws Exception {
		CIMInstance caps = list(handle.enumerateInstances(path("CIM_IndicationServiceCapabilities"), null)).get(0);
		// The capabilities provider refuses modify, so the IsSettable flags are written to the
		// repository directly, with cleanSystemName applied to the derived instance first.
		PSRlogImpl.getRepository().modifyInstance(CommonProviderUtils.cleanSystemName(caps.deriveInstance(new CIMProperty<?>[] {
			new CIMProperty<Boolean>("DeliveryRetryIntervalIsSettable", CIMDataType.BOOLEAN_T, false, false),
			new CIMProperty<Boolean>("SubscriptionRemovalActionIsSettable", CIMDataType.BOOLEAN_T, false, false)})), null);
		// A new provider is initialized after the repository change and is called directly, not
		// through the handle.
		IndicationServiceProvider provider = new IndicationServiceProvider();
		provider.initialize(handle);
		CIMInstance service = service();
		// A null property list checks every property. Both flags are false, yet the message names
		// DeliveryRetryInterval, so its check comes first.
		assertTrue(assertThrows(WBEMException.class, () -> provider.modifyInstance(service, null))
				.getMessage().contains("\"DeliveryRetryInterval\" cannot"));
		// The message names SubscriptionRemovalAction although SubscriptionRemovalTimeInterval is
		// listed first, so the provider's order, not the list's, decides which refusal is
		// reported.
		assertTrue(assertThrows(WBEMException.class, () -> provider.modifyInstance(service,
				new String[] {"SubscriptionRemovalTimeInterval", "SubscriptionRemovalAction"}))
				.getMessage().contains("\"SubscriptionRemovalAction\" cannot"));
		// DeliveryRetryAttempts is still settable, so this call must succeed.
		provider.modifyInstance(service, new String[] {"DeliveryRetryAttempts"});
	}

	/** The two capabilities classes are read only. */
	@Test
	void capabilitiesAreReadOnly() throws Exception {
		// Each capabilities class gets the same checks: get works, and modify and delete fail with
		// CIM_ERR_NOT_SUPPORTED.
		for (String className : new String[] {"CIM_IndicationServiceCapabilities", "WS_IndicationConfigurationCapabilities"}) {
			CIMInstance caps = list(handle.enumerateInstances(path(className), null)).get(0);
			assertNotNull(handle.getInstance(caps.getObjectPath(), null));
			assertEquals(WBEMException.CIM_ERR_NOT_SUPPORTED,
					assertThrows(WBEMException.class, () -> handle.modifyInstance(caps, null)).getID());
			assertEquals(WBEMException.CIM_ERR_NOT_SUPPORTED,
					assertThrows(WBEMException.class, () -> handle.deleteInstance(caps.getObjectPath())).getID());
		}
	}
}
