/*
 * Stand-in for the JSR-48 javax.cim.CIMArgument: a named method parameter value.
 */
package javax.cim;

import java.io.Serializable;

public class CIMArgument<E> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String mName;
    private final CIMDataType mType;
    private final E mValue;

    public CIMArgument(String name, CIMDataType type, E value) {
        mName = name;
        mType = type;
        mValue = value;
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
}
