/*
 * Stand-in for the JSR-48 javax.cim.CIMDateTimeAbsolute: a point in time in the CIM
 * datetime form yyyymmddhhmmss.mmmmmmsutc.
 */
package javax.cim;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Only the current time can be made here, while the JSR-48 class can also be built from a datetime
 * string.
 */
public class CIMDateTimeAbsolute implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String mValue;

    /** The current time. */
    public CIMDateTimeAbsolute() {
        ZonedDateTime now = ZonedDateTime.now();
        int offset = now.getOffset().getTotalSeconds() / 60;
        mValue = now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss.SSSSSS"))
                + (offset < 0 ? "-" : "+") + String.format("%03d", Math.abs(offset));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CIMDateTimeAbsolute && ((CIMDateTimeAbsolute) o).mValue.equals(mValue);
    }

    @Override
    public int hashCode() {
        return mValue.hashCode();
    }

    @Override
    public String toString() {
        return mValue;
    }
}
