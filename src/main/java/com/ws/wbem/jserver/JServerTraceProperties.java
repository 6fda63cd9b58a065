package com.ws.wbem.jserver;

import java.util.Properties;

/**
 * The trace settings of jservertrace.properties on the class path: where the server's XML log
 * files are and how they are named.
 */
public final class JServerTraceProperties {

	/**
	 * Read with the same loader, so system properties named logFileDirectory or logFileName
	 * override this file too.
	 */
	private static final Properties mProperties = JServerProperties.load("jservertrace.properties");

	private JServerTraceProperties() {
	}

	public static String getLogFileDirectory() {
		return JServerProperties.get(mProperties, "logFileDirectory");
	}

	public static String getLogFileName() {
		return JServerProperties.get(mProperties, "logFileName");
	}
}
