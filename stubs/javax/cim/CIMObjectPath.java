/*
 * Stand-in for the JSR-48 javax.cim.CIMObjectPath: scheme, host, port, namespace, class name
 * and keys. Two paths are equal when their class names match ignoring case, their namespaces
 * match ignoring case and a leading slash, and their keys match in any order.
 */
package javax.cim;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

public class CIMObjectPath implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String mScheme;
    private final String mHost;
    private final String mPort;
    private final String mNamespace;
    private final String mObjectName;
    private final CIMProperty<?>[] mKeys;

    public CIMObjectPath(String scheme, String host, String port, String namespace, String objectName,
            CIMProperty<?>[] keys) {
        mScheme = scheme;
        mHost = host;
        mPort = port;
        mNamespace = namespace;
        mObjectName = objectName;
        mKeys = null == keys ? new CIMProperty<?>[0] : keys.clone();
    }

    /**
     * The whole string becomes the class name here. The JSR-48 constructor instead parses it as an
     * object path with namespace and keys.
     */
    public CIMObjectPath(String objectName) {
        this(null, null, null, null, objectName, null);
    }

    public CIMObjectPath(String objectName, String namespace) {
        this(null, null, null, namespace, objectName, null);
    }

    public String getScheme() {
        return mScheme;
    }

    public String getHost() {
        return mHost;
    }

    public String getPort() {
        return mPort;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public String getObjectName() {
        return mObjectName;
    }

    public CIMProperty<?>[] getKeys() {
        return mKeys.clone();
    }

    /** The key of that name, ignoring case, or null. */
    public CIMProperty<?> getKey(String name) {
        for (CIMProperty<?> key : mKeys) {
            if (key.getName().equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }

    /** True when class name (ignoring case) and keys match, whatever host and namespace. */
    public boolean equalsModelPath(CIMObjectPath other) {
        return null != other && null != mObjectName && mObjectName.equalsIgnoreCase(other.mObjectName)
                && new HashSet<>(Arrays.asList(mKeys)).equals(new HashSet<>(Arrays.asList(other.mKeys)));
    }

    private static String ns(String namespace) {
        String n = null == namespace ? "" : namespace.toLowerCase();
        return n.startsWith("/") ? n.substring(1) : n;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CIMObjectPath && equalsModelPath((CIMObjectPath) o)
                && ns(mNamespace).equals(ns(((CIMObjectPath) o).mNamespace));
    }

    @Override
    public int hashCode() {
        return (null == mObjectName ? 0 : mObjectName.toLowerCase().hashCode())
                + new HashSet<>(Arrays.asList(mKeys)).hashCode();
    }

    /** For example /interop:CIM_Foo.Name="x",Count=2 */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (null != mHost) {
            sb.append("//").append(mHost).append(null == mPort ? "" : ":" + mPort);
        }
        if (null != mNamespace) {
            sb.append(mNamespace.startsWith("/") ? "" : "/").append(mNamespace).append(':');
        }
        sb.append(mObjectName);
        for (int i = 0; i < mKeys.length; i++) {
            sb.append(i == 0 ? '.' : ',').append(mKeys[i]);
        }
        return sb.toString();
    }
}
