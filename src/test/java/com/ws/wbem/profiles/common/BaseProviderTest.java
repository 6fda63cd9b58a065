/*
 * Exercises BaseProvider through a stub implementation, calling it the way the CIMOM would.
 * Enumeration runs enumerate on a worker thread and feeds the instances back through a closeable
 * iterator. Filter activation goes through per-query reference counting, so the implementation
 * sees only the first activation and the last deactivation of a query. IndicationManager's
 * counting and its query check are also tested directly.
 */
package com.ws.wbem.profiles.common;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.TestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.Test;

/**
 * The provider framework, driven as the CIMOM drives a provider.
 */
class BaseProviderTest {

	/**
	 * Empty subclass that serves as both type arguments of the implementation.
	 */
	static class Item extends BaseCommon {
	}

	/**
	 * Stub implementation that records filter calls and the name of the thread that ran enumerate,
	 * so the tests can see what BaseProvider forwarded and from which thread.
	 */
	static class Impl extends BaseProviderImpl<Item, Item> {
		final List<String> mCalls = new ArrayList<String>();
		/**
		 * Volatile because enumerate writes this on the enumeration thread and the test thread
		 * reads it.
		 */
		volatile String mEnumThread;

		@Override
		public void enumerate(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath op,
				String[] propertyList, String queryLang, String query,
				boolean deepInheritance, boolean objectPathsOnly, Item t, Item v) {
			mEnumThread = Thread.currentThread().getName();
			// The class name EX_Broken makes enumerate throw, which lets the second test check how
			// the iterator reports a failed enumeration.
			if ("EX_Broken".equals(op.getObjectName())) {
				throw new IllegalStateException("broken");
			}
			for (String name : new String[] { "a", "b" }) {
				iter.add(new CIMInstance(op, new CIMProperty<?>[] {
						new CIMProperty<String>("Name", CIMDataType.STRING_T, name, true) }));
			}
			// done ends the iterator, so the consumer's hasNext turns false after "a" and "b".
			iter.done();
		}

		@Override
		public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
		throws WBEMException {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
		}

		@Override
		public void processIndicationFilter(String query, boolean activate) {
			// Each forwarded call is recorded as "query=flag", for example "SELECT * FROM
			// CIM_InstModification=true".
			mCalls.add(query + "=" + activate);
		}
	}

	static class Provider extends BaseProvider {
		final Impl mImpl = new Impl();

		/**
		 * setImplementation connects the Impl to BaseProvider, which forwards CIMOM calls such as
		 * enumerateInstances and the filter callbacks to it.
		 */
		Provider() {
			setImplementation(mImpl);
		}
	}

	/**
	 * The CIM_IndicationFilter instance built here carries only Query, and that string is the key
	 * that activateFilter and deActivateFilter count on.
	 */
	static CIMInstance filter(String query) {
		return new CIMInstance(new CIMObjectPath("CIM_IndicationFilter", "interop"),
				new CIMProperty<?>[] {
					new CIMProperty<String>("Query", CIMDataType.STRING_T, query, false) });
	}

	@Test
	void threadedEnumerationAndFilterReferenceCounting() throws Exception {
		Provider provider = new Provider();
		provider.initialize(null);

		CloseableIterator<CIMInstance> iter = provider.enumerateInstances(
				new CIMObjectPath("EX_Item", "root/ex"), null, null, null, false);
		List<Object> names = new ArrayList<Object>();
		while (iter.hasNext()) {
			names.add(iter.next().getPropertyValue("Name"));
		}
		assertEquals(List.of("a", "b"), names);
		// The thread name shows enumerate ran on a worker thread with the enumeration prefix, not
		// on the test thread.
		assertTrue(provider.mImpl.mEnumThread.startsWith("enumerateThread - "));

		String q = "SELECT * FROM CIM_InstModification";
		provider.activateFilter(filter(q), null, null);
		// The second activation only raises the count to 2, so mCalls still holds the single
		// "=true" entry.
		provider.activateFilter(filter(q), null, null);
		assertEquals(List.of(q + "=true"), provider.mImpl.mCalls);
		// Going from 2 to 1 is not forwarded. Only the drop from 1 to 0 adds the "=false" entry
		// below.
		provider.deActivateFilter(filter(q), null, null);
		assertEquals(1, provider.mImpl.mCalls.size());
		provider.deActivateFilter(filter(q), null, null);
		assertEquals(List.of(q + "=true", q + "=false"), provider.mImpl.mCalls);

		// Forgotten at 0, so the next activation is a first one again.
		provider.activateFilter(filter(q), null, null);
		assertEquals(q + "=true", provider.mImpl.mCalls.get(2));
	}

	/** Closing one provider leaves the shared pool to the others; an enumeration that fails ends its iterator. */
	@Test
	void closeAndFailedEnumeration() throws Exception {
		Provider closed = new Provider();
		Provider open = new Provider();
		// After the first provider is closed, the second one must still enumerate both items, so
		// close cannot shut down the pool the two share.
		closed.close();
		assertEquals(2, TestSupport.list(open.enumerateInstances(new CIMObjectPath("EX_Item", "root/ex"), null, null, null, false)).size());

		CloseableIterator<CIMInstance> broken = open.enumerateInstances(
				new CIMObjectPath("EX_Broken", "root/ex"), null, null, null, false);
		// The timeout fails the test instead of hanging it if a throw in enumerate left hasNext
		// blocked.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertFalse(broken.hasNext()));
		// The IllegalStateException from enumerate comes back through the iterator as
		// CIM_ERR_FAILED.
		assertEquals(WBEMException.CIM_ERR_FAILED, broken.getWBEMException().getID());
	}

	@Test
	void indicationManagerRules() {
		IndicationManager manager = new IndicationManager(null);
		// Deactivating a query that was never activated returns 0 and does not go negative.
		assertEquals(0, manager.deactivate("q"));
		assertEquals(1, manager.activate("q"));
		// Counts are kept per query, so "r" starts at 1 without touching "q".
		assertEquals(1, manager.activate("r"));
		assertEquals(2, manager.activate("q"));
		assertEquals(1, manager.deactivate("q"));
		assertEquals(0, manager.deactivate("q"));
		assertEquals(0, manager.deactivate("q"));
		// Once "q" has reached 0, activating it again counts as a first activation.
		assertEquals(1, manager.activate("q"));

		assertDoesNotThrow(() -> manager.authorize("q"));
		// authorize rejects both a null query and an empty one with CIM_ERR_INVALID_PARAMETER.
		for (String query : new String[] { null, "" }) {
			WBEMException e = assertThrows(WBEMException.class, () -> manager.authorize(query));
			assertEquals(WBEMException.CIM_ERR_INVALID_PARAMETER, e.getID());
		}
	}
}
