package com.ws.wbem.jserver.profiles.common;

import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The base of the server's own providers: the CIMOM's handle, the logger and the instance and
 * path helpers they share.
 */
public abstract class WSBaseProvider {

	/**
	 * Static, so the handle given to any provider's initialize serves all of them.
	 */
	protected static ProviderHandle mHandle;

	protected static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	public void initialize(ProviderHandle handle) throws WBEMException {
		// The field is static, so each initialize replaces the handle every provider uses. The
		// last call wins.
		mHandle = handle;
	}

	public void close() throws WBEMException {
	}

	/**
	 * A copy of the instance with the given properties replacing those of the same name.
	 */
	public CIMInstance deriveInstance(CIMInstance instance, CIMProperty<?>[] properties) {
		// Properties not named in the array are kept from the instance.
		return instance.deriveInstance(properties);
	}

	public CIMInstance cleanInstance(CIMObjectPath request, CIMInstance instance) {
		return CommonProviderUtils.cleanInstance(request, instance);
	}

	public CIMObjectPath cleanPath(CIMObjectPath path) {
		return CommonProviderUtils.cleanPath(path);
	}

	public String getHostName() {
		return CommonProviderUtils.getHostName();
	}
}
