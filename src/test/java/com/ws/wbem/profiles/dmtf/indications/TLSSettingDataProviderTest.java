/*
 * Exercises the TLS setting data of the CIM-XML indication handler and its SetEnabledCipherSuites
 * method. Each test reads the first enumerated setting instance and invokes the method through
 * set, which unwraps the uint32 return code. A successful call must store the new list. It must
 * also restart the adapter, which is seen as a new TLS info object on the same handler object. The
 * tests also cover the method's return codes and that the setting data is reachable from the
 * adapter by association.
 */
package com.ws.wbem.profiles.dmtf.indications;

import static com.ws.wbem.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.ServerTestCase;
import com.ws.wbem.jserver.services.ObjectManagerAdapterService;
import com.ws.wbem.server.adapters.ih.common.IndicationHandlerSettings;

import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TLSSettingDataProviderTest extends ServerTestCase {
	private static final String TLS_CLASS = "WS_CIMXMLSIndicationHandlerTLSSettingData";
	private CIMObjectPath setting;

	@BeforeEach
	void create() throws Exception {
		// Refetched before each test, so a setting changed by one test is still addressed by a
		// fresh path in the next.
		setting = list(handle.enumerateInstances(path(TLS_CLASS), null)).get(0).getObjectPath();
	}

	/**
	 * Takes no output arguments and turns the UnsignedInteger32 result into a long, so the tests
	 * can compare it with int literals.
	 */
	private long set(CIMObjectPath op, CIMArgument<?>... in) throws Exception {
		return ((UnsignedInteger32) handle.invokeMethod(op, "SetEnabledCipherSuites", in, new CIMArgument<?>[0])).longValue();
	}

	/**
	 * An empty varargs list gives an empty array, which the return-code test uses for code 4.
	 */
	private static CIMArgument<String[]> suites(String name, String... suites) {
		return new CIMArgument<String[]>(name, CIMDataType.STRING_ARRAY_T, suites);
	}

	/** The cipher properties are filled; the new list is stored and the CIM-XML adapter restarted. */
	@Test
	void setEnabledCipherSuitesStoresAndRestartsTheAdapter() throws Exception {
		CIMInstance tls = handle.getInstance(setting, null);
		// Supported and enabled suites must mirror what the JVM reports as supported and default
		// ciphers.
		assertArrayEquals(CipherUtilities.getSupportedJavaCiphers(), (String[]) tls.getPropertyValue("SupportedCipherSuites"));
		assertArrayEquals(CipherUtilities.getDefaultJavaCiphers(), (String[]) tls.getPropertyValue("EnabledCipherSuites"));
		// The handler held at 2 is the one these settings feed; its TLS info is captured so that a
		// restart shows up as a different object.
		Object handler = ObjectManagerAdapterService.getIHAHandle(2);
		Object before = IndicationHandlerSettings.tlsInfo(handler);
		assertNotNull(before);

		// Taking the first default suite guarantees the one-element list is supported, so the call
		// must return 0.
		String suite = CipherUtilities.getDefaultJavaCiphers()[0];
		assertEquals(0, set(setting, suites("CipherSuites", suite)));
		assertArrayEquals(new String[] {suite}, (String[]) handle.getInstance(setting, null).getPropertyValue("EnabledCipherSuites"));
		// The restart is asynchronous, so the test waits until the TLS info reference changes; the
		// next line then checks that the handler object itself was kept.
		assertTrue(await(() -> before != IndicationHandlerSettings.tlsInfo(handler)));
		assertSame(handler, ObjectManagerAdapterService.getIHAHandle(2));
	}

	/** The adapter is found and restarted when more adapters follow it in the enumeration. */
	@Test
	void adapterAmongManyIsRestarted() throws Exception {
		// Eight extra adapters make the CIM-XML adapter one of several in the enumeration, so the
		// restart must locate it among them rather than rely on it being alone.
		for (int i = 0; i < 8; i++) {
			handle.createInstance(new CIMInstance(path("CIM_ObjectManagerAdapter", string("Name", "other" + i)),
					new CIMProperty<?>[] {string("Name", "other" + i)}));
		}
		Object handler = ObjectManagerAdapterService.getIHAHandle(2);
		Object before = IndicationHandlerSettings.tlsInfo(handler);
		assertEquals(0, set(setting, suites("CipherSuites", CipherUtilities.getDefaultJavaCiphers()[0])));
		assertTrue(await(() -> before != IndicationHandlerSettings.tlsInfo(handler)));
	}

	/** The return codes: 2 unknown argument, 3 no CipherSuites, 4 empty list, 5 unsupported suite, 1 no instance. */
	@Test
	void returnCodes() throws Exception {
		// An argument named other than CipherSuites gives 2, and a call with no arguments at all
		// gives 3.
		assertEquals(2, set(setting, suites("Ciphers", "x")));
		assertEquals(3, set(setting));
		// An empty suite list gives 4, and a name the JVM does not support gives 5.
		assertEquals(4, set(setting, suites("CipherSuites")));
		assertEquals(5, set(setting, suites("CipherSuites", "TLS_NO_SUCH_SUITE")));
		// The same keys under the namespace root/cimv2 name no stored instance there, so the
		// method returns 1 instead of throwing.
		assertEquals(1, set(new CIMObjectPath(null, null, null, "root/cimv2", TLS_CLASS, setting.getKeys()),
				suites("CipherSuites", CipherUtilities.getDefaultJavaCiphers()[0])));
	}

	/** The adapter's associated TLS setting data come back with the cipher properties. */
	@Test
	void adapterSettingDataCarryCipherProperties() throws Exception {
		// The association must return exactly one TLS setting data instance for the adapter, and
		// that instance must carry both cipher lists.
		CIMObjectPath adapter = list(handle.enumerateInstances(path("WS_CIMXMLIndicationHandlerAdapter"), null)).get(0).getObjectPath();
		List<CIMInstance> data = list(handle.associatorInstances(adapter, "WS_CIMXMLSIndicationHandlerTLSSettingDataSetting",
				"CIM_SettingData", "ManagedElement", "SettingData", null));
		assertEquals(1, data.size());
		assertEquals(TLS_CLASS, data.get(0).getClassName());
		assertNotNull(data.get(0).getPropertyValue("SupportedCipherSuites"));
		assertNotNull(data.get(0).getPropertyValue("DefaultCipherSuites"));
	}
}
