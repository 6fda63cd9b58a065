/*
 * Stand-in for the JSR-48 javax.wbem.provider.MethodProvider: extrinsic methods of a class.
 */
package javax.wbem.provider;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public interface MethodProvider {
    Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] in, CIMArgument<?>[] out)
            throws WBEMException;
}
