/*
 * Checks, through the server handle, that the indication profile classes serve their instances.
 * The e-mail handler adapter must keep its SMTP password masked across a modify and must reach its
 * setting data through an association. Three registered profiles are fetched by InstanceID. Each
 * of six profile associations must link exactly one pair of profiles in both directions. The
 * handle comes from ServerTestCase, and paths, properties and list conversion come from
 * TestSupport.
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

import org.junit.jupiter.api.Test;

class ProfilesTest extends ServerTestCase {

	/**
	 * Builds a path keyed only on InstanceID and fetches that one profile; a missing instance
	 * surfaces as the handle's exception and fails the test.
	 */
	private CIMInstance profile(String className, String instanceID) throws Exception {
		return handle.getInstance(path(className, new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instanceID, true)), null);
	}

	/** The SMTP password is masked, a modify passes through, the setting data is associated. */
	@Test
	void emailAdapterSettings() throws Exception {
		CIMInstance adapter = list(handle.enumerateInstances(path("WS_EMailIndicationHandlerAdapter"), null)).get(0);
		// Reading the password yields the mask, never the stored value.
		assertEquals("*****", adapter.getPropertyValue("smtpPassword"));
		handle.modifyInstance(adapter.deriveInstance(new CIMProperty<?>[] {string("smtpHost", "mail.example")}),
				new String[] {"smtpHost"});
		CIMInstance changed = handle.getInstance(adapter.getObjectPath(), null);
		assertEquals("mail.example", changed.getPropertyValue("smtpHost"));
		assertEquals("*****", changed.getPropertyValue("smtpPassword"));
		// Role ManagedElement is the adapter's end and result role SettingData is the other end,
		// so the traversal returns the setting data rather than the adapter.
		List<CIMInstance> data = list(handle.associatorInstances(adapter.getObjectPath(),
				"WS_EMailIndicationHandlerSettingDataSetting", null, "ManagedElement", "SettingData", null));
		assertEquals("WS_EMailIndicationHandlerSettingData", data.get(0).getClassName());
	}

	/** The three registered profiles. */
	@Test
	void registeredProfiles() throws Exception {
		assertEquals("1.2.0", profile("WS_DMTFIndicationsRegisteredProfile", "WS:DMTF:Indications:1.2.0").getPropertyValue("RegisteredVersion"));
		assertEquals("Indication", profile("WS_SMIIndicationProfile", "WS:SNIA:Indication:1.5.0").getPropertyValue("RegisteredName"));
		assertEquals("1.6.0", profile("WS_SMIIndicationsProfile", "WS:SNIA:Indications:1.6.0").getPropertyValue("RegisteredVersion"));
		// Enumeration must find a single instance of this class, not one per profile version.
		assertEquals(1, list(handle.enumerateInstances(path("WS_SMIIndicationsProfile"), null)).size());
	}

	/** Each profile association links its two profiles, both ways. */
	@Test
	void profileAssociations() throws Exception {
		// Each row holds the association class, the class of the profile looked up, that profile's
		// InstanceID, and the class expected at the other end.
		String[][] associations = {
			{"WS_IndicationsReferencesWBEMServer", "WS_DMTFIndicationsRegisteredProfile", "WS:DMTF:Indications:1.2.0", "WS_WBEMServerRegisteredProfile"},
			{"WS_SMIIndicationsProfileConformsToSMIS161", "WS_SMIIndicationsProfile", "WS:SNIA:Indications:1.6.0", "WS_SMI161Profile"},
			{"WS_SMIIndicationsProfileConformsToSMIS17", "WS_SMIIndicationsProfile", "WS:SNIA:Indications:1.6.0", "WS_SMI17Profile"},
			{"WS_SMIIndicationsProfileReferencesSMIS16Server", "WS_SMIIndicationsProfile", "WS:SNIA:Indications:1.6.0", "WS_SMIServer16Profile"},
			{"WS_SMIIndicationsProfileReferencesSMIS161Server", "WS_SMIIndicationsProfile", "WS:SNIA:Indications:1.6.0", "WS_SMIServer161Profile"},
			{"WS_SMIIndicationsProfileReferencesSMIS17Server", "WS_SMIIndicationsProfile", "WS:SNIA:Indications:1.6.0", "WS_SMIServer17Profile"}};
		for (String[] a : associations) {
			CIMObjectPath target = profile(a[1], a[2]).getObjectPath();
			// With no result class or roles given, every instance joined through this association
			// is returned, so exactly one means one partner.
			List<CIMInstance> sources = list(handle.associatorInstances(target, a[0], null, null, null, null));
			assertEquals(1, sources.size(), a[0]);
			assertEquals(a[3], sources.get(0).getClassName());
			// Walking back from the partner must reach the class in column 1, which proves the
			// link works in both directions.
			assertEquals(a[1], list(handle.associatorInstances(sources.get(0).getObjectPath(), a[0], null, null, null, null)).get(0).getClassName());
			// The reference count and the count of association instances on the next line must
			// both be one, so no duplicate links exist.
			assertEquals(1, list(handle.referenceInstances(target, a[0], null, null)).size());
			assertEquals(1, list(handle.enumerateInstances(path(a[0]), null)).size());
		}
	}
}
