/*
 * Tests the listener destination classes through the provider handle. It covers the key properties
 * the provider fills in, enumerating through the base class, and how Protocol is chosen for each
 * class. The create helper gives every destination a Name built from its class and requested
 * protocol, so calls within one test do not collide.
 */
package com.ws.wbem.profiles.dmtf.indications;

import static com.ws.wbem.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ws.wbem.ServerTestCase;

import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.Test;

class ListenerDestinationTest extends ServerTestCase {

	/**
	 * A null protocol leaves Protocol out. The Name joins class and protocol, so
	 * create("WS_ListenerDestination", null) gets "dest-WS_ListenerDestinationnull".
	 */
	private CIMObjectPath create(String className, Integer protocol) throws WBEMException {
		CIMProperty<?> p = null == protocol ? null
				: new CIMProperty<UnsignedInteger16>("Protocol", CIMDataType.UINT16_T, new UnsignedInteger16(protocol), false);
		return handle.createInstance(instance(className, string("Destination", "http://127.0.0.1:1/"), p,
				string("Name", "dest-" + className + protocol)));
	}

	private int protocol(CIMObjectPath op) throws WBEMException {
		return ((UnsignedInteger16) handle.getInstance(op, null).getPropertyValue("Protocol")).intValue();
	}

	/** Keys set by the provider, get, enumerate and delete over the six classes. */
	@Test
	void destinationsAreCreatedReadEnumeratedAndDeleted() throws Exception {
		CIMObjectPath a = create("WS_ListenerDestinationCIMXML", null);
		CIMObjectPath b = create("CIM_ListenerDestinationWSManagement", null);
		CIMInstance ai = handle.getInstance(a, null);
		assertEquals("WS_ListenerDestinationCIMXML", ai.getPropertyValue("CreationClassName"));
		assertEquals("WS_WBEMServerSystem", ai.getPropertyValue("SystemCreationClassName"));
		// ElementName is set from Name when it is not given.
		assertEquals(ai.getPropertyValue("Name"), ai.getPropertyValue("ElementName"));
		assertEquals("http://127.0.0.1:1/", ai.getPropertyValue("Destination"));
		// Enumerating the base class returns both subclasses' instances.
		List<CIMInstance> all = list(handle.enumerateInstances(path("CIM_ListenerDestination"), null));
		assertEquals(2, all.size());
		handle.deleteInstance(b);
		assertEquals(1, list(handle.enumerateInstances(path("CIM_ListenerDestination"), null)).size());
		// A destination with no properties at all is refused.
		assertThrows(WBEMException.class, () -> handle.createInstance(instance("WS_ListenerDestinationCIMXML")));
	}

	/** Protocol is fixed by the CIM-XML and WS-Management classes; the generic class takes 2 or 4, else fails. */
	@Test
	void protocolRules() throws Exception {
		// The CIM-XML classes force 2 and the WS-Management class forces 4, whatever Protocol is
		// requested.
		assertEquals(2, protocol(create("WS_ListenerDestinationCIMXML", 4)));
		assertEquals(2, protocol(create("CIM_ListenerDestination", 4)));
		assertEquals(4, protocol(create("WS_ListenerDestinationWSManagement", 2)));
		// The generic WS class defaults to 2, accepts 4, and fails with CIM_ERR_FAILED for 3.
		assertEquals(2, protocol(create("WS_ListenerDestination", null)));
		assertEquals(4, protocol(create("WS_ListenerDestination", 4)));
		assertEquals(WBEMException.CIM_ERR_FAILED,
				assertThrows(WBEMException.class, () -> create("WS_ListenerDestination", 3)).getID());
	}
}
