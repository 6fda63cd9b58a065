/*
 * Stand-in for the JSR-48 javax.cim.CIMInstance: an object path and its properties, looked up
 * by name ignoring case; null entries given to the constructor are left out. Instances are
 * immutable; deriveInstance returns a changed copy.
 */
package javax.cim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CIMInstance implements Serializable {
    private static final long serialVersionUID = 1L;
    private final CIMObjectPath mPath;
    private final CIMProperty<?>[] mProperties;

    public CIMInstance(CIMObjectPath path, CIMProperty<?>[] properties) {
        mPath = path;
        List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        for (CIMProperty<?> p : null == properties ? new CIMProperty<?>[0] : properties) {
            if (null != p) {
                props.add(p);
            }
        }
        mProperties = props.toArray(new CIMProperty<?>[props.size()]);
    }

    public CIMObjectPath getObjectPath() {
        return mPath;
    }

    public String getClassName() {
        return mPath.getObjectName();
    }

    public CIMProperty<?>[] getProperties() {
        return mProperties.clone();
    }

    /** The key properties, those marked as keys. */
    public CIMProperty<?>[] getKeys() {
        List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
        for (CIMProperty<?> p : mProperties) {
            if (p.isKey()) {
                keys.add(p);
            }
        }
        return keys.toArray(new CIMProperty<?>[keys.size()]);
    }

    public CIMProperty<?> getProperty(String name) {
        for (CIMProperty<?> p : mProperties) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public Object getPropertyValue(String name) {
        CIMProperty<?> p = getProperty(name);
        return null == p ? null : p.getValue();
    }

    /** A copy with the given properties replacing those of the same name, others added. */
    public CIMInstance deriveInstance(CIMProperty<?>[] properties) {
        List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>(Arrays.asList(mProperties));
        for (CIMProperty<?> p : properties) {
            CIMProperty<?> old = getProperty(p.getName());
            if (null == old) {
                props.add(p);
            } else {
                props.set(props.indexOf(old), p);
            }
        }
        return new CIMInstance(mPath, props.toArray(new CIMProperty<?>[props.size()]));
    }

    /** A copy with another object path. */
    public CIMInstance deriveInstance(CIMObjectPath path) {
        return new CIMInstance(path, mProperties);
    }

    /** Only those properties, or all of them for a null list. */
    public CIMInstance filterProperties(String[] propertyList) {
        if (null == propertyList) {
            return this;
        }
        List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        for (String name : propertyList) {
            CIMProperty<?> p = getProperty(name);
            if (null != p) {
                props.add(p);
            }
        }
        return new CIMInstance(mPath, props.toArray(new CIMProperty<?>[props.size()]));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CIMInstance && mPath.equals(((CIMInstance) o).mPath)
                && new java.util.HashSet<>(Arrays.asList(mProperties))
                        .equals(new java.util.HashSet<>(Arrays.asList(((CIMInstance) o).mProperties)));
    }

    @Override
    public int hashCode() {
        return mPath.hashCode();
    }

    @Override
    public String toString() {
        return "instance of " + mPath + " " + Arrays.toString(mProperties);
    }
}
