/*
 * Stand-in for the JSR-48 javax.wbem.WBEMOperation: the operations named in errors and checks.
 */
package javax.wbem;

public enum WBEMOperation {
    CREATEINSTANCE, DELETEINSTANCE, GETINSTANCE, MODIFYINSTANCE, INVOKEMETHOD,
    OPENENUMERATEINSTANCES, OPENASSOCIATORS, OPENREFERENCES
}
