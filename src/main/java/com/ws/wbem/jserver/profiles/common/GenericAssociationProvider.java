/*
 * Derives an association between two classes instead of storing one: it reads every instance of
 * the source and target classes through the CIMOM handle, pairs them, and builds each association
 * instance on demand. getEnd reads one end, associate builds one pair, and getAssociations forms
 * the cross product filtered by path and role. enumerateInstances, getInstance and references
 * rebuild that list on each call, while associators matches the given path against the two end
 * lists directly. Nothing is cached, so each request reflects the ends as they are at that moment.
 */
package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.provider.PullAssociatorProvider;

/**
 * A derived association: every instance of the source class is associated with every instance of
 * the target class, the source under sourceRole and the target under targetRole. The instances
 * of both ends are read through the CIMOM from the interop namespace.
 */
public class GenericAssociationProvider extends BaseInstanceProvider implements PullAssociatorProvider {

	private final String mSourceClassName;
	private final String mTargetClassName;
	private final String mSourceRole;
	private final String mTargetRole;
	/**
	 * Extra keys copied into every association ahead of the two reference keys; the constructor
	 * turns null into an empty array so associate can always copy it.
	 */
	private final CIMProperty<?>[] mMandatoryKeys;

	/**
	 * @param isDerived the association is always derived from its two ends, never stored
	 */
	public GenericAssociationProvider(String associationClassName, String sourceClassName, String targetClassName,
			String sourceRole, String targetRole, CIMProperty<?>[] mandatoryKeys, boolean isDerived) {
		mClassName = associationClassName;
		mSourceClassName = sourceClassName;
		mTargetClassName = targetClassName;
		mSourceRole = sourceRole;
		mTargetRole = targetRole;
		mMandatoryKeys = null == mandatoryKeys ? new CIMProperty<?>[0] : mandatoryKeys;
	}

	/**
	 * Reads the whole enumeration into a list, because getAssociations and associators walk each
	 * end once per instance of the other end.
	 */
	private List<CIMInstance> getEnd(String className) throws WBEMException {
		List<CIMInstance> result = new ArrayList<CIMInstance>();
		CloseableIterator<CIMInstance> it = mHandle.enumerateInstances(
				new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), className, null), null);
		while (it.hasNext()) {
			result.add(it.next());
		}
		return result;
	}

	private static boolean contains(List<CIMInstance> instances, CIMObjectPath op) {
		for (CIMInstance ci : instances) {
			// Paths are compared with equalsModelPath, as in getAssociations, so a request path
			// and a path read back from the CIMOM can match.
			if (ci.getObjectPath().equalsModelPath(op)) {
				return true;
			}
		}
		return false;
	}

	private CIMInstance associate(String namespace, CIMInstance source, CIMInstance target) {
		// Copied into a fresh list so adding the two references never changes mMandatoryKeys. The
		// same array serves as the path keys and as the properties, so the references appear in
		// both.
		List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>(Arrays.asList(mMandatoryKeys));
		keys.add(new CIMProperty<CIMObjectPath>(mSourceRole, new CIMDataType(mSourceClassName), source.getObjectPath(), true));
		keys.add(new CIMProperty<CIMObjectPath>(mTargetRole, new CIMDataType(mTargetClassName), target.getObjectPath(), true));
		CIMProperty<?>[] props = keys.toArray(new CIMProperty<?>[keys.size()]);
		return new CIMInstance(new CIMObjectPath(null, null, null, namespace, mClassName, props), props);
	}

	/**
	 * The associations whose end under role (any end for a null role) is the given path; a null
	 * path gives all of them.
	 */
	private List<CIMInstance> getAssociations(String namespace, CIMObjectPath objectName, String role)
			throws WBEMException {
		List<CIMInstance> sources = getEnd(mSourceClassName);
		List<CIMInstance> targets = getEnd(mTargetClassName);
		List<CIMInstance> result = new ArrayList<CIMInstance>();
		for (CIMInstance source : sources) {
			for (CIMInstance target : targets) {
				// The && pairs bind before the ||, so a pair passes when there is no path, or when
				// the source matches under a null or source role, or when the target matches under
				// a null or target role. For example, with 2 sources and 3 targets a null path
				// gives 6 associations, and the path of one source with a null role gives 3.
				if (null == objectName
						|| (null == role || role.equalsIgnoreCase(mSourceRole)) && source.getObjectPath().equalsModelPath(objectName)
						|| (null == role || role.equalsIgnoreCase(mTargetRole)) && target.getObjectPath().equalsModelPath(objectName)) {
					result.add(associate(namespace, source, target));
				}
			}
		}
		return result;
	}

	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
			String queryLanguage, String query, boolean continueOnError) throws WBEMException {
		checkArguments(path, WBEMOperation.OPENENUMERATEINSTANCES, queryLanguage, query, continueOnError);
		// With no path and no role, every source and target pair is returned.
		return new CloseableAddableIterator<CIMInstance>(getAssociations(path.getNamespace(), null, null));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException {
		// The full cross product is built and then scanned for a matching path, so a lookup costs
		// as much as an enumeration.
		for (CIMInstance ci : getAssociations(path.getNamespace(), null, null)) {
			if (ci.getObjectPath().equalsModelPath(path)) {
				return ci;
			}
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, path.toString());
	}

	/**
	 * The instances at the other end of each association of objectName; role names the end
	 * objectName is at and resultRole the end returned, either may be null.
	 */
	public CloseableIterator<CIMInstance> associators(CIMObjectPath associationName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError) throws WBEMException {
		checkArguments(objectName, WBEMOperation.OPENASSOCIATORS, filterQueryLanguage, filterQuery, continueOnError);
		List<CIMInstance> result = new ArrayList<CIMInstance>();
		List<CIMInstance> sources = getEnd(mSourceClassName);
		List<CIMInstance> targets = getEnd(mTargetClassName);
		// Both blocks can run when the path is an instance of both ends and no roles are given;
		// the two end lists are then both added.
		if ((null == role || role.equalsIgnoreCase(mSourceRole)) && (null == resultRole || resultRole.equalsIgnoreCase(mTargetRole))
				&& contains(sources, objectName)) {
			result.addAll(targets);
		}
		if ((null == role || role.equalsIgnoreCase(mTargetRole)) && (null == resultRole || resultRole.equalsIgnoreCase(mSourceRole))
				&& contains(targets, objectName)) {
			result.addAll(sources);
		}
		return new CloseableAddableIterator<CIMInstance>(result);
	}

	public CloseableIterator<CIMInstance> references(CIMObjectPath associationName, CIMObjectPath objectName,
			String role, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError)
			throws WBEMException {
		checkArguments(objectName, WBEMOperation.OPENREFERENCES, filterQueryLanguage, filterQuery, continueOnError);
		// The association's own namespace wins; without one, the namespace of objectName is used
		// for the built instances.
		String namespace = null == associationName ? objectName.getNamespace() : associationName.getNamespace();
		return new CloseableAddableIterator<CIMInstance>(getAssociations(namespace, objectName, role));
	}
}
