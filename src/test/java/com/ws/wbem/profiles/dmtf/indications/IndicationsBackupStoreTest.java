/*
 * Checks that filter, destination and subscription changes are written to the backup file and that
 * a server started on that backup restores and reactivates them. The backup is read as a
 * serialized list of three lists, in the order filters, destinations, subscriptions. The file may
 * lag behind the change, so checks against it are polled through await.
 */
package com.ws.wbem.profiles.dmtf.indications;

import static com.ws.wbem.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.server.services.indication.EventService;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.provider.ProviderHandle;

import org.junit.jupiter.api.Test;

class IndicationsBackupStoreTest {

	/** The filter, destination and subscription lists as the backup file holds them now. */
	@SuppressWarnings("unchecked")
	private static List<List<CIMInstance>> backup() {
		// Deserializes the backup file as a list of lists of instances, one list per kind.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(backupFile()))) {
			return (List<List<CIMInstance>>) in.readObject();
		} catch (Exception e) {
			// Any read failure, such as a file that is missing or only half written, gives null,
			// so backupHolds answers false and await keeps polling.
			return null;
		}
	}

	private static boolean backupHolds(int filters, int destinations, int subscriptions) {
		List<List<CIMInstance>> lists = backup();
		// For example, backupHolds(1, 2, 1) is true once the file has one filter, two destinations
		// and one subscription.
		return null != lists && lists.get(0).size() == filters && lists.get(1).size() == destinations
				&& lists.get(2).size() == subscriptions;
	}

	/** Each change writes the backup; a new start brings its instances back and activates them. */
	@Test
	void backupIsWrittenAndRestored() throws Exception {
		WBEMServer server = startServer();
		ProviderHandle handle = server.getProviderHandle();
		CIMObjectPath filter = createFilter(handle, "SELECT * FROM CIM_AlertIndication");
		CIMObjectPath destination = createDestination(handle, "CIM_ListenerDestinationCIMXML", "http://127.0.0.1:1/");
		CIMObjectPath subscription = subscribe(handle, filter, destination);
		CIMObjectPath other = createDestination(handle, "WS_ListenerDestinationWSManagement", "http://127.0.0.1:2/");
		// The second destination uses the WS WS-Management class, and it counts in the
		// destinations list.
		assertTrue(await(() -> backupHolds(1, 2, 1)));
		handle.deleteInstance(other);
		assertTrue(await(() -> backupHolds(1, 1, 1)));
		// The filter is stored under its CIM class name.
		assertEquals("CIM_IndicationFilter", backup().get(0).get(0).getClassName());
		Object name = handle.getInstance(filter, null).getPropertyValue("Name");
		server.stop();

		server = startServerOnBackup();
		handle = server.getProviderHandle();
		try {
			// The restart activates the restored filter without any call, so the check polls until
			// its Name shows up.
			assertTrue(await(() -> EventService.getEventService().filterActivations.containsKey(name)));
			assertEquals("http://127.0.0.1:1/", handle.getInstance(destination, null).getPropertyValue("Destination"));
			assertNotNull(handle.getInstance(subscription, null));
			// The restored filter is one of the two CIM_IndicationFilter instances enumerated
			// after the restart.
			assertEquals(2, list(handle.enumerateInstances(path("CIM_IndicationFilter"), null)).size());
		} finally {
			server.stop();
		}
	}
}
