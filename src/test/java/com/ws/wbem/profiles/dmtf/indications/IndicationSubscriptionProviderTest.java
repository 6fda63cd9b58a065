/*
 * Covers indication subscriptions and the filter collection associations, going through the
 * provider handle and checking the event service's activation table. A filter counts as active
 * when the event service holds its Name, so each test compares that table against subscription
 * create, delete and state changes. Other tests cover a subscription refused at activation, the
 * empty filter collection subscription class, and how stored references map between interop and
 * the namespace a client uses.
 */
package com.ws.wbem.profiles.dmtf.indications;

import static com.ws.wbem.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ws.wbem.ServerTestCase;
import com.ws.wbem.jserver.profiles.common.CommonProviderUtils;
import com.ws.wbem.server.services.indication.EventService;

import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.wbemservices.wbem.repository.PSRlogImpl;

class IndicationSubscriptionProviderTest extends ServerTestCase {
	/**
	 * A fresh filter and CIM-XML destination are created before each test and used as the default
	 * pair for subscriptions.
	 */
	private CIMObjectPath filter;
	private CIMObjectPath destination;

	@BeforeEach
	void create() throws Exception {
		filter = createFilter(handle, "SELECT * FROM CIM_AlertIndication");
		destination = createDestination(handle, "CIM_ListenerDestinationCIMXML", "http://127.0.0.1:1/");
	}

	/**
	 * Looks up the filter's Name in the event service's filterActivations. The filter counts as
	 * active exactly when that key is present.
	 */
	private boolean active() throws WBEMException {
		return EventService.getEventService().filterActivations.containsKey(handle.getInstance(filter, null).getPropertyValue("Name"));
	}

	/**
	 * Builds a SubscriptionState property. The tests use 2, which activates the filter, and 4,
	 * which leaves it inactive.
	 */
	private static CIMProperty<UnsignedInteger16> state(int value) {
		return new CIMProperty<UnsignedInteger16>("SubscriptionState", CIMDataType.UINT16_T, new UnsignedInteger16(value), false);
	}

	/** Create activates, references and associators find it, delete deactivates. */
	@Test
	void subscriptionActivatesItsFilterUntilDeleted() throws Exception {
		CIMObjectPath other = createDestination(handle, "CIM_ListenerDestinationWSManagement", "http://127.0.0.1:2/");
		CIMObjectPath s1 = subscribe(handle, filter, destination);
		// Two subscriptions share one filter, with destinations of different classes.
		CIMObjectPath s2 = subscribe(handle, filter, other);
		assertTrue(active());
		// The stored Handler reference carries the destination's Name key.
		assertEquals(destination.getKey("Name"), ((CIMObjectPath) handle.getInstance(s1, null).getPropertyValue("Handler")).getKey("Name"));
		assertEquals(2, list(handle.referenceInstances(filter, "CIM_IndicationSubscription", "Filter", null)).size());
		// From the filter, following Filter to Handler through the subscription class reaches both
		// destinations.
		List<CIMInstance> handlers = list(handle.associatorInstances(filter, "CIM_IndicationSubscription", null, "Filter", "Handler", null));
		assertEquals(2, handlers.size());
		// From the other destination the association leads back to the one filter.
		assertEquals(1, list(handle.associatorInstances(other, "CIM_IndicationSubscription", null, null, null, null)).size());
		assertEquals(2, list(handle.enumerateInstances(path("CIM_IndicationSubscription"), null)).size());

		handle.deleteInstance(s1);
		// One subscription still uses the filter, so it stays active. Removing the second one
		// deactivates it.
		assertTrue(active());
		handle.deleteInstance(s2);
		assertFalse(active());
		// A handler path with no keys names no destination, so the subscribe is refused.
		assertThrows(WBEMException.class, () -> subscribe(handle, filter, path("CIM_ListenerDestinationCIMXML")));
	}

	/** A subscription refused at activation leaves nothing behind, so a later filter is active after a restart on the backup. */
	@Test
	void refusedSubscriptionIsNotStored() throws Exception {
		// The WHERE clause ends at the operator, so activating the filter fails and the subscribe
		// is rejected as an invalid parameter.
		CIMObjectPath refused = createFilter(handle, "SELECT * FROM CIM_AlertIndication WHERE PerceivedSeverity >=");
		assertEquals(WBEMException.CIM_ERR_INVALID_PARAMETER, assertThrows(WBEMException.class,
				() -> subscribe(handle, refused, destination)).getID());
		// The refused subscription was not kept, and there are no partial instances left.
		assertTrue(list(handle.enumerateInstances(path("CIM_IndicationSubscription"), null)).isEmpty());
		subscribe(handle, filter, destination);
		Object name = handle.getInstance(filter, null).getPropertyValue("Name");
		Thread.sleep(500);
		server.stop();
		server = startServerOnBackup();
		// No call after the restart activates the filter. await polls until the backup restore has
		// done it.
		assertTrue(await(() -> EventService.getEventService().filterActivations.containsKey(name)));
	}

	/** SubscriptionState 4 leaves the filter inactive; a modify to 2 activates it and back to 4 deactivates. */
	@Test
	void subscriptionStateFollowsModify() throws Exception {
		// A subscription created with state 4 is stored but leaves the filter inactive.
		CIMObjectPath s = subscribe(handle, filter, destination, state(4));
		assertFalse(active());
		CIMInstance si = handle.getInstance(s, null);
		// Changing only SubscriptionState to 2 activates the filter, and changing it back to 4
		// deactivates it.
		handle.modifyInstance(si.deriveInstance(new CIMProperty<?>[] {state(2)}), new String[] {"SubscriptionState"});
		assertTrue(active());
		handle.modifyInstance(si.deriveInstance(new CIMProperty<?>[] {state(4)}), new String[] {"SubscriptionState"});
		assertFalse(active());
	}

	/** The filter collection subscription class gives empty results and refuses GetInstance. */
	@Test
	void filterCollectionSubscriptionIsEmpty() throws Exception {
		// The class is always answered as empty, both for enumerate and for references from a
		// filter.
		assertTrue(list(handle.enumerateInstances(path("CIM_FilterCollectionSubscription"), null)).isEmpty());
		assertTrue(list(handle.referenceInstances(filter, "CIM_FilterCollectionSubscription", null, null)).isEmpty());
		assertEquals(WBEMException.CIM_ERR_NOT_SUPPORTED, assertThrows(WBEMException.class,
				() -> handle.getInstance(path("CIM_FilterCollectionSubscription"), null)).getID());
	}

	/** A filter joins a filter collection; both references are checked. */
	@Test
	void filterInFilterCollection() throws Exception {
		CIMProperty<String> name = new CIMProperty<String>("Name", CIMDataType.STRING_T, "Collection1", true);
		// The collection's Name is both its key and its property, so the path and the instance
		// agree.
		CIMObjectPath collection = handle.createInstance(new CIMInstance(path("CIM_FilterCollection", name),
				new CIMProperty<?>[] {name}));
		CIMObjectPath member = handle.createInstance(instance("WS_IndicationFilterInFilterCollection",
				ref("Collection", collection), ref("Member", filter)));
		// The association is created as the WS subclass and is found by enumerating the CIM base
		// class.
		assertEquals(1, list(handle.enumerateInstances(path("CIM_IndicationFilterInFilterCollection"), null)).size());
		assertNotNull(handle.getInstance(member, null));
		assertEquals("Collection1", list(handle.associatorInstances(filter, "CIM_IndicationFilterInFilterCollection",
				null, "Member", "Collection", null)).get(0).getPropertyValue("Name"));
		assertEquals(1, list(handle.referenceInstances(collection, "CIM_IndicationFilterInFilterCollection", null, null)).size());
		handle.deleteInstance(member);
		assertTrue(list(handle.enumerateInstances(path("CIM_IndicationFilterInFilterCollection"), null)).isEmpty());

		// Leaving out the Member reference makes the create fail.
		assertThrows(WBEMException.class, () -> handle.createInstance(instance("WS_IndicationFilterInFilterCollection",
				ref("Collection", collection))));
		// A Collection reference to a collection that does not exist also fails.
		assertThrows(WBEMException.class, () -> handle.createInstance(instance("WS_IndicationFilterInFilterCollection",
				ref("Collection", path("CIM_FilterCollection", string("Name", "none"))), ref("Member", filter))));
	}

	/** Stored in interop with SystemName "unknown"; shown in the namespace asked for with this host's name, references too. */
	@Test
	void systemNameAndNamespaceMapping() throws Exception {
		CIMProperty<String> name = new CIMProperty<String>("Name", CIMDataType.STRING_T, "Collection2", true);
		CIMObjectPath collection = handle.createInstance(new CIMInstance(path("CIM_FilterCollection", name),
				new CIMProperty<?>[] {name}));
		// The association is created in root/cimv2, while the test checks below that it is stored
		// in interop.
		CIMObjectPath member = handle.createInstance(new CIMInstance(new CIMObjectPath(null, null, null, "root/cimv2",
				"WS_IndicationFilterInFilterCollection", null), new CIMProperty<?>[] {ref("Collection", collection), ref("Member", filter)}));
		CIMObjectPath memberRef = (CIMObjectPath) member.getKey("Member").getValue();
		assertEquals("root/cimv2", member.getNamespace());
		assertEquals("root/cimv2", memberRef.getNamespace());
		assertEquals(CommonProviderUtils.getHostName(), memberRef.getKey("SystemName").getValue());

		// Reads the repository directly to see the stored form, without the provider's mapping.
		CIMInstance stored = list(PSRlogImpl.getRepository().enumerateInstances(path("WS_IndicationFilterInFilterCollection"),
				null, null, null, false)).get(0);
		assertEquals(INTEROP, ((CIMObjectPath) stored.getPropertyValue("Member")).getNamespace());
		// The stored Member reference points to interop and has SystemName "unknown". The provider
		// replaces both when it returns results.
		assertEquals("unknown", ((CIMObjectPath) stored.getPropertyValue("Member")).getKey("SystemName").getValue());
		CIMInstance shown = list(handle.enumerateInstances(new CIMObjectPath(null, null, null, "root/cimv2",
				"CIM_IndicationFilterInFilterCollection", null), null)).get(0);
		// Enumerated in root/cimv2, the Member reference and the path come back equal to the ones
		// create returned.
		assertEquals(memberRef, shown.getPropertyValue("Member"));
		assertEquals(member, shown.getObjectPath());
	}
}
