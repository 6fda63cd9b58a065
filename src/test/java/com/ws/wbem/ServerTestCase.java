package com.ws.wbem;

import com.ws.wbem.jserver.WBEMServer;

import javax.wbem.provider.ProviderHandle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * A test that runs against a server started for each test on an empty indications backup.
 */
public abstract class ServerTestCase {
	protected WBEMServer server;
	protected ProviderHandle handle;

	@BeforeEach
	void startServer() throws Exception {
		// Each test gets a fresh server on an emptied indications backup.
		server = TestSupport.startServer();
		handle = server.getProviderHandle();
	}

	@AfterEach
	void stopServer() {
		// The server is stopped after every test so the next one starts its own.
		server.stop();
	}
}
