/*
 * Serves one registered-profile instance built from its constructor arguments, keyed by
 * InstanceID. getInstance and enumerateInstances both build it afresh, with the namespace of the
 * request path, so it answers in any namespace. Creation, modification, deletion, queries and
 * methods stay refused, as BaseInstanceProvider has them.
 */
package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.CloseableAddableIterator;

import java.util.Collections;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;

/**
 * Serves the one CIM_RegisteredProfile instance its arguments describe, keyed by InstanceID, in
 * whatever namespace it is asked for. It cannot be changed.
 */
public class BaseRegisteredProfileProvider extends BaseInstanceProvider {

	private final CIMProperty<?>[] mProperties;
	private final CIMProperty<?> mInstanceID;

	/**
	 * @param isDerived the instance is always derived from these arguments, never stored
	 */
	public BaseRegisteredProfileProvider(String className, String instanceID, String registeredName,
			UnsignedInteger16 registeredOrganization, String registeredVersion, UnsignedInteger16[] advertiseTypes,
			String caption, String description, String elementName, String otherRegisteredOrganization,
			boolean isDerived) {
		mClassName = className;
		// InstanceID is the only key. The same property object is both the key of the path and the
		// first of the instance's properties.
		mInstanceID = new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instanceID, true);
		mProperties = new CIMProperty<?>[] {
			mInstanceID,
			new CIMProperty<String>("RegisteredName", CIMDataType.STRING_T, registeredName, false),
			new CIMProperty<UnsignedInteger16>("RegisteredOrganization", CIMDataType.UINT16_T, registeredOrganization, false),
			new CIMProperty<String>("OtherRegisteredOrganization", CIMDataType.STRING_T, otherRegisteredOrganization, false),
			new CIMProperty<String>("RegisteredVersion", CIMDataType.STRING_T, registeredVersion, false),
			new CIMProperty<UnsignedInteger16[]>("AdvertiseTypes", CIMDataType.UINT16_ARRAY_T, advertiseTypes, false),
			new CIMProperty<String>("Caption", CIMDataType.STRING_T, caption, false),
			new CIMProperty<String>("Description", CIMDataType.STRING_T, description, false),
			new CIMProperty<String>("ElementName", CIMDataType.STRING_T, elementName, false)
		};
	}

	private CIMInstance getProfile(String namespace) {
		// The host fields of the path are left null, and the namespace comes from the caller.
		return new CIMInstance(new CIMObjectPath(null, null, null, namespace, mClassName,
				new CIMProperty<?>[] { mInstanceID }), mProperties);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException {
		CIMInstance ci = getProfile(path.getNamespace());
		// The namespace comes from the request itself, so only the class or the InstanceID can
		// make this fail; for example, a path naming another InstanceID gets CIM_ERR_NOT_FOUND.
		if (!ci.getObjectPath().equalsModelPath(path)) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, path.toString());
		}
		// propertyList is not applied, so all nine properties come back.
		return ci;
	}

	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
			String queryLanguage, String query, boolean continueOnError) throws WBEMException {
		// Runs before path.getNamespace() is called, so a null path gives
		// CIM_ERR_INVALID_PARAMETER rather than a NullPointerException.
		checkArguments(path, WBEMOperation.OPENENUMERATEINSTANCES, queryLanguage, query, continueOnError);
		// The collection constructor marks the iterator done, so hasNext() never waits;
		// propertyList is ignored here too.
		return new CloseableAddableIterator<CIMInstance>(Collections.singletonList(getProfile(path.getNamespace())));
	}
}
