/*
 * Stand-in for the JSR-48 javax.cim.CIMClass: a class known to the server, by its path.
 */
package javax.cim;

import java.io.Serializable;

public class CIMClass implements Serializable {
    private static final long serialVersionUID = 1L;
    private final CIMObjectPath mPath;

    /**
     * Only the path is kept here, while the JSR-48 class also carries the superclass, qualifiers,
     * properties and methods.
     */
    public CIMClass(CIMObjectPath path) {
        mPath = path;
    }

    public String getName() {
        return mPath.getObjectName();
    }
}
