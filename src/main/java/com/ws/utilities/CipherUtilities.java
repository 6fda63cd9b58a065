/*
 * Reports the cipher suites of the runtime's default TLS context, both the supported ones and the
 * ones enabled by default, and checks a list of suite names against the supported ones. Each call
 * fetches the default context anew through getContext, which turns a missing TLS implementation
 * into a CIM_ERR_FAILED WBEMException.
 */
package com.ws.utilities;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.wbem.WBEMException;

/**
 * The TLS cipher suites of this Java runtime.
 */
public final class CipherUtilities {

	private CipherUtilities() {
	}

	private static SSLContext getContext() throws WBEMException {
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "No TLS context");
			// Keeps the NoSuchAlgorithmException as the cause, so the reason the context is
			// missing stays visible to whoever catches this.
			we.initCause(e);
			throw we;
		}
	}

	public static String[] getSupportedJavaCiphers() throws WBEMException {
		return getContext().getSupportedSSLParameters().getCipherSuites();
	}

	public static String[] getDefaultJavaCiphers() throws WBEMException {
		return getContext().getDefaultSSLParameters().getCipherSuites();
	}

	/**
	 * Returns null when every given suite is supported (or none is given), else the unsupported
	 * names separated by ", ".
	 */
	public static String validateCiphers(String[] ciphers) {
		// A null array counts as none given, so nothing is reported.
		if (null == ciphers) {
			return null;
		}
		List<String> bad = new ArrayList<String>();
		try {
			List<String> supported = Arrays.asList(getSupportedJavaCiphers());
			for (String cipher : ciphers) {
				if (!supported.contains(cipher)) {
					bad.add(cipher);
				}
			}
		} catch (WBEMException e) {
			// When the supported list cannot be had, every given name is reported as unsupported.
			bad.addAll(Arrays.asList(ciphers));
		}
		// For example, {"A", "B"} with only A supported gives "B"; an empty array gives null.
		return bad.isEmpty() ? null : String.join(", ", bad);
	}
}
