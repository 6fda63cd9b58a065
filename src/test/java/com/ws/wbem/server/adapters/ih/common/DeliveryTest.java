/*
 * Drives the indication handler adapter's delivery end to end with a local HTTP or HTTPS listener.
 * Each test starts from a filter for all alert indications and subscribes listener destinations to
 * it. reliableDelivery controls the listener's status code and request counter to exercise retries
 * and the removal actions. everyDestinationIsServed subscribes more destinations than there are
 * delivery threads. secureDelivery builds TLS material with keytool and restarts the adapter
 * through StopService and StartService, so it rereads its TLS settings under a different basedir.
 */
package com.ws.wbem.server.adapters.ih.common;

import static com.ws.wbem.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.ws.wbem.TestSupport.Listener;
import com.ws.wbem.ServerTestCase;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeliveryTest extends ServerTestCase {
	private CIMObjectPath filter;

	@BeforeEach
	void create() throws Exception {
		// A new filter per test, so subscriptions from earlier tests do not share it.
		filter = createFilter(handle, "SELECT * FROM CIM_AlertIndication");
	}

	private static CIMInstance alert(String message) {
		return instance("CIM_AlertIndication", string("Message", message));
	}

	/** A refused delivery is retried; a second exhausted failure removes (2) or disables (3) the subscription. */
	@Test
	void reliableDelivery() throws Exception {
		// Two retries one interval unit apart allow three attempts per indication.
		setService(handle, uint16("DeliveryRetryAttempts", 2), uint32("DeliveryRetryInterval", 1));
		try (Listener listener = new Listener()) {
			CIMObjectPath subscription = subscribe(handle, filter,
					createDestination(handle, "CIM_ListenerDestinationCIMXML", listener.url()));
			// While the listener answers 500, each attempt fails, so at least two requests mean a
			// retry happened; switching to 200 lets a later retry succeed.
			listener.status = 500;
			handle.deliverEvent(alert("retried"), null);
			assertTrue(await(() -> listener.requests >= 2));
			listener.status = 200;
			assertTrue(listener.next(5).contains("retried"));

			// The counter is reset so that exactly 3 requests (1 attempt + 2 retries) can be
			// checked; the 1.5 s sleep shows no fourth attempt follows.
			listener.status = 503;
			listener.requests = 0;
			handle.deliverEvent(alert("lost"), null);
			assertTrue(await(() -> listener.requests == 3));
			Thread.sleep(1500);
			assertEquals(3, listener.requests);
			// One exhausted delivery leaves the subscription in place.
			assertNotNull(handle.getInstance(subscription, null));
			// A second exhausted delivery removes the subscription, so the await only ends on
			// CIM_ERR_NOT_FOUND.
			handle.deliverEvent(alert("lost again"), null);
			assertTrue(await(() -> {
				try {
					handle.getInstance(subscription, null);
					return false;
				} catch (WBEMException e) {
					return WBEMException.CIM_ERR_NOT_FOUND == e.getID();
				}
			}));

			// With removal action 3, exhausted failures disable a new subscription instead of
			// deleting it; the listener still answers 503.
			setService(handle, uint16("SubscriptionRemovalAction", 3));
			CIMObjectPath disabled = subscribe(handle, filter,
					createDestination(handle, "CIM_ListenerDestinationWSManagement", listener.url()));
			handle.deliverEvent(alert("first"), null);
			// The pause lets the first alert use up its attempts before the second starts, so two
			// exhausted failures occur and the state becomes 4.
			Thread.sleep(3500);
			handle.deliverEvent(alert("second"), null);
			assertTrue(await(() -> new UnsignedInteger16(4).equals(
					handle.getInstance(disabled, null).getPropertyValue("SubscriptionState"))));
		}
	}

	/** More destinations than the adapter has delivery threads: those beyond wait for a thread. */
	@Test
	void everyDestinationIsServed() throws Exception {
		try (Listener listener = new Listener()) {
			// The index suffix makes each of the 41 URLs a distinct destination while the same
			// listener receives them all.
			for (int i = 0; i < 41; i++) {
				subscribe(handle, filter, createDestination(handle, "CIM_ListenerDestinationCIMXML", listener.url() + i));
			}
			handle.deliverEvent(alert("to all"), null);
			int received = 0;
			// Stops after 41 bodies or at the first wait that times out, so a destination never
			// served makes the count fall short.
			while (received < 41 && null != listener.next(10)) {
				received++;
			}
			assertEquals(41, received);
		}
	}

	/**
	 * Runs the keytool of the running JVM in dir and fails the test on a nonzero exit code.
	 */
	private static void keytool(File dir, String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
	}

	/**
	 * Stopping and then starting the adapter makes it read its TLS settings again.
	 */
	private void restart(CIMObjectPath adapter) throws WBEMException {
		handle.invokeMethod(adapter, "StopService", new CIMArgument<?>[0], new CIMArgument<?>[0]);
		handle.invokeMethod(adapter, "StartService", new CIMArgument<?>[0], new CIMArgument<?>[0]);
	}

	/** An https destination is reached with the adapter's TLS settings, read again when it restarts. */
	@Test
	void secureDelivery() throws Exception {
		File empty = Files.createTempDirectory("notls").toFile();
		File base = Files.createTempDirectory("tls").toFile();
		File tls = new File(base, "tls");
		tls.mkdirs();
		keytool(tls, "-genkeypair", "-keyalg", "RSA", "-alias", "listener", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", "keystore.p12", "-storepass", "changeit");
		keytool(tls, "-exportcert", "-alias", "listener", "-keystore", "keystore.p12", "-storepass", "changeit", "-file", "listener.cer");
		keytool(tls, "-importcert", "-noprompt", "-alias", "listener", "-file", "listener.cer", "-storetype", "PKCS12",
				"-keystore", "truststore.p12", "-storepass", "changeit");
		// With no retries, a failed handshake ends that delivery at once.
		setService(handle, uint16("DeliveryRetryAttempts", 0));
		CIMObjectPath adapter = list(handle.enumerateInstances(path("WS_CIMXMLIndicationHandlerAdapter"), null)).get(0).getObjectPath();
		// basedir points at a directory without the tls folder, so after the restart the adapter
		// lacks the trust store and the "before" delivery must not arrive.
		System.setProperty("basedir", empty.getPath());
		restart(adapter);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(tls, "keystore.p12"))) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are set, because the server presents a certificate and checks none.
		context.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system choose a free port.
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));

		try (Listener listener = new Listener(https)) {
			subscribe(handle, filter, createDestination(handle, "CIM_ListenerDestinationCIMXML", listener.url()));
			handle.deliverEvent(alert("before"), null);
			assertNull(listener.next(2));

			// Now basedir holds tls/truststore.p12, and after another restart the "after" alert is
			// delivered.
			System.setProperty("basedir", base.getPath());
			restart(adapter);
			handle.deliverEvent(alert("after"), null);
			assertTrue(listener.next(5).contains("after"));
		}
	}
}
