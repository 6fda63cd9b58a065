/*
 * Gives tests a server started fresh, builders for paths, properties and instances in the interop
 * namespace, and calls that create filters, destinations and subscriptions through a
 * ProviderHandle. startServer first waits for backup-writing threads and deletes the indications
 * backup, so each test starts without saved indications; startServerOnBackup keeps whatever backup
 * exists. await polls a Condition until it holds or five seconds pass. Listener is an HttpServer
 * on a free local port that answers each request with its current status field, counts requests,
 * and queues only the bodies of requests answered with 200 for next to take.
 */
package com.ws.wbem;

import com.sun.net.httpserver.HttpServer;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.WBEMServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Starts the server as its main does, and a listener on 127.0.0.1 that records what it receives.
 */
public final class TestSupport {
	/**
	 * Every path built by these helpers lives in this namespace.
	 */
	public static final String INTEROP = "interop";

	private TestSupport() {
	}

	public static File backupFile() {
		return new File(JServerProperties.getIndicationBackupDir(), "indicationsBackup.ser");
	}

	/** A server started on an empty indications backup, once the backup writes still running have ended. */
	public static WBEMServer startServer() throws Exception {
		// A backup write still running could recreate the file after the delete below, so every
		// thread named IndicationStoreData is joined first.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("IndicationStoreData".equals(t.getName())) {
				t.join();
			}
		}
		// The result of delete is not checked, so a missing backup file is fine.
		backupFile().delete();
		return startServerOnBackup();
	}

	/** A server started on the indications backup as it is. */
	public static WBEMServer startServerOnBackup() throws Exception {
		WBEMServer server = new WBEMServer();
		server.start();
		return server;
	}

	public static CIMObjectPath path(String className, CIMProperty<?>... keys) {
		// Host and the other leading path parts are left null; only namespace, class and keys are
		// set.
		return new CIMObjectPath(null, null, null, INTEROP, className, keys);
	}

	public static CIMProperty<String> string(String name, String value) {
		// The last argument false marks the property as not a key.
		return new CIMProperty<String>(name, CIMDataType.STRING_T, value, false);
	}

	public static CIMProperty<CIMObjectPath> ref(String name, CIMObjectPath value) {
		// The reference type is named after the target's class, and true marks the reference as a
		// key.
		return new CIMProperty<CIMObjectPath>(name, new CIMDataType(value.getObjectName()), value, true);
	}

	public static CIMInstance instance(String className, CIMProperty<?>... props) {
		return new CIMInstance(path(className), props);
	}

	public static List<CIMInstance> list(CloseableIterator<CIMInstance> it) {
		List<CIMInstance> result = new ArrayList<CIMInstance>();
		while (it.hasNext()) {
			result.add(it.next());
		}
		return result;
	}

	/** Sets properties of the indication service through its provider. */
	public static void setService(ProviderHandle handle, CIMProperty<?>... props) throws WBEMException {
		// The first CIM_IndicationService instance is taken; get(0) throws if none exists.
		CIMInstance service = list(handle.enumerateInstances(path("CIM_IndicationService"), null)).get(0);
		String[] names = new String[props.length];
		for (int i = 0; i < props.length; i++) {
			names[i] = props[i].getName();
		}
		// deriveInstance replaces only the given properties, and the name list limits the
		// modification to exactly those properties.
		handle.modifyInstance(service.deriveInstance(props), names);
	}

	public static CIMProperty<UnsignedInteger16> uint16(String name, int value) {
		return new CIMProperty<UnsignedInteger16>(name, CIMDataType.UINT16_T, new UnsignedInteger16(value), false);
	}

	public static CIMProperty<UnsignedInteger32> uint32(String name, long value) {
		return new CIMProperty<UnsignedInteger32>(name, CIMDataType.UINT32_T, new UnsignedInteger32(value), false);
	}

	/** Waits up to five seconds for the condition. */
	public static boolean await(Condition condition) throws Exception {
		// The condition is polled every 50 ms; it returns false only when the condition still
		// fails after the five-second deadline, and exceptions from the condition propagate.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static CIMObjectPath createFilter(ProviderHandle handle, String query) throws WBEMException {
		// Filters are always created with WQL as the query language.
		return handle.createInstance(instance("CIM_IndicationFilter", string("Query", query), string("QueryLanguage", "WQL")));
	}

	public static CIMObjectPath createDestination(ProviderHandle handle, String className, String url) throws WBEMException {
		return handle.createInstance(instance(className, string("Destination", url)));
	}

	public static CIMObjectPath subscribe(ProviderHandle handle, CIMObjectPath filter, CIMObjectPath destination,
			CIMProperty<?>... props) throws WBEMException {
		// Extra properties come first, then the Filter and Handler references, which the
		// subscription needs.
		List<CIMProperty<?>> all = new ArrayList<CIMProperty<?>>(List.of(props));
		all.add(ref("Filter", filter));
		all.add(ref("Handler", destination));
		return handle.createInstance(instance("CIM_IndicationSubscription", all.toArray(new CIMProperty<?>[0])));
	}

	/** An HTTP listener answering each request with the status set in it, 200 at first. */
	public static final class Listener implements AutoCloseable {
		public final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		/**
		 * Volatile fields let the test thread change status and read requests while server threads
		 * use them.
		 */
		public volatile int status = 200;
		public volatile int requests = 0;
		private final HttpServer mServer;

		public Listener() throws Exception {
			// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
			this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		}

		public Listener(HttpServer server) {
			mServer = server;
			mServer.createContext("/", exchange -> {
				try (InputStream in = exchange.getRequestBody()) {
					String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					requests++;
					// The status is read once per request, so a request answered with a non-200
					// status is counted but its body is not queued.
					int code = status;
					if (200 == code) {
						received.add(body);
					}
					// A length of -1 sends the status with no response body.
					exchange.sendResponseHeaders(code, -1);
				}
				exchange.close();
			});
			mServer.start();
		}

		public String url() {
			// An HttpsServer passed to the second constructor gives an https URL; the port is the
			// one actually bound.
			return (mServer instanceof com.sun.net.httpserver.HttpsServer ? "https" : "http") + "://127.0.0.1:"
					+ mServer.getAddress().getPort() + "/";
		}

		/** The next body received within the seconds given, or null. */
		public String next(int seconds) throws InterruptedException {
			// Returns null when no body arrives before the timeout.
			return received.poll(seconds, TimeUnit.SECONDS);
		}

		@Override
		public void close() {
			// A delay of 0 stops the server without waiting for exchanges in progress.
			mServer.stop(0);
		}
	}
}
