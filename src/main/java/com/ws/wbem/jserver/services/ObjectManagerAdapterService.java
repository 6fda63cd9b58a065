package com.ws.wbem.jserver.services;

import com.ws.wbem.jserver.IndicationHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Knows the started indication handler adapters by the listener Protocol they serve (2 for
 * CIM-XML, 4 for WS-Management).
 */
public final class ObjectManagerAdapterService {

	/**
	 * Entries are kept in ascending protocol order, and getIHAHandles returns them in that order.
	 * The map rejects null keys and values.
	 */
	private static final Map<Integer, IndicationHandler> mHandlers = new ConcurrentSkipListMap<Integer, IndicationHandler>();

	private ObjectManagerAdapterService() {
	}

	/**
	 * Called by the server once it has started the adapter for that protocol.
	 */
	public static void register(int protocol, IndicationHandler handler) {
		// Registering a protocol a second time replaces the earlier handler.
		mHandlers.put(protocol, handler);
	}

	/**
	 * The adapter for the protocol, or null when none is started.
	 */
	public static IndicationHandler getIHAHandle(int protocol) {
		return mHandlers.get(protocol);
	}

	public static IndicationHandler[] getIHAHandles() {
		return mHandlers.values().toArray(new IndicationHandler[0]);
	}
}
