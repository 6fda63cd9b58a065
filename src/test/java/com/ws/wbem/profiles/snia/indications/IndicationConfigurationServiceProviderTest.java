/*
 * Invokes TestListener on the indication configuration service against a live listener. It checks
 * that a test alert indication reaches the given destination and that the call without a
 * Destination argument returns 5.
 */
package com.ws.wbem.profiles.snia.indications;

import static com.ws.wbem.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ws.wbem.TestSupport.Listener;
import com.ws.wbem.ServerTestCase;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;

import org.junit.jupiter.api.Test;

class IndicationConfigurationServiceProviderTest extends ServerTestCase {

	/** TestListener sends a test alert to the destination; without a Destination it answers 5. */
	@Test
	void testListenerReachesTheDestination() throws Exception {
		// Try-with-resources closes the listener even when an assertion fails.
		try (Listener listener = new Listener()) {
			CIMInstance service = list(handle.enumerateInstances(path("WS_IndicationConfigurationService"), null)).get(0);
			// Fetching the enumerated path again must return the same Name, so the service's
			// getInstance works.
			assertEquals(service.getPropertyValue("Name"), handle.getInstance(service.getObjectPath(), null).getPropertyValue("Name"));
			CIMObjectPath destination = createDestination(handle, "CIM_ListenerDestinationCIMXML", listener.url());

			Object result = handle.invokeMethod(service.getObjectPath(), "TestListener", new CIMArgument<?>[] {
				new CIMArgument<CIMObjectPath>("Destination", new CIMDataType("CIM_ListenerDestination"), destination)},
					new CIMArgument<?>[0]);
			assertEquals(new UnsignedInteger32(0), result);
			// Waits for the next request body the listener got; null means nothing arrived in
			// time.
			String body = listener.next(10);
			assertNotNull(body);
			assertTrue(body.contains("CIM_AlertIndication") && body.contains("Test Alert Indication"), body);
			// The alert must carry the destination's own URL.
			assertTrue(body.contains(listener.url()), body);

			assertEquals(new UnsignedInteger32(5), handle.invokeMethod(service.getObjectPath(), "TestListener",
					new CIMArgument<?>[0], new CIMArgument<?>[0]));
		}
	}
}
