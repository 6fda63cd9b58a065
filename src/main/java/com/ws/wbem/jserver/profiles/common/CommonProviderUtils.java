package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.jserver.JServerProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;

import com.ws.wbem.CloseableAddableIterator;

/**
 * Maps between the stored form of instances and the form clients see. Instances are stored with
 * SystemName "unknown"; fix* puts this host's name in, clean* puts "unknown" back. The
 * association forms do the same inside the references an instance or path holds.
 */
public final class CommonProviderUtils {

	public static final String CPN_SYSTEMNAME = "SystemName";
	public static final String CPV_UNKNOWN = "unknown";

	private CommonProviderUtils() {
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// When the local host name cannot be resolved, "localhost" is used instead of failing
			// the request.
			return "localhost";
		}
	}

	private static CIMProperty<?> systemName(CIMProperty<?> p, String value) {
		// Only a property named SystemName, in any case, whose value is a String gets replaced. A
		// null or non-string value is left as it is.
		if (CPN_SYSTEMNAME.equalsIgnoreCase(p.getName()) && p.getValue() instanceof String) {
			// The new property keeps the name, data type and key flag. Only the value changes.
			return new CIMProperty<String>(p.getName(), p.getDataType(), value, p.isKey());
		}
		return p;
	}

	private static CIMProperty<?>[] systemNames(CIMProperty<?>[] props, String value, boolean inReferences, String namespace) {
		// A new array is built, so the caller's array is never written to.
		CIMProperty<?>[] result = new CIMProperty<?>[props.length];
		for (int i = 0; i < props.length; i++) {
			CIMProperty<?> p = props[i];
			// References are rewritten only on request. Otherwise a reference property goes to the
			// SystemName check, which leaves it unchanged because its value is not a String.
			if (p.getValue() instanceof CIMObjectPath && (inReferences || null != namespace)) {
				CIMObjectPath ref = (CIMObjectPath) p.getValue();
				if (inReferences) {
					// This rewrites only the keys of the reference itself. The nested call passes
					// inReferences false, so the rewrite goes one level deep.
					ref = setSystemName(ref, value);
				}
				if (null != namespace) {
					ref = setNamespace(ref, namespace);
				}
				p = new CIMProperty<CIMObjectPath>(p.getName(), p.getDataType(), ref, p.isKey());
			} else if (null != value) {
				p = systemName(p, value);
			}
			result[i] = p;
		}
		return result;
	}

	private static CIMObjectPath setSystemName(CIMObjectPath op, String value) {
		return null == op ? null : new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				op.getObjectName(), systemNames(op.getKeys(), value, false, null));
	}

	private static CIMInstance setSystemName(CIMInstance ci, String value, boolean inReferences) {
		if (null == ci) {
			return null;
		}
		CIMObjectPath op = ci.getObjectPath();
		// The path keys and the properties are both rewritten, so a key's value in the path
		// matches the property of the same name.
		op = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), op.getObjectName(),
				systemNames(op.getKeys(), value, inReferences, null));
		return new CIMInstance(op, systemNames(ci.getProperties(), value, inReferences, null));
	}

	public static CIMObjectPath fixSystemName(CIMObjectPath op) {
		return setSystemName(op, getHostName());
	}

	public static CIMObjectPath cleanSystemName(CIMObjectPath op) {
		return setSystemName(op, CPV_UNKNOWN);
	}

	public static CIMInstance fixSystemName(CIMInstance ci) {
		return setSystemName(ci, getHostName(), false);
	}

	public static CIMInstance cleanSystemName(CIMInstance ci) {
		return setSystemName(ci, CPV_UNKNOWN, false);
	}

	/**
	 * The path with this host's name in each reference key.
	 */
	public static CIMObjectPath fixAssociationSystemName(CIMObjectPath op) {
		return null == op ? null : new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				op.getObjectName(), systemNames(op.getKeys(), getHostName(), true, null));
	}

	public static CIMObjectPath cleanAssociationSystemName(CIMObjectPath op) {
		return null == op ? null : new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				op.getObjectName(), systemNames(op.getKeys(), CPV_UNKNOWN, true, null));
	}

	public static CIMInstance fixAssociationSystemName(CIMInstance ci) {
		return setSystemName(ci, getHostName(), true);
	}

	public static CIMInstance cleanAssociationSystemName(CIMInstance ci) {
		return setSystemName(ci, CPV_UNKNOWN, true);
	}

	public static CIMObjectPath setNamespace(CIMObjectPath op, String namespace) {
		return null == op ? null : new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), namespace,
				op.getObjectName(), op.getKeys());
	}

	public static CIMObjectPath setInteropNamespace(CIMObjectPath op) {
		return setNamespace(op, JServerProperties.getInteropNamespace());
	}

	/**
	 * The path and each reference key moved to the namespace.
	 */
	public static CIMObjectPath setAssociationNamespace(CIMObjectPath op, String namespace) {
		return null == op ? null : new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), namespace,
				op.getObjectName(), systemNames(op.getKeys(), null, false, namespace));
	}

	public static CIMInstance setNamespace(CIMInstance ci, String namespace) {
		// Only the instance path moves. Reference properties keep their namespaces;
		// setAssociationNamespace moves those too.
		return null == ci ? null : ci.deriveInstance(setNamespace(ci.getObjectPath(), namespace));
	}

	/**
	 * The instance, its key references and its reference properties moved to the namespace.
	 */
	public static CIMInstance setAssociationNamespace(CIMInstance ci, String namespace) {
		return null == ci ? null : new CIMInstance(setAssociationNamespace(ci.getObjectPath(), namespace),
				systemNames(ci.getProperties(), null, false, namespace));
	}

	/**
	 * The instance with the class name and keys it has, under the scheme, host, port and
	 * namespace of the request path.
	 */
	public static CIMInstance cleanInstance(CIMObjectPath request, CIMInstance ci) {
		if (null == ci || null == request) {
			// If either argument is null, the instance comes back unchanged.
			return ci;
		}
		CIMObjectPath op = ci.getObjectPath();
		return ci.deriveInstance(new CIMObjectPath(request.getScheme(), request.getHost(), request.getPort(),
				request.getNamespace(), op.getObjectName(), op.getKeys()));
	}

	/**
	 * The path without scheme, host and port, as the repository stores it.
	 */
	public static CIMObjectPath cleanPath(CIMObjectPath op) {
		return null == op ? null : new CIMObjectPath(null, null, null, op.getNamespace(), op.getObjectName(), op.getKeys());
	}

	/**
	 * Reads the iterator through, mapping each instance.
	 */
	static CloseableIterator<CIMInstance> map(CloseableIterator<CIMInstance> in, java.util.function.UnaryOperator<CIMInstance> f) {
		// This is eager: f runs on every instance before the result is returned.
		List<CIMInstance> out = new ArrayList<CIMInstance>();
		while (in.hasNext()) {
			out.add(f.apply(in.next()));
		}
		return new CloseableAddableIterator<CIMInstance>(out);
	}
}
