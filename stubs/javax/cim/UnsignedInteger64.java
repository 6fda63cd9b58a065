/*
 * Stand-in for the JSR-48 javax.cim.UnsignedInteger64: an unsigned 64-bit value.
 */
package javax.cim;

import java.math.BigInteger;

public class UnsignedInteger64 extends Number implements Comparable<UnsignedInteger64> {
    private static final long serialVersionUID = 1L;
    private final BigInteger mValue;

    public UnsignedInteger64(BigInteger value) {
        if (value.signum() < 0 || value.bitLength() > 64) {
            throw new NumberFormatException("uint64 out of range: " + value);
        }
        mValue = value;
    }

    public UnsignedInteger64(String value) {
        this(new BigInteger(value));
    }

    @Override public int intValue() { return mValue.intValue(); }
    @Override public long longValue() { return mValue.longValue(); }
    @Override public float floatValue() { return mValue.floatValue(); }
    @Override public double doubleValue() { return mValue.doubleValue(); }
    @Override public int compareTo(UnsignedInteger64 o) { return mValue.compareTo(o.mValue); }
    @Override public boolean equals(Object o) { return o instanceof UnsignedInteger64 && ((UnsignedInteger64) o).mValue.equals(mValue); }
    @Override public int hashCode() { return mValue.hashCode(); }
    @Override public String toString() { return mValue.toString(); }
}
