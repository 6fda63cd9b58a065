/*
 * Stand-in for the JSR-48 javax.cim.UnsignedInteger16: an unsigned 16-bit value.
 */
package javax.cim;

public class UnsignedInteger16 extends Number implements Comparable<UnsignedInteger16> {
    private static final long serialVersionUID = 1L;
    private final int mValue;

    public UnsignedInteger16(int value) {
        if (value < 0 || value > 0xFFFF) {
            throw new NumberFormatException("uint16 out of range: " + value);
        }
        mValue = value;
    }

    @Override public int intValue() { return mValue; }
    @Override public long longValue() { return mValue; }
    @Override public float floatValue() { return mValue; }
    @Override public double doubleValue() { return mValue; }
    @Override public int compareTo(UnsignedInteger16 o) { return Integer.compare(mValue, o.mValue); }
    @Override public boolean equals(Object o) { return o instanceof UnsignedInteger16 && ((UnsignedInteger16) o).mValue == mValue; }
    @Override public int hashCode() { return mValue; }
    @Override public String toString() { return String.valueOf(mValue); }
}
