/*
 * Stand-in for the JSR-48 javax.cim.UnsignedInteger32: an unsigned 32-bit value.
 */
package javax.cim;

public class UnsignedInteger32 extends Number implements Comparable<UnsignedInteger32> {
    private static final long serialVersionUID = 1L;
    private final long mValue;

    public UnsignedInteger32(long value) {
        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new NumberFormatException("uint32 out of range: " + value);
        }
        mValue = value;
    }

    @Override public int intValue() { return (int) mValue; }
    @Override public long longValue() { return mValue; }
    @Override public float floatValue() { return mValue; }
    @Override public double doubleValue() { return mValue; }
    @Override public int compareTo(UnsignedInteger32 o) { return Long.compare(mValue, o.mValue); }
    @Override public boolean equals(Object o) { return o instanceof UnsignedInteger32 && ((UnsignedInteger32) o).mValue == mValue; }
    @Override public int hashCode() { return Long.hashCode(mValue); }
    @Override public String toString() { return String.valueOf(mValue); }
}
