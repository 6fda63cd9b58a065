/*
 * Tests the event service: routing indications to subscriptions by filter class, WHERE clause,
 * select list and SourceInstance ISA. It also covers delivery to given subscriptions, the repeat
 * notification policies and their parsing, and the IndicationType lookup. Finally it restarts the
 * service over stored filters and subscriptions. Each test gets a CIM-XML listener with a
 * destination and a WS-Management listener, both closed afterwards. Delivery is asynchronous, so
 * results are read from the listeners with timeouts.
 */
package com.ws.wbem.server.services.indication;

import static com.ws.wbem.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ws.wbem.IndicationType;
import com.ws.wbem.TestSupport.Listener;
import com.ws.wbem.ServerTestCase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EventServiceTest extends ServerTestCase {
	private Listener cimxml;
	private Listener wsman;
	private CIMObjectPath cimxmlDestination;

	@BeforeEach
	void create() throws Exception {
		// Both listeners and the CIM-XML destination are new per test, so bodies left from one
		// test cannot satisfy another.
		cimxml = new Listener();
		wsman = new Listener();
		cimxmlDestination = createDestination(handle, "CIM_ListenerDestinationCIMXML", cimxml.url());
	}

	@AfterEach
	void closeListeners() {
		cimxml.close();
		wsman.close();
	}

	private static CIMInstance alert(int severity, String message) {
		return instance("CIM_AlertIndication", uint16("PerceivedSeverity", severity), string("Message", message),
				string("Description", "alert"));
	}

	private static CIMInstance creation(String sourceClass) {
		// The embedded SourceInstance is what an ISA condition in a filter tests against.
		return instance("CIM_InstCreation", new CIMProperty<CIMInstance>("SourceInstance", CIMDataType.OBJECT_T,
				instance(sourceClass, string("Name", "n1")), false));
	}

	private List<String> receive(Listener listener, int count) throws InterruptedException {
		List<String> bodies = new ArrayList<String>();
		String body;
		// Stops at count bodies or at the first two-unit wait that brings nothing, so it may
		// return fewer.
		while (bodies.size() < count && null != (body = listener.next(2))) {
			bodies.add(body);
		}
		return bodies;
	}

	/** Indications are routed by class, WHERE clause and select list, by SourceInstance ISA, or to given subscriptions. */
	@Test
	void indicationsAreRoutedByFilter() throws Exception {
		// Only severity 5 passes ">= 3". Because of the select list, that body keeps Description
		// and drops Message.
		subscribe(handle, createFilter(handle,
				"SELECT PerceivedSeverity, Description FROM CIM_AlertIndication WHERE PerceivedSeverity >= 3"), cimxmlDestination);
		CIMObjectPath wsmanDestination = createDestination(handle, "CIM_ListenerDestinationWSManagement", wsman.url());
		// The ISA clause passes only the creation whose SourceInstance is a CIM_Foo, not the
		// CIM_Bar one.
		CIMObjectPath s2 = subscribe(handle, createFilter(handle,
				"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_Foo"), wsmanDestination);

		handle.deliverEvent(alert(2, "low"), null);
		handle.deliverEvent(creation("CIM_Bar"), null);
		handle.deliverEvent(alert(5, "high"), null);
		handle.deliverEvent(creation("CIM_Foo"), null);
		String body = cimxml.next(5);
		assertTrue(body.contains("EXPMETHODCALL NAME=\"ExportIndication\"") && body.contains("<VALUE>5</VALUE>"), body);
		assertTrue(body.contains("NAME=\"Description\"") && !body.contains("NAME=\"Message\""), body);
		body = wsman.next(5);
		assertTrue(body.contains("CIM_InstCreation") && body.contains("CIM_Foo"), body);
		// Neither listener may get a second body, which shows that the low alert and the CIM_Bar
		// creation were dropped.
		assertNull(cimxml.next(1));
		assertNull(wsman.next(0));

		// Naming s2 sends the alert to its WS-Management destination, although s2's filter selects
		// only instance creations.
		handle.deliverEvent(alert(1, "given"), new CIMInstance[] {handle.getInstance(s2, null)});
		body = wsman.next(5);
		assertTrue(body.contains("given"), body);

		// An indication without a namespace finds no filter and leaves the filter map usable.
		handle.deliverEvent(new CIMInstance(new CIMObjectPath("CIM_AlertIndication"), new CIMProperty<?>[0]), null);
		// The sleep gives the namespace-less indication time to be processed; the subscribe must
		// then finish within 5 s, which shows the filter map is not left blocked.
		Thread.sleep(500);
		assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> subscribe(handle, createFilter(handle, "SELECT * FROM CIM_AlertIndication"), cimxmlDestination));
	}

	/**
	 * Alerts are sent with severity 2, so "<> policy" passes all of them for the policies used
	 * here (3, 4, 7). Interval and gap of 60 keep all sends of one call inside one interval.
	 */
	private CIMObjectPath subscribeWithPolicy(int policy, int count) throws Exception {
		return subscribe(handle, createFilter(handle, "SELECT * FROM CIM_AlertIndication WHERE PerceivedSeverity <> " + policy),
				cimxmlDestination, uint16("RepeatNotificationPolicy", policy), uint16("RepeatNotificationCount", count),
				new CIMProperty<UnsignedInteger64>("RepeatNotificationInterval", CIMDataType.UINT64_T, new UnsignedInteger64("60"), false),
				new CIMProperty<UnsignedInteger64>("RepeatNotificationGap", CIMDataType.UINT64_T, new UnsignedInteger64("60"), false));
	}

	/**
	 * Sends the alerts 100 ms apart, collects up to as many bodies, and reduces each to its "nN"
	 * message.
	 */
	private List<String> send(int indications) throws Exception {
		for (int i = 1; i <= indications; i++) {
			handle.deliverEvent(alert(2, "n" + i), null);
			Thread.sleep(100);
		}
		List<String> bodies = receive(cimxml, indications);
		List<String> numbers = new ArrayList<String>();
		for (String b : bodies) {
			numbers.add(b.replaceAll("(?s).*<VALUE>(n\\d+)</VALUE>.*", "$1"));
		}
		return numbers;
	}

	/** Suppress delivers the first Count indications of an interval, Delay the stored first once Count is passed. */
	@Test
	void repeatNotificationPolicies() throws Exception {
		CIMObjectPath suppress = subscribeWithPolicy(3, 2);
		// Suppress with count 2 lets n1 and n2 through and drops n3 and n4.
		assertEquals(List.of("n1", "n2"), send(4));
		handle.deleteInstance(suppress);

		CIMObjectPath delay = subscribeWithPolicy(4, 2);
		// Delay with count 2 delivers only the stored first indication, n1, once five sends have
		// passed the count.
		assertEquals(List.of("n1"), send(5));
		handle.deleteInstance(delay);

		// With policy 7 and count 0, both alerts arrive.
		subscribeWithPolicy(7, 0);
		assertEquals(List.of("n1", "n2"), send(2));
	}

	/** The policy values: none given is None, 2 to 4 map to their policies, any other fails. */
	@Test
	void repeatNotificationPolicyParsing() throws Exception {
		// A null value gives None, and a subscription instance is read through its
		// RepeatNotificationPolicy property; 5 throws.
		assertEquals(RepeatNotificationPolicy.None, RepeatNotificationPolicy.getRepeatNotificationPolicy((UnsignedInteger16) null));
		assertEquals(RepeatNotificationPolicy.Suppress, RepeatNotificationPolicy.getRepeatNotificationPolicy(new UnsignedInteger16(3)));
		assertEquals(RepeatNotificationPolicy.Delay, RepeatNotificationPolicy.getRepeatNotificationPolicy(
				instance("CIM_IndicationSubscription", uint16("RepeatNotificationPolicy", 4))));
		assertThrows(WBEMException.class, () -> RepeatNotificationPolicy.getRepeatNotificationPolicy(new UnsignedInteger16(5)));
	}

	/** Each indication type has a slot below 8 and is found by its class name in any case. */
	@Test
	void indicationTypeOffsetsAndClassKeys() {
		for (IndicationType type : IndicationType.values()) {
			// Every offset must lie in 0 to 7, and the class-name lookup must succeed with the
			// name in upper case.
			assertTrue(type.getOffset() >= 0 && type.getOffset() < 8, type.toString());
			assertEquals(type, IndicationType.getIndicationTypeByClassName(type.getClassName().toUpperCase()));
		}
		assertTrue(IndicationType.InstanceCreation.isInstanceIndication());
		assertFalse(IndicationType.Process.isInstanceIndication());
		EventService es = EventService.getEventService();
		// An alert class maps to Process, and the lower-case "cim_instread" still finds
		// InstanceRead.
		assertEquals(IndicationType.Process, es.determineIndicationType(INTEROP, "CIM_AlertIndication"));
		assertEquals(IndicationType.InstanceRead, es.determineIndicationType(INTEROP, "cim_instread"));
	}

	/**
	 * At start, the stored filters with enabled subscriptions are activated, disabled ones
	 * are left and transient ones deleted (the backup, which would bring them back, is removed). A
	 * filter whose subscription lost its handler is passed over. A filter restored with three
	 * subscriptions leaves the event service once all are deleted.
	 */
	@Test
	void startUpActivation() throws Exception {
		// The destination on port 2 is deleted after subscribing, so this subscription lost its
		// handler, and its filter must be passed over at start.
		CIMObjectPath orphanDestination = createDestination(handle, "CIM_ListenerDestinationCIMXML", "http://127.0.0.1:2/");
		subscribe(handle, createFilter(handle, "SELECT * FROM CIM_AlertIndication WHERE PerceivedSeverity = 4"), orphanDestination);
		handle.deleteInstance(orphanDestination);
		CIMObjectPath enabled = createFilter(handle, "SELECT * FROM CIM_AlertIndication WHERE PerceivedSeverity = 1");
		CIMObjectPath disabled = createFilter(handle, "SELECT * FROM CIM_AlertIndication WHERE PerceivedSeverity = 2");
		CIMObjectPath transientFilter = createFilter(handle, "SELECT * FROM CIM_AlertIndication WHERE PerceivedSeverity = 3");
		// PersistenceType 3 marks the destination as transient, so the restarted service deletes
		// it and its subscription.
		CIMObjectPath transientDestination = handle.createInstance(instance("CIM_ListenerDestinationCIMXML",
				string("Destination", cimxml.url()), uint16("PersistenceType", 3)));
		// One enabled filter with three subscriptions, one of them to an unreachable port, which
		// the deletions at the end remove one by one.
		CIMObjectPath[] subscriptions = {subscribe(handle, enabled, cimxmlDestination),
				subscribe(handle, enabled, createDestination(handle, "CIM_ListenerDestinationWSManagement", wsman.url())),
				subscribe(handle, enabled, createDestination(handle, "CIM_ListenerDestinationCIMXML", "http://127.0.0.1:1/"))};
		// SubscriptionState 4 leaves this filter out of the activations.
		subscribe(handle, disabled, cimxmlDestination, uint16("SubscriptionState", 4));
		CIMObjectPath transientSubscription = subscribe(handle, transientFilter, transientDestination);

		// The old service is closed and its backup file deleted, so the transient instances are
		// not restored and the new service starts only from the stored ones.
		server.getEventService().close();
		Thread.sleep(500);
		backupFile().delete();
		EventService restarted = new EventService();
		restarted.initialize(server, handle, Logger.getLogger("com.ws.wbem.jserver"));
		// Activation runs asynchronously after initialize, hence the await; filterActivations is
		// keyed by filter Name.
		assertTrue(await(() -> restarted.filterActivations.containsKey(name(enabled))));
		assertTrue(await(() -> {
			try {
				handle.getInstance(transientSubscription, null);
				return false;
			} catch (WBEMException e) {
				return true;
			}
		}));
		assertThrows(WBEMException.class, () -> handle.getInstance(transientDestination, null));
		assertFalse(restarted.filterActivations.containsKey(name(disabled)));
		assertFalse(restarted.filterActivations.containsKey(name(transientFilter)));
		Object enabledName = name(enabled);
		for (CIMObjectPath subscription : subscriptions) {
			handle.deleteInstance(subscription);
		}
		// Once the last of the three subscriptions is deleted, the filter leaves the activations,
		// and no class filter stays for CIM_AlertIndication.
		assertFalse(restarted.filterActivations.containsKey(enabledName));
		List<SubActivation> left = restarted.getClassFilters(INTEROP, "CIM_AlertIndication", "CIM_AlertIndication");
		assertTrue(null == left || left.isEmpty());
		restarted.close();
	}

	/**
	 * Returns the filter's Name property, which the checks above use as the key of
	 * filterActivations.
	 */
	private Object name(CIMObjectPath filter) throws WBEMException {
		return handle.getInstance(filter, null).getPropertyValue("Name");
	}
}
