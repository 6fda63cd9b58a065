/*
 * Loads jserver.properties once, when the class is first used, and answers each setting through
 * get. A system property of that name wins over the file's value, and a name found in neither
 * gives null. JServerTraceProperties reuses load and get for its own file.
 */
package com.ws.wbem.jserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server settings of jserver.properties on the class path. A system property of the same
 * name overrides a setting.
 */
public final class JServerProperties {

	private static final Properties mProperties = load("jserver.properties");

	private JServerProperties() {
	}

	static Properties load(String resource) {
		Properties p = new Properties();
		try (InputStream in = JServerProperties.class.getClassLoader().getResourceAsStream(resource)) {
			// A missing resource leaves the Properties empty, so every getter then depends on
			// system properties alone.
			if (null != in) {
				p.load(in);
			}
		} catch (IOException e) {
			// Thrown from the static initializer, this makes the class unusable.
			throw new IllegalStateException("Cannot read " + resource, e);
		}
		return p;
	}

	static String get(Properties p, String name) {
		return System.getProperty(name, p.getProperty(name));
	}

	public static String getInteropNamespace() {
		return get(mProperties, "interopNamespace");
	}

	public static String getSchemaName() {
		return get(mProperties, "schemaName");
	}

	public static String getIndicationBackupDir() {
		return get(mProperties, "indicationBackupDir");
	}

	public static String getBasedir() {
		return get(mProperties, "basedir");
	}
}
