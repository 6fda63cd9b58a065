package com.ws.wbem.jserver;

/**
 * Server-wide naming settings.
 */
public final class JServerSettings {

	private JServerSettings() {
	}

	/**
	 * Puts the schema name in place of the prefix before the first underscore, so with the schema
	 * name WS, CIM_ListenerDestination becomes WS_ListenerDestination. A name without an underscore
	 * is returned as given.
	 */
	public static String replaceSchemaClassName(String className) {
		int i = className.indexOf('_');
		// i points at the underscore, which is kept: CIM_X gives i = 3 and the suffix _X. With no
		// schemaName set, the prefix is the text null.
		return i < 0 ? className : JServerProperties.getSchemaName() + className.substring(i);
	}
}
