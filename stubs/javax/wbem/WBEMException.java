/*
 * Stand-in for the JSR-48 javax.wbem.WBEMException: a failure carrying its CIM_ERR code.
 */
package javax.wbem;

public class WBEMException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int CIM_ERR_FAILED = 1;
    public static final int CIM_ERR_INVALID_PARAMETER = 4;
    public static final int CIM_ERR_NOT_FOUND = 6;
    public static final int CIM_ERR_NOT_SUPPORTED = 7;
    public static final int CIM_ERR_ALREADY_EXISTS = 11;
    public static final int CIM_ERR_METHOD_NOT_AVAILABLE = 16;
    public static final int CIM_ERR_METHOD_NOT_FOUND = 17;
    public static final int CIM_ERR_INVALID_ENUMERATION_CONTEXT = 21;
    public static final int CIM_ERR_FILTERED_ENUMERATION_NOT_SUPPORTED = 25;
    public static final int CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED = 26;

    private final int mId;

    public WBEMException(int id) {
        this(id, null);
    }

    public WBEMException(int id, String message) {
        super(message);
        mId = id;
    }

    public WBEMException(String message) {
        this(CIM_ERR_FAILED, message);
    }

    public int getID() {
        return mId;
    }

    @Override
    public String toString() {
        return "CIM_ERR " + mId + (null == getMessage() ? "" : ": " + getMessage());
    }
}
