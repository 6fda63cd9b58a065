package com.ws.wbem.jserver;

import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The event service the server starts: it routes indications to subscriptions.
 */
public interface JServerEventService {

	void initialize(WBEMServer server, ProviderHandle handle, Logger log);

	void deliverEvent(CIMInstance indication, CIMInstance[] subscriptions);

	void close();

	/**
	 * The only operation here declared to fail with a WBEMException.
	 */
	void reset() throws WBEMException;
}
