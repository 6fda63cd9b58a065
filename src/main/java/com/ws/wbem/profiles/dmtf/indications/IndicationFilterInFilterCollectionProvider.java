/*
 * Provides the association between indication filters and filter collections. Every instance is
 * stored in the interop namespace through mInternalProvider but shown in whatever namespace the
 * caller used. Incoming paths are cleaned and moved to interop before they reach the store.
 * Results pass back through the system-name fix helpers and are rewritten to the caller's
 * namespace when it differs from interop, compared case-insensitively. getInstance and
 * deleteInstance recover the exact stored path through findInstanceName. createInstance builds the
 * association from the Collection and Member instances it fetches through mHandle.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.utilities.WSIStandardMessages;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullAssociatorProvider;

public class IndicationFilterInFilterCollectionProvider extends BaseInstanceProvider
		implements PullAssociatorProvider {
	
	private static final String CCN_NAME = "CIM_IndicationFilterInFilterCollection";
	
	@Override
	public void initialize(ProviderHandle ph) throws WBEMException {
		super.initialize( ph );
		mClassName = JServerSettings.replaceSchemaClassName(CCN_NAME);
	}
	
	public CloseableIterator<CIMInstance> associators(CIMObjectPath path, CIMObjectPath objectPath, String assocClass, String resultClass,
		String role, String [] propertyList, String queryLanguage, String query, boolean includeClass) throws WBEMException {
		
		// The arguments are checked against objectPath, the source object, before any lookup is
		// made.
		checkArguments(objectPath, WBEMOperation.OPENASSOCIATORS, queryLanguage, query, includeClass);
		
		// The source path is cleaned and moved to interop so it matches how stored associations
		// reference their ends. The results are the far-end objects rather than association
		// instances, so the plain fixSystemNameInstances is used.
		CloseableIterator<CIMInstance> cii = fixSystemNameInstances(mInternalProvider.associators(path,
				setInteropNamespace(cleanSystemName(objectPath)),
				assocClass, resultClass, role, propertyList, queryLanguage, query, includeClass));
		
		// For example, a request made in root/cimv2 gets its result paths rewritten to root/cimv2,
		// while a request in the interop namespace keeps the stored paths.
		if (!JServerProperties.getInteropNamespace().equalsIgnoreCase(objectPath.getNamespace())) {
			cii = setNamespaceInstances(cii, objectPath.getNamespace());
		}
		return cii;
	}
	
	public void deleteInstance(CIMObjectPath path) throws WBEMException {
		CIMObjectPath op = path;
		try {
			// The client's path is moved to interop and cleaned, then matched against the store to
			// recover the exact stored path to delete.
			op = findInstanceName(cleanAssociationSystemName(setAssociationNamespace(path,
					JServerProperties.getInteropNamespace())));
		} catch (WBEMException we) {
			//No associations exist.  Just pass the component object path to be deleted
			//it probably looks something like this: CIM_IndicationFilterInFilterCollection.Member=CIM_IndicationFilter.InstanceID="foo360:eventfilter:bar:id0",
			//CIM_IndicationFilterInFilterCollection.Collection=CIM_FilterCollection.Name="CIMV2 SCSI Filter Collection3",
			//CIM_IndicationFilterInFilterCollection.InstanceID="foo360:indicationFilterInFilterCollection:id4"
		}
		// If no stored instance matches the model path, findInstanceName yields the path it was
		// given, and the internal provider reports it as not found.
		mInternalProvider.deleteInstance(op);
	}
	
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList, String queryLanguage, String query, boolean includeClass) throws WBEMException {
		checkArguments(path, WBEMOperation.OPENENUMERATEINSTANCES, queryLanguage, query, includeClass);
		// Enumeration always reads the interop store. The association variant of the fix helper is
		// used because these results are association instances.
		CloseableIterator<CIMInstance> cii = fixAssociationSystemNameInstances(
				mInternalProvider.enumerateInstances(setInteropNamespace(path), propertyList, queryLanguage, query, includeClass));
		
		// The namespace is rewritten only when the caller's namespace differs from interop.
		if (!JServerProperties.getInteropNamespace().equalsIgnoreCase(path.getNamespace())) {
			cii = setAssociationNamespaceInstances(cii, path.getNamespace());
		}
		return cii;
	}
	
	public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException {
		CIMObjectPath op = path;
		try {
			// Uses the same lookup as deleteInstance; if it fails, the caller's path is used
			// unchanged.
			op = findInstanceName(cleanAssociationSystemName(setAssociationNamespace(path,
					JServerProperties.getInteropNamespace())));
		} catch (WBEMException we) {
			//No associations exist.  Just use the given object path
			//it probably looks something like this: CIM_IndicationFilterInFilterCollection.Member=CIM_IndicationFilter.InstanceID="foo360:eventfilter:bar:id0",
			//CIM_IndicationFilterInFilterCollection.Collection=CIM_FilterCollection.Name="CIMV2 SCSI Filter Collection3",
			//CIM_IndicationFilterInFilterCollection.InstanceID="foo360:indicationFilterInFilterCollection:id4"
		}

		// The fetch uses the resolved stored path, but the namespace adjustment below uses the
		// caller's original path.
		CIMInstance ci = fixAssociationSystemName(mInternalProvider.getInstance(op, propertyList));
		if (!JServerProperties.getInteropNamespace().equalsIgnoreCase(path.getNamespace())) {
			ci = setAssociationNamespace(ci, path.getNamespace());
		}
		
		return ci;
	}
	
	/**
	 * Returns the first stored path whose model path (class plus keys, ignoring host and
	 * namespace) equals the given one, or the given path if none does.
	 */
	protected CIMObjectPath findInstanceName(CIMObjectPath path) throws WBEMException {
		// A null path skips the search and is returned as null.
		CIMObjectPath op = path;

		// Find the stored instance path that matches the given model path.
		if (null != path) {
			// Enumerates the stored instances of the path's class and compares each one in turn;
			// the first match wins, so the cost grows with the number of stored associations.
			CloseableIterator<CIMInstance> cii = mInternalProvider.enumerateInstances(path, null, null, null, false);
			while (cii.hasNext()) {
				CIMObjectPath p = cii.next().getObjectPath();
				if (null != p && p.equalsModelPath(path)) {
					op = p;
					break;
				}
			}
			// Closed after the loop, whether or not a match ended it early.
			cii.close();
		}
		return op;
	}
	 
	public CIMObjectPath createInstance(CIMInstance ci) throws WBEMException {
        // The request's namespace is kept here because the association itself is created in
        // interop.
        String ns = ci.getObjectPath().getNamespace();
		CIMProperty colProp = null;
		CIMObjectPath colRef = null;
		CIMProperty memberProp = null;
		CIMObjectPath memberRef = null;
		CIMInstance colInst = null;
		CIMInstance memberInst = null;

		
		// A missing Collection property (getProperty returns null) or a value that is not an
		// object path is caught and reported as CIM_ERR_FAILED naming the property.
		try {
			colProp = ci.getProperty("Collection");
			colRef = setInteropNamespace((CIMObjectPath)colProp.getValue());
		} catch (Exception e) {
			Object[] args = {"Collection"};
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
					WSIStandardMessages.getMessage(
					"ERROR_PROVIDER_GENERIC_VALUE", args));
		}
		
		try {
			memberProp = ci.getProperty("Member");
			memberRef = setInteropNamespace((CIMObjectPath)memberProp.getValue());
		} catch (Exception e) {
			Object[] args = {"Member"};
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
					WSIStandardMessages.getMessage(
					"ERROR_PROVIDER_GENERIC_VALUE", args));
		}
		
		// Both referenced instances must exist and be readable through mHandle; a failure is
		// reported with the reference that could not be read.
		try {
			colInst = mHandle.getInstance(colRef, null);
		} catch (Exception e) {
			Object[] args = {colRef};
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
					WSIStandardMessages.getMessage(
					"ERROR_PROVIDER_GENERIC_VALUE_REF", args));
		}
		
		try {
			memberInst = mHandle.getInstance(memberRef, null);
		} catch (Exception e) {
			Object[] args = {memberRef};
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
					WSIStandardMessages.getMessage(
					"ERROR_PROVIDER_GENERIC_VALUE_REF", args));
		}
		
		// The object path of the member instance determines the system name.
		CIMObjectPath mcop = cleanSystemName(memberInst.getObjectPath());
		
		CIMObjectPath cop = colInst.getObjectPath();
		
		// Both references become keys and keep the data types from the request. Every other
		// property of the request is dropped.
		CIMProperty [] listProperties = new CIMProperty[] {
				new CIMProperty("Collection", colProp.getDataType(), cop, true),
				new CIMProperty("Member", memberProp.getDataType(), mcop, true),
		};
		
		CIMObjectPath op = ci.getObjectPath();
		// Using the interop namespace for the association path
		CIMObjectPath assocCOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), JServerProperties.getInteropNamespace(),
				op.getObjectName(), listProperties);
		// The stored instance holds only the two references, so values such as a client-supplied
		// InstanceID are not passed to the store.
		CIMInstance assocInst = new CIMInstance(assocCOP, listProperties);
		
		CIMObjectPath createPath = fixAssociationSystemName(mInternalProvider.createInstance(assocInst));
		// The path returned by the store is mapped back to the request's namespace when that
		// namespace is not interop.
		if (!JServerProperties.getInteropNamespace().equalsIgnoreCase(ns)) {
			createPath = setAssociationNamespace(createPath, ns);
		}
		return createPath;
	}
	
	public CloseableIterator<CIMInstance> references(CIMObjectPath path, CIMObjectPath objectPath, String resultClass,
		String[] propertyList, String queryLanguage, String query, boolean includeClass) throws WBEMException {
		checkArguments(objectPath, WBEMOperation.OPENREFERENCES, queryLanguage, query, includeClass);
		// references returns association instances, so the association variants of the fix and
		// namespace helpers are used, unlike in associators.
		CloseableIterator<CIMInstance> cii = fixAssociationSystemNameInstances(
			mInternalProvider.references(path, setInteropNamespace(
				cleanSystemName(objectPath)), resultClass, propertyList, queryLanguage, query, includeClass));
		
		if (!JServerProperties.getInteropNamespace().equalsIgnoreCase(objectPath.getNamespace())) {
			cii = setAssociationNamespaceInstances(cii, objectPath.getNamespace());
		}

		return cii;
	}
}
