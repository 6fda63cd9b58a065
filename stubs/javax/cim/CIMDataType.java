/*
 * Stand-in for the JSR-48 javax.cim.CIMDataType: the CIM types this code names, with
 * reference types carrying their class name.
 */
package javax.cim;

import java.io.Serializable;

public class CIMDataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int UINT16 = 3, UINT32 = 5, UINT64 = 7, STRING = 9,
            BOOLEAN = 10, DATETIME = 13, REFERENCE = 15, OBJECT = 17;

    public static final CIMDataType UINT16_T = new CIMDataType(UINT16, false);
    public static final CIMDataType UINT32_T = new CIMDataType(UINT32, false);
    public static final CIMDataType UINT64_T = new CIMDataType(UINT64, false);
    public static final CIMDataType STRING_T = new CIMDataType(STRING, false);
    public static final CIMDataType BOOLEAN_T = new CIMDataType(BOOLEAN, false);
    public static final CIMDataType DATETIME_T = new CIMDataType(DATETIME, false);
    public static final CIMDataType OBJECT_T = new CIMDataType(OBJECT, false);
    public static final CIMDataType UINT16_ARRAY_T = new CIMDataType(UINT16, true);
    public static final CIMDataType STRING_ARRAY_T = new CIMDataType(STRING, true);

    private final int mType;
    private final boolean mArray;
    private final String mRefClassName;

    private CIMDataType(int type, boolean array) {
        mType = type;
        mArray = array;
        mRefClassName = null;
    }

    /** A reference to the named class. */
    public CIMDataType(String refClassName) {
        mType = REFERENCE;
        mArray = false;
        mRefClassName = refClassName;
    }

    public int getType() {
        return mType;
    }

    public boolean isArray() {
        return mArray;
    }

    public String getRefClassName() {
        return mRefClassName;
    }

    /** The CIM-XML name of the type, such as uint16 or string. */
    @Override
    public String toString() {
        switch (mType) {
            case UINT16: return "uint16";
            case UINT32: return "uint32";
            case UINT64: return "uint64";
            case BOOLEAN: return "boolean";
            case DATETIME: return "datetime";
            case REFERENCE: return "reference";
            case OBJECT: return "object";
            default: return "string";
        }
    }

    /**
     * Equality here compares only the type code and the array flag, so references to two different
     * classes compare equal; the JSR-48 CIMDataType also tells reference types apart by the class
     * they refer to.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof CIMDataType && ((CIMDataType) o).mType == mType
                && ((CIMDataType) o).mArray == mArray;
    }

    @Override
    public int hashCode() {
        return mType * 2 + (mArray ? 1 : 0);
    }
}
