/*
 * Stand-in for the JSR-48 javax.cim.CIMClass: a class known to the server, by name and
 * superclass.
 */
package javax.cim;

import java.io.Serializable;

public class CIMClass implements Serializable {
    private static final long serialVersionUID = 1L;
    private final CIMObjectPath mPath;
    private final String mSuperClass;

    public CIMClass(CIMObjectPath path, String superClass) {
        mPath = path;
        mSuperClass = superClass;
    }

    public String getName() {
        return mPath.getObjectName();
    }

    public String getSuperClassName() {
        return mSuperClass;
    }

    public CIMObjectPath getObjectPath() {
        return mPath;
    }
}
