package com.ws.wbem.client.adapter.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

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
	/**
	 * Built on first use and then kept. The settings are final, so it never goes stale.
	 */
	private SSLSocketFactory mSocketFactory;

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

	/**
	 * Sets up an https connection with these settings: when client authentication is required, the
	 * key store (PKCS12) gives the client keys; the trust store (same password; none means the JVM's default trust) the trusted
	 * certificates, the enabled cipher suites (none means the defaults) are set on each socket, and
	 * any host name is accepted when host names are not checked.
	 */
	public void configure(HttpsURLConnection connection) throws IOException, GeneralSecurityException {
		// Every connection configured by this object shares one socket factory.
		connection.setSSLSocketFactory(getSocketFactory());
		if (!mCheckHostname) {
			// Set only when checking is off; otherwise the connection keeps its default verifier.
			connection.setHostnameVerifier((host, session) -> true);
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one factory.
	 */
	private synchronized SSLSocketFactory getSocketFactory() throws IOException, GeneralSecurityException {
		if (null == mSocketFactory) {
			// One password opens both the key store and the trust store.
			char[] password = null == mKeyStorePassword ? null : mKeyStorePassword.toCharArray();
			KeyManager[] keyManagers = null;
			// Client keys are loaded only with client authentication and a named key store.
			// Otherwise null key managers go to SSLContext.init.
			if (mClientAuth && null != mKeyStoreFile) {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(loadKeyStore(mKeyStoreFile, password), password);
				keyManagers = kmf.getKeyManagers();
			}
			TrustManager[] trustManagers = null;
			if (null != mTrustStoreFile) {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(loadKeyStore(mTrustStoreFile, password));
				trustManagers = tmf.getTrustManagers();
			}
			// The null SecureRandom passed to init takes the default source.
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers, trustManagers, null);
			mSocketFactory = context.getSocketFactory();
			// An empty array counts as none and leaves the default suites.
			if (null != mCiphers && 0 != mCiphers.length) {
				mSocketFactory = new CipherSocketFactory(mSocketFactory, mCiphers);
			}
		}
		return mSocketFactory;
	}

	private static KeyStore loadKeyStore(String file, char[] password) throws IOException, GeneralSecurityException {
		// Both stores must be PKCS12 files.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The file is closed even when loading fails, for example on a wrong password.
		try (InputStream in = new FileInputStream(file)) {
			keyStore.load(in, password);
		}
		return keyStore;
	}

	/**
	 * Enables only the given cipher suites on every socket it creates.
	 */
	private static class CipherSocketFactory extends SSLSocketFactory {
		private final SSLSocketFactory mFactory;
		private final String[] mCipherSuites;

		CipherSocketFactory(SSLSocketFactory factory, String[] cipherSuites) {
			mFactory = factory;
			// A copy, so later changes to the caller's array do not reach the sockets.
			mCipherSuites = cipherSuites.clone();
		}

		private Socket enable(Socket socket) {
			// A suite this runtime does not support makes setEnabledCipherSuites throw
			// IllegalArgumentException, so socket creation fails; validateCiphers can check names
			// first. Sockets that are not SSL pass through unchanged.
			if (socket instanceof SSLSocket) {
				((SSLSocket) socket).setEnabledCipherSuites(mCipherSuites);
			}
			return socket;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			// Reports the configured suites as the defaults, while the supported list stays that
			// of the wrapped factory.
			return mCipherSuites.clone();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return mFactory.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket() throws IOException {
			// The suites are set before connect, so the handshake offers only them.
			return enable(mFactory.createSocket());
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return enable(mFactory.createSocket(socket, host, port, autoClose));
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return enable(mFactory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return enable(mFactory.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return enable(mFactory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
			return enable(mFactory.createSocket(host, port, localHost, localPort));
		}
	}
}
