/*
 * Holds an arbitrary-precision decimal as the two's-complement bytes of its unscaled value plus a
 * BigDecimal-style scale. The factories build values from integer bytes, a BigDecimal, an exact
 * double or a long, and return the shared ZERO for zero input. decimalValue builds a BigDecimal
 * once and caches it, and the numeric conversions and arithmetic all go through it. writeDigits
 * serializes with a one-byte tag for small values. compareDecimals orders two values by the cached
 * string form, checking the sign first, then the integer-part length, then the digits.
 */
package com.fenvedex.engine;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

public final class DecimalValue extends BinaryValue {
    public static final DecimalValue ZERO;
    public static final BigDecimal ZERO_DECIMAL;
    
    static {
        // A single zero byte with scale 0; ZERO is assigned before ZERO_DECIMAL is derived from
        // it.
        DecimalValue v = new DecimalValue(new byte[1], 0);
        ZERO = v;
        ZERO_DECIMAL = (BigDecimal)v.toJavaObject();
    }
    
    /**
     * Digits after the decimal point, as in BigDecimal: unscaled 125 with scale 2 is 1.25.
     */
    private final int scale;
    /**
     * String form, filled by toString on first use and read directly by compareDecimals.
     */
    private char[] cachedChars;
    /**
     * Integer-part length cached by integerLength; 0 means not yet computed.
     */
    private int pointIndex;
    
    public DecimalValue(byte[] bytes, int scale) {
        super(bytes);
        this.scale = scale;
    }

    /**
     * The integer's bytes are reused with scale 0, so the decimal equals the integer.
     */
    public static DecimalValue fromBinary(BigIntegerValue bint) {
        return new DecimalValue(bint.getBytes(), 0);
    }
    
    public static DecimalValue fromBigDecimal(BigDecimal bigDec) {
        // BigDecimal.equals also compares scale, so only a zero of scale 0 returns ZERO; 0.00 goes
        // on and keeps scale 2.
        if (bigDec.equals(BigDecimal.ZERO)) return ZERO;
        byte[] bytes = bigDec.unscaledValue().toByteArray();
        bytes = normalizeBytes(bytes);
        return new DecimalValue(bytes, bigDec.scale());
    }

    public static DecimalValue fromDouble(double doubleValue) {
        if (Double.isInfinite(doubleValue) || Double.isNaN(doubleValue)) {
            throw new InternalException();
        }
        long bits = Double.doubleToLongBits(doubleValue); // Translate the double into sign, exponent, mantissa
        int sign = ((bits >> 63) == 0) ? 1 : -1;
        int expo = (int) ((bits >> 52) & 0x7ffL);
        // For exponent field 0 the fraction is shifted left once, which with the bias below gives
        // the true exponent 1 minus 1075; otherwise the implicit leading bit 2^52 is added.
        long mant = (expo == 0) ? (bits & 0xfffffffffffffL) << 1 : (bits & 0xfffffffffffffL) | 0x10000000000000L;
        // Now the value is sign * mant * 2^expo; for 0.5 the field is 1022, mant is 2^52 and expo
        // is -53.
        expo -= 1075;
        // Both +0.0 and -0.0 end here.
        if (mant == 0) return ZERO;
        // Dropping trailing zero bits keeps the products below short: 0.5 reduces to mant 1, expo
        // -1.
        while ((mant & 1) == 0) { // make low bit be odd
            mant >>= 1;
            expo += 1;
        }
        IntArrayList values = toIntList(longToBytes(mant));
        int scale = 0;
        // Since m*2^-k equals m*5^k/10^k, the scale becomes k and the mantissa is multiplied by
        // 5^k in chunks of at most 5^13 (1220703125), the largest power of 5 that fits an int; for
        // 0.5 this yields 5 with scale 1.
        if (expo < 0) {
            scale = -expo;
            while (expo < 0) {
                multiplyBy(values, (int)Math.pow(5, Math.min(13, -expo)));
                expo += 13;
            }
        } else if (expo > 0) {
            // Positive exponents multiply by 2 in chunks of up to 2^30, the largest power of two
            // that fits a positive int; Math.min shortens the last chunk.
            while (expo > 0) {
                multiplyBy(values, (int)Math.pow(2, Math.min(30, expo)));
                expo -= 30;
            }
        }
        if (sign < 0) negate(values);
        int size = values.size();
        // Each int word becomes four bytes in list order, and trimBytes then shortens the array.
        byte[] bytes = new byte[size << 2];
        for (int i = 0; i < size; i++) {
            ByteWriter.putInt(bytes, i << 2, values.get(i));
        }
        bytes = trimBytes(bytes);
        return new DecimalValue(bytes, scale);
    }
    
    public static DecimalValue fromLong(long l) {
        if (l == 0) return ZERO;
        byte[] bytes = longToBytes(l);
        return new DecimalValue(bytes, 0);
    }

    @Override
    public int typeCode() {
        return -21;
    }

    @Override
    public Object toJavaObject() {
        return decimalValue();
    }

    @Override
    public Object toObject() {
        return toJavaObject();
    }

    @Override
    public int getScale() {
        return scale;
    }
    
    @Override
    public int sizeInBytes() {
        return 48 + bytes.length;
    }
    
    @Override
    public Value add2(Value other) {
        switch (other.typeCode()) {
        case -21:
        case -16:
        case -13:
        case -12:
        case -11:
        case -10:
        case -9:
        case -8:
        case -6:
        case -5:
        case -4:
            // These codes are added exactly through BigDecimal, and the sum keeps BigDecimal.add's
            // scale.
            return fromBigDecimal(decimalValue().add(other.decimalValue()));
        case -18:
            float f2 = other.floatValue2();
            // A NaN float leaves this value unchanged, while an infinite one is returned as the
            // result.
            if (Float.isNaN(f2)) {
                return this;
            }
            if (f2 == Float.NEGATIVE_INFINITY || f2 == Float.POSITIVE_INFINITY) {
                // Result is infinite
                return other;
            }
            return fromBigDecimal(this.decimalValue().add(other.decimalValue()));
        case -19:
            // The double case follows the same rules as the float case.
            double d2 = other.doubleValue2();
            if (Double.isNaN(d2)) {
                return this;
            }
            if (d2 == Double.NEGATIVE_INFINITY || d2 == Double.POSITIVE_INFINITY) {
                // Result is infinite
                return other;
            }
            return fromBigDecimal(this.decimalValue().add(other.decimalValue()));
        default:
            // Any other type code returns this value unchanged.
            return this;
        }
    }

    @Override
    public Value divide2(long divisor) {
        // A quotient with no finite decimal form (for instance 1/3) is rounded to 34 digits; a
        // divisor of 0 throws ArithmeticException.
        return fromBigDecimal(decimalValue().divide(BigDecimal.valueOf(divisor), MathContext.DECIMAL128));
    }

    @Override
    public boolean isNonZero() {
        return !equals(ZERO);
    }

    @Override
    public int intValue2() {
        return decimalValue().intValue();
    }

    @Override
    public long longValue2() {
        return decimalValue().longValue();
    }
    
    @Override
    public BigInteger bigIntegerValue() {
        return decimalValue().toBigInteger();
    }

    @Override
    public float floatValue2() {
        return decimalValue().floatValue();
    }

    @Override
    public double doubleValue2() {
        return decimalValue().doubleValue();
    }

    @Override
    public BigDecimal decimalValue() {
        // Built once from the bytes and kept in the inherited cachedValue, so later conversions
        // reuse it.
        if (cachedValue == null) {
            cachedValue = toBigDecimal(bytes, scale);
        }
        return (BigDecimal)cachedValue;
    }

    public static BigDecimal toBigDecimal(byte[] bytes, int scale) {
        // new BigInteger(bytes) reads big-endian two's complement, so a leading byte of 0x80 or
        // more gives a negative unscaled value.
        bytes = normalizeBytes(bytes);
        return new BigDecimal(new BigInteger(bytes), scale);
    }
    
    @Override
    public void writeTo(ByteWriter writer) {
        writeDigits(bytes, scale, writer);
    }

    public static void writeDigits(byte[] bytes, int scale, ByteWriter writer) {
        int n = bytes.length;
        if (n == 1 && bytes[0] == 0) {
            // Max compression for zero values
            writer.writeByte(58);
        } else {
            // Scales 0 to 2 with up to 4 bytes fit in one tag, 59 + 3*(n-1) + scale, which runs
            // from 59 to 70 (2 bytes at scale 1 give 63); other values get tag 71 followed by the
            // scale and the byte count as ints.
            if (scale < 0 || scale > 2 || n > 4) {
                writer.writeByte(71);
                writer.writeInt(scale);
                writer.writeInt(n);
            } else {
                writer.writeByte(59 + 3 * (n - 1) + scale);
            }
            // The unscaled bytes follow the header in both forms.
            for (int i = 0; i < n; i++) {
                writer.writeByte(bytes[i]);
            }
        }
    }

    @Override
    public int compareTo(Object obj) {
        Value value = (Value)obj;
        switch (value.typeCode()) {
        case -19:
            DoubleValue dv = (DoubleValue)obj;
            // Infinite operands give -1 or 1; finite ones are converted exactly by fromDouble, so
            // no rounding affects the order.
            if (dv.isInfinite()) return dv.isNegative() ? -1 : 1;
            return compareDecimals(this, DecimalValue.fromDouble(dv.doubleValue2()));
        case -18:
            FloatValue fv = (FloatValue)obj;
            if (fv.isInfinite()) return fv.isNegative() ? -1 : 1;
            return compareDecimals(this, DecimalValue.fromDouble(fv.doubleValue2()));
        case -13:
        case -11:
        case -10:
        case -9:
        case -8:
        case -6:
        case -5:
        case -4:
            // These codes are compared through their long value at scale 0.
            return compareDecimals(this, DecimalValue.fromLong(value.longValue2()));
        case -16:
            return compareDecimals(this, DecimalValue.fromBinary((BigIntegerValue)obj));
        case -12:
            return compareDecimals(this, DecimalValue.fromBigDecimal(value.decimalValue()));
        case -21:
            return compareDecimals(this, (DecimalValue)value);
        case -2:
        case 0:
            // This value sorts after these two type codes.
            return 1;
        default:
            // Other types are asked to compare themselves and the sign is flipped.
            return -value.compareTo(this);
        }
    }

    @Override
    public int compareToValue(Object obj) {
        Value value = (Value)obj;
        switch (value.typeCode()) {
        case -19:
            DoubleValue dv = (DoubleValue)obj;
            // Unlike compareTo, finite doubles and floats are compared after converting this value
            // to double or float, so digits beyond that precision are ignored.
            if (dv.isInfinite()) return dv.isNegative() ? -1 : 1;
            return TypeHelper.compareDoubles(doubleValue2(), dv.doubleValue2());
        case -18:
            FloatValue fv = (FloatValue)obj;
            if (fv.isInfinite()) return fv.isNegative() ? -1 : 1;
            return TypeHelper.compareFloats(floatValue2(), fv.floatValue2());
        default:
            return super.compareToValue(obj);
        }
    }

    public static int compareDecimals(DecimalValue bd1, DecimalValue bd2) {
        int sign = bd1.sign;
        // When the inherited sign fields differ, bd1's sign is the result.
        if (sign != bd2.sign) return bd1.sign;
        // integerLength calls toString, which fills cachedChars, so it must run before cachedChars
        // is read below.
        int len1 = bd1.integerLength();
        int len2 = bd2.integerLength();
        if (len1 != len2) {
            // The absolute value of the number with more integer digits is greater
            return len1 > len2 ? sign: -sign;
        }
        char[] chars1 = bd1.cachedChars;
        // With equal integer lengths the digits are compared after trailing fraction zeros are
        // dropped: 1.50 and 1.5 both trim to length 3 and compare 0, while 1.5 against 1.25
        // differs at index 2. Multiplying by sign reverses the order for two negatives.
        len1 = trimmedLength(chars1, len1);
        char[] chars2 = bd2.cachedChars;
        len2 = trimmedLength(chars2, len2);
        int min = Math.min(len1, len2);
        for (int i = 0; i < min; i++) {
            int diff = chars1[i] - chars2[i];
            if (diff != 0) return diff * sign;
        }
        // When one string is a prefix of the other, the longer has more fraction digits and the
        // larger magnitude.
        return (len1 - len2) * sign;
    }

    // Length of the string without trailing fraction zeros (and without a trailing point)
    private static int trimmedLength(char[] chars, int integerLen) {
        int len = chars.length;
        // Zeros are removed only after integerLen, so "2.500" with integerLen 1 becomes "2.5" (3)
        // and "2.000" becomes "2." and then "2" (1).
        while (len > integerLen && chars[len - 1] == '0') {
            len--;
        }
        if (chars[len - 1] == '.') len--;
        return len;
    }
    
    private int integerLength() {
        // A string whose point sits at index 0 leaves 0 stored and is recomputed on every call.
        if (pointIndex == 0) {
            String s = toString();
            pointIndex = s.indexOf('.');
            if (pointIndex < 0) pointIndex = s.length();
        }
        return pointIndex;
    }
    
    @Override
    public String toString() {
        if (cachedChars == null) {
            // The char array is built once; each call returns a new String from it.
            cachedChars = super.toString().toCharArray();
        }
        return new String(cachedChars);
    }
}
