package com.ws.wbem.server.adapters.ih.common;

/**
 * Reads the settings a started handler adapter holds, for tests in other packages.
 */
public final class IndicationHandlerSettings {
	/**
	 * Lives in the handler's package to read its package-private fields.
	 */
	private IndicationHandlerSettings() {
	}

	public static int retries(Object handler) {
		return ((IndicationHandler) handler).mRetries;
	}

	public static Object tlsInfo(Object handler) {
		return ((IndicationHandler) handler).mTLSInfo;
	}
}
