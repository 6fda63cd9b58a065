/*
 * Serves indication service instances by delegating to the inherited mInternalProvider and
 * replacing the SystemName key and property with the local host name on the way out. initialize
 * reads four settable flags from the first capabilities instance in the interop namespace.
 * modifyInstance checks those flags and rejects changes to guarded properties. Only after that
 * check does it write through the internal provider and ask every indication handler to re-read
 * the service values. initialize must therefore run before modifyInstance; until it does, every
 * flag is false and every guarded property is refused.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.IndicationHandler;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;
import com.ws.wbem.jserver.services.ObjectManagerAdapterService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Manages CIM_IndicationService instances
 **/
public class IndicationServiceProvider extends BaseInstanceProvider
{
	/**
	 * The two %s slots take the capability flag name first and the guarded property second,
	 * matching the order of each notSettable array built in modifyInstance.
	 */
	private static final String ERR_CANNOT_MODIFY_INSTANCE = "Cannot modify instance because the property \"%s\" in the IndicationService capabilities instance has a value of FALSE. This means the property \"%s\" cannot be modified.";
	
	/**
	 * Set only in initialize; each stays false if the capabilities instance or its property is
	 * missing, and a false flag makes modifyInstance refuse the matching property.
	 */
	private boolean mDeliveryRetryAttemptsIsSettable;
	private boolean mDeliveryRetryIntervalIsSettable;
	private boolean mSubscriptionRemovalActionIsSettable;
	private boolean mSubscriptionRemovalTimeIntervalIsSettable;

	
	public IndicationServiceProvider()
	{
		mDeliveryRetryAttemptsIsSettable = false;
		mDeliveryRetryIntervalIsSettable = false;
		mSubscriptionRemovalActionIsSettable = false;
		mSubscriptionRemovalTimeIntervalIsSettable = false;
	}

	/**
	 * Drains the internal provider's iterator completely, rewriting SystemName on each instance
	 * through verifyInstance, and calls done() after the last add so the returned iterator holds
	 * every result before it is handed back.
	 */
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op,
			String[] propertyList,
			String filter,
			String queryLanguage, boolean deep)
			throws WBEMException {
		
		CloseableAddableIterator<CIMInstance> retval = new CloseableAddableIterator<CIMInstance>();
		Iterator<CIMInstance> iter = mInternalProvider.enumerateInstances(op, propertyList, filter, queryLanguage, deep);
		while (iter.hasNext()) {
			CIMInstance ci = iter.next();
			ci = verifyInstance(ci);
			retval.add(ci);
		}
		retval.done();

		return retval;
	}

	public synchronized CIMInstance getInstance(CIMObjectPath op,
			String[] propertyList)
			throws WBEMException {
	
		// The lookup uses a path passed through cleanSystemName, while cleanInstance receives the
		// caller's original path together with the instance already rewritten to the host name.
		CIMObjectPath tmpOp = cleanSystemName(op);
		CIMInstance retval = mInternalProvider.getInstance(tmpOp, propertyList);
		retval = cleanInstance(op, verifyInstance(retval));
		
		return retval;
	}

	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {
		super.initialize(handle);
		// Set after super.initialize so this class name is the one in effect for the provider.
		mClassName = JServerSettings.replaceSchemaClassName("WS_IndicationService");
		
		try {
			String interopNamespace = JServerProperties.getInteropNamespace();
			CIMObjectPath op = new CIMObjectPath(null, null, null, interopNamespace, JServerSettings.replaceSchemaClassName("WS_IndicationServiceCapabilities"), null);

			// Only the first capabilities instance is read and any others are ignored; a null
			// instance or a null property value leaves the flag false.
			CloseableIterator<CIMInstance> i = handle.enumerateInstances(op, null);
			if (i.hasNext()) {
				CIMInstance inst = i.next();

				if (null != inst) {
					Boolean b = (Boolean) inst.getPropertyValue("DeliveryRetryAttemptsIsSettable");
					mDeliveryRetryAttemptsIsSettable = null == b ? false : b.booleanValue();
					b = (Boolean) inst.getPropertyValue("DeliveryRetryIntervalIsSettable");
					mDeliveryRetryIntervalIsSettable = null == b ? false : b.booleanValue();
					b = (Boolean) inst.getPropertyValue("SubscriptionRemovalActionIsSettable");
					mSubscriptionRemovalActionIsSettable = null == b ? false : b.booleanValue();
					b = (Boolean) inst.getPropertyValue("SubscriptionRemovalTimeIntervalIsSettable");
					mSubscriptionRemovalTimeIntervalIsSettable = null == b ? false : b.booleanValue();
				}
			}
			i.close();
			
		} catch (WBEMException e) {
			// On this failure all four flags keep their constructor value of false, so every
			// guarded property is refused by modifyInstance.
			mLogger.log(Level.SEVERE, "Could not load instance of Indication Service, will use a value of false for FilterCreationEnabled", e);
		}
	}

	public void modifyInstance(CIMInstance ci, String[] propertyList)
			throws WBEMException {

		// Determine if the node doesn't allow a value update for an attribute we are trying to update
		Set<String> requestedProps = new HashSet<String>();
		// A null propertyList counts as a request to change every property, so any false flag
		// blocks it. An empty array requests nothing, so no check fires. Names are matched
		// case-sensitively.
		if (null != propertyList) {
			for (String s : propertyList) {
				requestedProps.add(s);
			}
		}
		// Only the first blocked property in this fixed order is reported. Example: attempts
		// settable, interval not, removal action not, and propertyList
		// {"DeliveryRetryInterval","SubscriptionRemovalAction"} gives a message naming
		// DeliveryRetryIntervalIsSettable and DeliveryRetryInterval.
		String[] notSettable = null;
		if (!mDeliveryRetryAttemptsIsSettable && (null == propertyList || requestedProps.contains("DeliveryRetryAttempts"))) {
			notSettable = new String[] { "DeliveryRetryAttemptsIsSettable", "DeliveryRetryAttempts" };
		} else if (!mDeliveryRetryIntervalIsSettable && (null == propertyList || requestedProps.contains("DeliveryRetryInterval"))) {
			notSettable = new String[] { "DeliveryRetryIntervalIsSettable", "DeliveryRetryInterval" };
		} else if (!mSubscriptionRemovalActionIsSettable && (null == propertyList || requestedProps.contains("SubscriptionRemovalAction"))) {
			notSettable = new String[] { "SubscriptionRemovalActionIsSettable", "SubscriptionRemovalAction" };
		} else if (!mSubscriptionRemovalTimeIntervalIsSettable && (null == propertyList || requestedProps.contains("SubscriptionRemovalTimeInterval"))) {
			notSettable = new String[] { "SubscriptionRemovalTimeIntervalIsSettable", "SubscriptionRemovalTimeInterval" };
		}
		if (null != notSettable) {
			String errorMsg = String.format(ERR_CANNOT_MODIFY_INSTANCE, (Object[]) notSettable);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, errorMsg);
		}
		
		// The settable check above runs before anything is written, so a refused request leaves
		// the stored instance unchanged.
		CIMInstance cleanedCi = cleanSystemName(ci);
		mInternalProvider.modifyInstance(cleanedCi, propertyList);
		IndicationHandler[] handlers = ObjectManagerAdapterService.getIHAHandles();

		// Get the indications framework to re-read these values.
		for (IndicationHandler handler: handlers) {
			// Each handler receives the caller's instance, not the SystemName-cleaned copy that
			// was stored.
			handler.refreshIndicationServiceValues(ci);
		}
	}
	
	/**
	 * First rebuilds the object path so its SystemName key holds the host name, then derives an
	 * instance supplying a SystemName property with that same value.
	 */
	public CIMInstance verifyInstance(CIMInstance ci) {
		CIMObjectPath op = ci.getObjectPath();
		op = verifyObjectPath(op);
		ci = ci.deriveInstance(op);

		CIMProperty prop = new CIMProperty("SystemName", CIMDataType.STRING_T, getHostName(), true);
		
		ci = ci.deriveInstance(new CIMProperty[] { prop });
		
		return ci;
	}
	
	/**
	 * Copies scheme, host, port, namespace, class name and key order, replacing any key whose name
	 * matches SystemName ignoring case with one named exactly "SystemName" holding getHostName();
	 * a path without such a key gets none added.
	 */
	public CIMObjectPath verifyObjectPath(CIMObjectPath op) {
		ArrayList<CIMProperty> properties = new ArrayList<CIMProperty>();
		for (CIMProperty cp : op.getKeys()) {
			if (cp.getName().equalsIgnoreCase("SystemName")) {
				cp = new CIMProperty("SystemName", CIMDataType.STRING_T, getHostName(), true);
			}
			properties.add(cp);
		}
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), 
				op.getObjectName(), properties.toArray(new CIMProperty[] {}));
	}
}
