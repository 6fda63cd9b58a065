package com.ws.wbem.client.adapter.common;

/**
 * The TLS settings a handler adapter uses for https destinations: client authentication, host
 * name checking, key store, trust store and the enabled cipher suites.
 */
public class TLSInfo {

	private final boolean mClientAuth;
	private final boolean mCheckHostname;
	private final String mKeyStoreFile;
	private final String mKeyStorePassword;
	private final String mTrustStoreFile;
	private final String[] mCiphers;

	public TLSInfo(boolean clientAuth, boolean checkHostname, String keyStoreFile, String keyStorePassword,
			String trustStoreFile, String[] ciphers) {
		mClientAuth = clientAuth;
		mCheckHostname = checkHostname;
		mKeyStoreFile = keyStoreFile;
		mKeyStorePassword = keyStorePassword;
		mTrustStoreFile = trustStoreFile;
		mCiphers = ciphers;
	}

	/**
	 * No password scheme is decoded here and no key is held: a stored password is used as stored.
	 */
	public static String decryptPassword(String password) {
		return password;
	}
}
