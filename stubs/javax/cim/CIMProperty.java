/*
 * Stand-in for the JSR-48 javax.cim.CIMProperty: a named, typed value that may be a key.
 */
package javax.cim;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class CIMProperty<E> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String mName;
    private final CIMDataType mType;
    private final E mValue;
    private final boolean mKey;

    /**
     * Takes no propagated flag or origin class, unlike the JSR-48 constructor, which takes both
     * after the key flag.
     */
    public CIMProperty(String name, CIMDataType type, E value, boolean isKey) {
        mName = name;
        mType = type;
        mValue = value;
        mKey = isKey;
    }

    public String getName() {
        return mName;
    }

    public CIMDataType getDataType() {
        return mType;
    }

    public E getValue() {
        return mValue;
    }

    public boolean isKey() {
        return mKey;
    }

    /** Names compare ignoring case; array values compare element by element. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CIMProperty)) {
            return false;
        }
        CIMProperty<?> p = (CIMProperty<?>) o;
        return mName.equalsIgnoreCase(p.mName) && Objects.deepEquals(mValue, p.mValue);
    }

    @Override
    public int hashCode() {
        return mName.toLowerCase().hashCode() * 31 + Arrays.deepHashCode(new Object[] {mValue});
    }

    @Override
    public String toString() {
        Object v = mValue instanceof Object[] ? Arrays.toString((Object[]) mValue) : mValue;
        return mName + "=" + (mValue instanceof String ? "\"" + v + "\"" : String.valueOf(v));
    }
}
