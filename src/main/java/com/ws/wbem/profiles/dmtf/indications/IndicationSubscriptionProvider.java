/*
 * Handles subscriptions, which are associations from a filter to a listener destination. It keeps
 * them in the repository and keeps the event service's filter activations in step with them.
 * Stored references carry the interop namespace and "unknown" as SystemName: toInterop turns a
 * client path into that form, and getStored reads it back with this host's name filled in. Create,
 * delete and modify each compare SubscriptionState before and after the change, activate or
 * deactivate the filter in the EventService to match, and then write the indications backup store.
 * The event service is fetched afresh at the start of each change, before any filter is touched.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.utilities.WSIStandardMessages;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;
import com.ws.wbem.server.services.indication.EventService;
import com.ws.wbem.server.services.indication.FilterActivation;

import java.util.ArrayList;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullAssociatorProvider;

/**
 * Instance and association provider for indication subscriptions, the associations from a filter
 * (Filter) to a listener destination (Handler). Subscriptions are stored in the interop
 * namespace; an enabled one has its filter active in the event service. Each change is written to
 * the indications backup store.
 */
public class IndicationSubscriptionProvider extends BaseInstanceProvider
		implements PullAssociatorProvider {

	private static final String CPN_FILTER = "Filter";
	private static final String CPN_HANDLER = "Handler";

	/**
	 * Refreshed at the start of createInstance, deleteInstance and modifyInstance, because
	 * activateFilter and deactivateFilter read it and are only reached from those calls.
	 */
	protected EventService mEventService;

	@Override
	public void initialize(ProviderHandle ph) throws WBEMException {
		super.initialize( ph );
		mClassName = JServerSettings.replaceSchemaClassName("CIM_IndicationSubscription");
	}

	private static boolean isDisabled(CIMInstance subscription) {
		return EventService.SUBSCRIPTION_STATE_DISABLED.equals(subscription.getPropertyValue(EventService.CPN_SUBSCRIPTIONSTATE));
	}

	/**
	 * The instance a reference property of the subscription points at; a missing or unreadable
	 * reference fails the request and names the property or the path.
	 */
	private CIMInstance getReferenced(CIMInstance ci, String name) throws WBEMException {
		// The first try covers a missing property or a value that is not a path; the second covers
		// a path whose instance cannot be read. Each case gets its own message.
		CIMObjectPath ref;
		try {
			ref = setInteropNamespace((CIMObjectPath) ci.getProperty(name).getValue());
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
					WSIStandardMessages.getMessage("ERROR_PROVIDER_GENERIC_VALUE", new Object[] {name}));
		}
		try {
			return mHandle.getInstance(ref, null);
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
					WSIStandardMessages.getMessage("ERROR_PROVIDER_GENERIC_VALUE_REF", new Object[] {ref}));
		}
	}

	/**
	 * The namespaces the filter watches: SourceNamespaces, else SourceNamespace, else interop.
	 */
	private static String[] getSourceNamespaces(CIMInstance filter) {
		// For example, an empty SourceNamespaces with a SourceNamespace of "root/a" gives {
		// "root/a" }. When neither property is set, the interop namespace is used.
		String[] namespaces = (String[]) filter.getPropertyValue("SourceNamespaces");
		if (null == namespaces || 0 == namespaces.length) {
			String namespace = (String) filter.getPropertyValue("SourceNamespace");
			namespaces = new String[] {null == namespace ? JServerProperties.getInteropNamespace() : namespace};
		}
		return namespaces;
	}

	private CIMObjectPath toInterop(CIMObjectPath path) {
		// Puts "unknown" back into the reference keys and then moves the path and its references
		// to interop, which is the form the repository stores.
		return setAssociationNamespace(cleanAssociationSystemName(path), JServerProperties.getInteropNamespace());
	}

	private CIMInstance getStored(CIMObjectPath path) throws WBEMException {
		return fixAssociationSystemName(mInternalProvider.getInstance(toInterop(path), null));
	}

	/**
	 * Checks that both referenced instances exist, stores the subscription with references to
	 * them, and activates its filter unless SubscriptionState is 4 (disabled).
	 */
	public CIMObjectPath createInstance(CIMInstance ci) throws WBEMException {
		mEventService = EventService.getEventService();
		CIMInstance filter = getReferenced(ci, CPN_FILTER);
		CIMInstance handler = getReferenced(ci, CPN_HANDLER);

		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		// Filter and Handler are dropped from the client's properties so that the keys built
		// below, from the instances actually read, replace them.
		for (CIMProperty<?> p : ci.getProperties()) {
			if (!CPN_FILTER.equalsIgnoreCase(p.getName()) && !CPN_HANDLER.equalsIgnoreCase(p.getName())) {
				props.add(p);
			}
		}
		// Each reference is stripped of scheme, host and port, moved to interop, and has its
		// SystemName set to "unknown", so it matches the stored form that toInterop produces for
		// later lookups.
		CIMProperty<?>[] keys = new CIMProperty<?>[] {
			new CIMProperty<CIMObjectPath>(CPN_FILTER, new CIMDataType(filter.getClassName()),
					cleanSystemName(setInteropNamespace(cleanPath(filter.getObjectPath()))), true),
			new CIMProperty<CIMObjectPath>(CPN_HANDLER, new CIMDataType(handler.getClassName()),
					cleanSystemName(setInteropNamespace(cleanPath(handler.getObjectPath()))), true)
		};
		props.add(keys[0]);
		props.add(keys[1]);
		CIMObjectPath op = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), mClassName, keys);
		op = mInternalProvider.createInstance(new CIMInstance(op, props.toArray(new CIMProperty<?>[props.size()])));
		// The instance is read back so that SubscriptionState and the references come from what
		// the repository kept, not from the request.
		CIMInstance stored = getStored(op);
		if (!isDisabled(stored)) {
			try {
				activateFilter(handler, filter, stored, getSourceNamespaces(filter));
			} catch (WBEMException e) {
				// If activation fails, the stored subscription is removed again, so no enabled
				// subscription is left without an active filter before the error reaches the
				// client.
				mInternalProvider.deleteInstance(op);
				throw e;
			}
		}
		IndicationsBackupStore.storeData(mHandle);

		// The returned path is given this host's name and is moved back to the client's namespace
		// when the request did not use interop.
		CIMObjectPath retPath = fixAssociationSystemName(op);
		String ns = ci.getObjectPath().getNamespace();
		if (null != ns && !JServerProperties.getInteropNamespace().equalsIgnoreCase(ns)) {
			retPath = setAssociationNamespace(retPath, ns);
		}
		return retPath;
	}

	/**
	 * Deletes the subscription and, if it was enabled, deactivates its filter.
	 */
	public void deleteInstance(CIMObjectPath path) throws WBEMException {
		mEventService = EventService.getEventService();
		// The subscription is read before it is deleted, because its state and references are
		// still needed to deactivate it afterwards.
		CIMInstance stored = getStored(path);
		mInternalProvider.deleteInstance(toInterop(path));
		if (!isDisabled(stored)) {
			deactivate(stored);
		}
		IndicationsBackupStore.storeData(mHandle);
	}

	private void deactivate(CIMInstance subscription) throws WBEMException {
		// The stored references already carry the interop namespace and, through getStored, this
		// host's name, so the CIMOM can fetch them directly.
		CIMInstance handler = mHandle.getInstance((CIMObjectPath) subscription.getPropertyValue(CPN_HANDLER), null);
		CIMInstance filter = mHandle.getInstance((CIMObjectPath) subscription.getPropertyValue(CPN_FILTER), null);
		UnsignedInteger16 persistence = (UnsignedInteger16) handler.getPropertyValue("PersistenceType");
		// A PersistenceType of 3 makes the handler count as not persistent, so deactivateFilter
		// deletes it. A missing value counts as persistent.
		deactivateFilter(handler, filter, subscription, null == persistence || 3 != persistence.intValue());
	}

	/**
	 * Stores the change and follows SubscriptionState: a subscription that becomes disabled is
	 * deactivated, one that stops being disabled is activated.
	 */
	public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException {
		mEventService = EventService.getEventService();
		CIMInstance before = getStored(ci.getObjectPath());
		mInternalProvider.modifyInstance(new CIMInstance(toInterop(ci.getObjectPath()), ci.getProperties()), propertyList);
		CIMInstance after = getStored(ci.getObjectPath());
		// Only a change of state acts. For example, going from 2 to 4 deactivates the filter,
		// going from 4 to 2 activates it, and going from 2 to 2 touches only the store.
		if (!isDisabled(before) && isDisabled(after)) {
			deactivate(after);
		} else if (isDisabled(before) && !isDisabled(after)) {
			CIMInstance filter = mHandle.getInstance((CIMObjectPath) after.getPropertyValue(CPN_FILTER), null);
			activateFilter(mHandle.getInstance((CIMObjectPath) after.getPropertyValue(CPN_HANDLER), null), filter, after,
					getSourceNamespaces(filter));
		}
		IndicationsBackupStore.storeData(mHandle);
	}

	/**
	 * Starts the filter in the event service for this subscription, or adds the subscription to
	 * the filter's activation when the filter (by Name) is already active.
	 */
	protected void activateFilter(CIMInstance handler, CIMInstance filter, CIMInstance subscription, String[] namespaces)
			throws WBEMException {
		Object name = filter.getPropertyValue("Name");
		// The lock makes finding and adding an activation one step, so two subscriptions to the
		// same new filter cannot both create one. Activations are keyed by the filter's Name, not
		// its path.
		synchronized (mEventService.filterActivations) {
			FilterActivation fa = mEventService.filterActivations.get(name);
			if (null == fa) {
				fa = new FilterActivation(new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(),
						filter.getClassName(), filter.getKeys()), filter, mEventService, namespaces);
				// A new activation is started and given its first subscription before it is
				// published in the map.
				fa.run();
				fa.activate(handler, subscription);
				mEventService.filterActivations.put((String) name, fa);
			} else {
				fa.activateSubscription(handler, subscription);
			}
		}
	}

	/**
	 * Takes the subscription off its filter's activation. A transient handler (not persistent)
	 * goes with its subscription.
	 */
	protected void deactivateFilter(CIMInstance handler, CIMInstance filter, CIMInstance subscription,
			boolean isPersistentHandler) throws WBEMException {
		// When the filter has no activation, nothing is taken off, but a non-persistent handler is
		// still deleted.
		FilterActivation fa = mEventService.filterActivations.get(filter.getPropertyValue("Name"));
		if (null != fa) {
			fa.deactivateSubscription(subscription.getObjectPath());
		}
		if (!isPersistentHandler) {
			mHandle.deleteInstance(handler.getObjectPath());
		}
	}

	public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException {
		// Properties are filtered first; the references are then moved to the requested namespace
		// when that namespace is not interop.
		CIMInstance ci = getStored(path).filterProperties(propertyList);
		if (null != path.getNamespace() && !JServerProperties.getInteropNamespace().equalsIgnoreCase(path.getNamespace())) {
			ci = setAssociationNamespace(ci, path.getNamespace());
		}
		return ci;
	}

	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
			String queryLanguage, String query, boolean continueOnError) throws WBEMException {
		checkArguments(path, WBEMOperation.OPENENUMERATEINSTANCES, queryLanguage, query, continueOnError);
		CloseableIterator<CIMInstance> cii = fixAssociationSystemNameInstances(
				mInternalProvider.enumerateInstances(setInteropNamespace(path), propertyList, queryLanguage, query, continueOnError));
		// Results are moved out of interop only when the client asked for another namespace.
		if (!JServerProperties.getInteropNamespace().equalsIgnoreCase(path.getNamespace())) {
			cii = setAssociationNamespaceInstances(cii, path.getNamespace());
		}
		return cii;
	}

	/**
	 * The filters or handlers the given handler or filter is subscribed to.
	 */
	public CloseableIterator<CIMInstance> associators(CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, String[] propertyList, String queryLanguage,
			String query, boolean continueOnError) throws WBEMException {
		checkArguments(objectName, WBEMOperation.OPENASSOCIATORS, queryLanguage, query, continueOnError);
		// The object path is put into stored form (SystemName "unknown", interop namespace) so it
		// matches the references kept in the repository.
		return fixSystemNameInstances(mInternalProvider.associators(assocName, setInteropNamespace(cleanSystemName(objectName)),
				resultClass, role, resultRole, propertyList, queryLanguage, query, continueOnError));
	}

	/**
	 * The subscriptions of the given filter or handler.
	 */
	public CloseableIterator<CIMInstance> references(CIMObjectPath assocName, CIMObjectPath objectName, String role,
			String[] propertyList, String queryLanguage, String query, boolean continueOnError) throws WBEMException {
		checkArguments(objectName, WBEMOperation.OPENREFERENCES, queryLanguage, query, continueOnError);
		// Like associators, the object path is put into stored form before the repository is
		// queried.
		return fixAssociationSystemNameInstances(mInternalProvider.references(assocName,
				setInteropNamespace(cleanSystemName(objectName)), role, propertyList, queryLanguage, query, continueOnError));
	}
}
