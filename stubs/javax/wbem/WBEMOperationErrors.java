/*
 * Stand-in for javax.wbem.WBEMOperationErrors: builds the WBEMExceptions that providers throw
 * for an operation on a path.
 */
package javax.wbem;

import javax.cim.CIMObjectPath;

public final class WBEMOperationErrors {
    private WBEMOperationErrors() {
    }

    public static WBEMException getOtherFailureException(CIMObjectPath op, String message,
            WBEMOperation operation, String className) {
        return new WBEMException(WBEMException.CIM_ERR_FAILED, operation + " " + op + ": " + message);
    }

    public static WBEMException getOperationNotSupportedByProviderException(CIMObjectPath op,
            WBEMOperation operation, String className) {
        return new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED,
                operation + " is not supported by the provider" + (null == className ? "" : " of " + className) + ": " + op);
    }

    public static WBEMException getMethodNotSupportedException(CIMObjectPath op, String methodName,
            WBEMOperation operation) {
        return new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_AVAILABLE,
                operation + " " + methodName + " is not supported: " + op);
    }
}
