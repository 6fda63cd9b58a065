/*
 * Drives the indication filter provider through the server's provider handle. It covers the key
 * and identity properties filled in on create, the SourceNamespaces default, matching against
 * filters that already exist, the service switch that turns off creation, and the static filter
 * class that can only be read. The code helper runs a failing call and returns its CIM error code
 * so the tests can compare codes directly.
 */
package com.ws.wbem.profiles.dmtf.indications;

import static com.ws.wbem.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ws.wbem.ServerTestCase;
import com.ws.wbem.jserver.profiles.common.CommonProviderUtils;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.Test;

class IndicationFilterProviderTest extends ServerTestCase {
	private static final String QUERY = "SELECT * FROM CIM_AlertIndication";

	/**
	 * Builds a SourceNamespaces string-array property. A null varargs array gives the property a
	 * null value.
	 */
	private static CIMProperty<String[]> namespaces(String... ns) {
		return new CIMProperty<String[]>("SourceNamespaces", CIMDataType.STRING_ARRAY_T, ns, false);
	}

	/**
	 * Asserts that the call throws WBEMException and returns its CIM error ID.
	 */
	private static int code(Executable e) {
		return assertThrows(WBEMException.class, e::run).getID();
	}

	/**
	 * Lets the lambdas passed to code throw checked exceptions, which assertThrows' own executable
	 * type would also allow.
	 */
	interface Executable {
		void run() throws Exception;
	}

	/** Create fills the keys, Name, InstanceID and SourceNamespaces; get, enumerate, delete. */
	@Test
	void filterIsCreatedReadEnumeratedAndDeleted() throws Exception {
		CIMObjectPath a = createFilter(handle, QUERY);
		CIMObjectPath b = handle.createInstance(new CIMInstance(new CIMObjectPath(null, null, null, "root/cimv2",
				"WS_IndicationFilter", null), new CIMProperty<?>[] {string("Query", "SELECT * FROM CIM_InstCreation"),
				string("QueryLanguage", "WQL")}));
		// The returned path keeps the namespace the create was sent to rather than moving to
		// interop.
		assertEquals("root/cimv2", b.getNamespace());
		// CreationClassName follows the requested subclass, WS_IndicationFilter, not the base
		// class.
		assertEquals("WS_IndicationFilter", handle.getInstance(b, null).getPropertyValue("CreationClassName"));

		CIMInstance ai = handle.getInstance(a, null);
		String name = (String) ai.getPropertyValue("Name");
		// Name is generated with the "WS:" prefix, and InstanceID holds the same value.
		assertTrue(name.startsWith("WS:"), name);
		assertEquals(name, ai.getPropertyValue("InstanceID"));
		assertEquals(CommonProviderUtils.getHostName(), ai.getPropertyValue("SystemName"));
		assertEquals("WS_WBEMServerSystem", ai.getPropertyValue("SystemCreationClassName"));
		assertEquals("CIM_IndicationFilter", ai.getPropertyValue("CreationClassName"));
		// A filter created without SourceNamespaces keeps it null. Filter b, created in
		// root/cimv2, gets that namespace as its default.
		assertNull(ai.getPropertyValue("SourceNamespaces"));
		assertArrayEquals(new String[] {"root/cimv2"}, (String[]) handle.getInstance(b, null).getPropertyValue("SourceNamespaces"));

		// Filters a and b are two of the three instances that enumerating CIM_IndicationFilter
		// returns here.
		assertEquals(3, list(handle.enumerateInstances(path("CIM_IndicationFilter"), null)).size());
		handle.deleteInstance(a);
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND, code(() -> handle.getInstance(a, null)));
		// An explicit null SourceNamespaces is treated like an absent one and defaults to the
		// create namespace.
		CIMObjectPath c = handle.createInstance(new CIMInstance(new CIMObjectPath(null, null, null, "root/cimv2",
				"WS_IndicationFilter", null), new CIMProperty<?>[] {string("Query", QUERY), string("QueryLanguage", "WQL"),
				namespaces((String[]) null)}));
		assertArrayEquals(new String[] {"root/cimv2"}, (String[]) handle.getInstance(c, null).getPropertyValue("SourceNamespaces"));
		// Supplying both SourceNamespaces and the singular SourceNamespace is refused as an
		// invalid parameter.
		assertEquals(WBEMException.CIM_ERR_INVALID_PARAMETER, code(() -> handle.createInstance(instance("CIM_IndicationFilter",
				string("Query", QUERY), string("QueryLanguage", "WQL"), namespaces("root/cimv2"),
				string("SourceNamespace", "root/other")))));
	}

	/** The match rule: same query and language ignoring case, same namespaces in any order, same flag and element name. */
	@Test
	void createReturnsAnExistingMatchInsteadOfACopy() throws Exception {
		CIMObjectPath a = handle.createInstance(instance("CIM_IndicationFilter", string("Query", QUERY),
				string("QueryLanguage", "WQL"), namespaces("root/a", "root/b"), string("ElementName", "e")));
		// Query and language differ only in case, the namespaces come in the other order, and
		// IndividualSubscriptionSupported is true, yet the path of a comes back. So a missing flag
		// matches true.
		assertEquals(a, handle.createInstance(instance("CIM_IndicationFilter", string("Query", QUERY.toLowerCase()),
				string("QueryLanguage", "wql"), namespaces("root/b", "root/a"), string("ElementName", "e"),
				new CIMProperty<Boolean>("IndividualSubscriptionSupported", CIMDataType.BOOLEAN_T, true, false))));
		// ElementName is compared with case, so "E" against "e" creates a new filter.
		assertNotEquals(a, handle.createInstance(instance("CIM_IndicationFilter", string("Query", QUERY),
				string("QueryLanguage", "WQL"), namespaces("root/a", "root/b"), string("ElementName", "E"))));
		// A namespace list that holds only part of a's list is not a match.
		assertNotEquals(a, handle.createInstance(instance("CIM_IndicationFilter", string("Query", QUERY),
				string("QueryLanguage", "WQL"), namespaces("root/a"), string("ElementName", "e"))));
		// An explicit false flag does not match a, whose flag was missing, which confirms that
		// missing counts as true.
		assertNotEquals(a, handle.createInstance(instance("CIM_IndicationFilter", string("Query", QUERY),
				string("QueryLanguage", "WQL"), namespaces("root/a", "root/b"), string("ElementName", "e"),
				new CIMProperty<Boolean>("IndividualSubscriptionSupported", CIMDataType.BOOLEAN_T, false, false))));
	}

	/** Creation is refused once the indication service says FilterCreationEnabled is false. */
	@Test
	void creationIsRefusedWhenTheServiceDisablesIt() throws Exception {
		CIMInstance service = list(handle.enumerateInstances(path("WS_IndicationService"), null)).get(0);
		// The change goes through the indication service provider and sets only
		// FilterCreationEnabled.
		handle.modifyInstance(service.deriveInstance(new CIMProperty<?>[] {
			new CIMProperty<Boolean>("FilterCreationEnabled", CIMDataType.BOOLEAN_T, false, false)}),
				new String[] {"FilterCreationEnabled"});
		// A fresh provider is initialized against the handle after the modify, before creation is
		// tried.
		new IndicationFilterProvider().initialize(handle);
		// A disabled service yields CIM_ERR_NOT_SUPPORTED, not an invalid-parameter error.
		assertEquals(WBEMException.CIM_ERR_NOT_SUPPORTED, code(() -> createFilter(handle, QUERY)));
	}

	/** Static filters are listed and read, never changed. */
	@Test
	void staticFiltersAreReadOnly() throws Exception {
		CIMInstance filter = list(handle.enumerateInstances(path("WS_StaticIndicationFilter"), null)).get(0);
		assertEquals("WS_StaticIndicationFilter", filter.getClassName());
		assertEquals(filter.getPropertyValue("Query"), handle.getInstance(filter.getObjectPath(), null).getPropertyValue("Query"));
		// Create, modify and delete on a static filter each fail with CIM_ERR_NOT_SUPPORTED.
		assertEquals(WBEMException.CIM_ERR_NOT_SUPPORTED, code(() -> handle.createInstance(filter)));
		assertEquals(WBEMException.CIM_ERR_NOT_SUPPORTED, code(() -> handle.modifyInstance(filter, null)));
		assertEquals(WBEMException.CIM_ERR_NOT_SUPPORTED, code(() -> handle.deleteInstance(filter.getObjectPath())));
	}
}
