/*
 * Starts a WBEMServer the way its main entry point does, then creates, reads and deletes one
 * CIM-XML listener destination through the server's provider handle. The server is an instance
 * field, so each test method gets its own server, and the after-each hook stops it whether or not
 * the test started it.
 */
package com.ws.wbem.jserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.provider.ProviderHandle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WBEMServerTest {
	private final WBEMServer server = new WBEMServer();

	@AfterEach
	void stop() {
		server.stop();
	}

	/** The server starts as main starts it and routes a create and a get to the class's provider. */
	@Test
	void createdInstanceIsReadBackThroughTheHandle() throws Exception {
		server.start();
		ProviderHandle handle = server.getProviderHandle();
		CIMInstance destination = new CIMInstance(
				new CIMObjectPath(null, null, null, "interop", "CIM_ListenerDestinationCIMXML", null),
				new CIMProperty<?>[] { new CIMProperty<String>("Destination", CIMDataType.STRING_T, "http://127.0.0.1:1/x", false) });
		// The path comes back from the provider that owns CIM_ListenerDestinationCIMXML in
		// interop, which shows that the handle routed the call by class and namespace.
		CIMObjectPath op = handle.createInstance(destination);
		try {
			CIMInstance read = handle.getInstance(op, null);
			assertEquals("http://127.0.0.1:1/x", read.getPropertyValue("Destination"));
			// Protocol was never supplied, so the 2 read here was filled in by the provider for
			// the CIM-XML class.
			assertEquals(new UnsignedInteger16(2), read.getPropertyValue("Protocol"));
			assertEquals("CIM_ListenerDestinationCIMXML", read.getClassName());
		} finally {
			// Deleting in finally removes the destination even when an assertion above fails.
			handle.deleteInstance(op);
		}
	}
}
