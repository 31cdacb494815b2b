/*
 * Converts between Java objects, integer type codes and the tagged binary form of Value objects.
 * Classes map to raw codes in two registries, and typeCode() raises codes below -64 by 64, so
 * wrapper and primitive classes share the codes that toValue() switches on. read() decodes one tag
 * byte: tags below 0x80 go to readByTag(), and higher tags carry a length and yield string or raw
 * byte values. The skip methods walk the same layout without building values. They use the
 * precomputed skipSizes table for fixed-size tags and skipComplex() for tags whose size depends on
 * further data, recursing into nested values.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.TrackableSysType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

public abstract class ValueTypes {

	// Class to type code and type code to class
	private static HashMapping classCodes = new HashMapping(47, 0.5f);
	/**
	 * Raw code to class, the reverse of classCodes; register() fills both.
	 */
	private static IntObjectMap codeClasses = new IntObjectMap(47, 0.5f);

	/**
	 * Keeps both registries in step; each class is stored under its raw, unfolded code.
	 */
	private static void register(Class type, int code) {
		classCodes.put(type, code);
		codeClasses.put(code, type);		
	}
	
	static {
		register(boolean.class, -2);
		register(char.class, -6);
		register(short.class, -9);
		register(int.class, -11);
		register(long.class, -13);
		register(float.class, -18);
		register(double.class, -19);
		register(String.class, -89);
		register(Date.class, -94);

		// Codes below -64 are folded by typeCode(): Boolean's -66 becomes -2, the same code as
		// boolean.
		register(Boolean.class, -66);
		register(byte.class, -5);
		
		register(Byte.class, -69);
		register(Short.class, -73);
		register(Character.class, -70);
		register(Integer.class, -75);
		register(Long.class, -77);
		register(BigInteger.class, -80);
		register(Float.class, -82);
		register(Double.class, -83);
		register(BigDecimal.class, -85);
		
		register(java.sql.Date.class, -96);
		register(Time.class, -97);
		register(Timestamp.class, -98);		
	}

	/**
	 * Number of bytes to skip after each of the 256 tags, used by
	 * skipTagged() and skipOne(). -1 marks tags handled by skipComplex().
	 */
	private static int[] skipSizes = new int[256];
	static {
		// 0xFFFFFFFF is -1 as an int, the marker for tags that need skipComplex().
		int[] sizes = skipSizes; {
			// Preset all tags as handled separately
			Arrays.fill(sizes, 0xFFFFFFFF);
			// Set tag groups from table
			int[][] dataSets = Value.sizeGroups;
			// The index of each group in Value.sizeGroups is the byte count skipped for every tag
			// it lists.
			for (int i = 0; i < dataSets.length; i++) {
				int[] set = dataSets[i];
				for (int tag : set) {
					sizes[tag] = i;
				}
			}
			// Tags with the length in the low bits
			for (int i = 0; i < 63; i++) {
				// i stops at 62, so tags 0x80 to 0xBE and 0xC0 to 0xFE get their low six bits as
				// size; this loop does not set 0xBF or 0xFF, which skipComplex() handles with
				// skipBytes().
				sizes[0x80 | i] = i;
				sizes[0xC0 | i] = i;
			}
		}
	}
	
	public static Value toValue(Object obj) {
		// A Value passes through unchanged, and null maps to the shared NullValue.
		if (obj == null) return NullValue.INSTANCE;
		if (obj instanceof Value) return (Value) obj;		
		// An unregistered class gets code 1, which toValue(obj, code) rejects with
		// InternalException.
		return toValue(obj, typeCode(obj.getClass()));
	}
	
	public static Value toValue(Object obj, int code) {
		// Expects folded codes as returned by typeCode(); an object of another class than the code
		// implies fails its cast with ClassCastException.
		switch (code) {
			case -2: return BooleanLiteral.of((Boolean) obj);
			case -6: return CharValue.of(((Character) obj).charValue());
			case -5: return ByteValue.of(((Byte) obj).byteValue());
			case -9: return ShortValue.of(((Short) obj).shortValue());
			case -11: return IntValue.of((Integer) obj);
			case -13: return LongValue.of((Long) obj);
			case -16: return BigIntegerValue.fromBigInteger((BigInteger) obj);
			case -18: return FloatValue.fromFloat((Float) obj);
			case -19: return DoubleValue.fromDouble((Double) obj);
			case -21: return DecimalValue.fromBigDecimal((BigDecimal) obj);
			case -25: return StringValue.of((String) obj);
			case -35:
			case -34:
			case -33:
			case -32:
			case -30:
				// Timestamp is tested first because it is a subclass of java.util.Date; the other
				// date classes go through the Date constructor.
				if (obj instanceof Timestamp) {
					Timestamp ts = ((Timestamp) obj);
					// Only Timestamp keeps sub-millisecond precision: whole seconds from getTime()
					// (rounded down, as the nanosecond field is never negative) plus that field.
					return new DateValue(Math.floorDiv(ts.getTime(), 1000L), ts.getNanos());
				} else {
					return new DateValue((Date) obj);
				}
			default:
				throw new InternalException();
		}
	}

	public static Value fromLong(long value, int code) {
		// Narrowing codes truncate: value 300 with code -5 becomes (byte) 44.
		switch (code) {
			case -12: return UnsignedLongValue.of(value);
			case -10: return UnsignedIntValue.of(value);
			case -4: return UnsignedByteValue.of((int) value);
			case -6: return CharValue.of((char) value);
			case -5:	return ByteValue.of((byte) value);
			case -8: return UnsignedShortValue.of((int) value);
			case -9: return ShortValue.of((short) value);
			case -11: return IntValue.of((int) value);
			case -13: return LongValue.of(value);
			case -16: return BigIntegerValue.fromLong(value);
			case -18: return FloatValue.fromLong(value);
			case -19: return DoubleValue.fromLong(value);
			case -21: return DecimalValue.fromLong(value);
			default:
				throw new InternalException();
		}
	}

	public static int typeCode(Class type) {
		int code = rawTypeCode(type);
		// Integer.class is registered as -75 and returns -11, the same as int.class; codes from
		// -64 upward pass through unchanged.
		return (code < -64) ? code + 64 : code;
	}

	public static int rawTypeCode(Class type) {
		// Classes implementing TrackableSysType take the code of their direct superclass, one
		// level up only.
		if (TrackableSysType.class.isAssignableFrom(type)) {
			type = type.getSuperclass();
		}
		Object code = classCodes.get(type);
		if (code != null) return (Integer) code;
		return 1; // not a registered class
	}

	/**
	 * Looks up the raw code as registered, so -75 gives Integer.class while -11 gives int.class.
	 */
	public static Class classForCode(int code) {
		return (Class) codeClasses.get(code);
	}

	public static Value read(ByteReader in) {
		return read(in.readUnsignedByte(), in);
	}
	
	public static Value read(int code, ByteReader in) {
		// Tags below 0x80 are decoded case by case; at or above it the tag itself feeds
		// readLength() and the payload is read as plain bytes.
		if (code < 0x80) return readByTag(code, in);
			
		byte[] data = in.readBytes(in.readLength(code));
		// 0xC0 and up give raw bytes with a null prefix, and 0x80 to 0xBF give a string.
		if (code >= 0xC0) {
			return new RawBytesValue(null, data);
		} else {
			return new StringValue(data);
		}
	}
	
	public static Value readByTag(int tag, ByteReader in) {
		// Each tag fixes both the value class and the width of its payload; ZERO and NAN tags read
		// nothing after the tag.
		switch (tag) {
			case 0x00: return NullValue.INSTANCE;
			case 0x01: return BooleanLiteral.FALSE;
			case 0x02: return BooleanLiteral.TRUE;
			case 0x03: return UnsignedByteValue.ZERO;
			case 0x04: return new UnsignedByteValue(in.readUnsignedByte());			
			case 0x05: return ByteValue.ZERO;
			case 0x06: return new ByteValue(in.readByte());
			case 0x07: return CharValue.ZERO;
			case 0x08: return new CharValue(in.readByte());
			case 0x09: return new CharValue(in.readUnsignedShort());
			case 0x0D: return UnsignedShortValue.ZERO;
			case 0x0E: return new UnsignedShortValue(in.readUnsignedByte());
			case 0x0F: return new UnsignedShortValue(in.readUnsignedShort());
			case 0x10: return ShortValue.ZERO;
			case 0x11: return new ShortValue(in.readByte());
			case 0x12: return new ShortValue(in.readShort());
			case 0x13: return UnsignedIntValue.ZERO;
			case 0x14: return new UnsignedIntValue(in.readUnsignedByte());
			case 0x15: return new UnsignedIntValue(in.readUnsignedShort());
			case 0x16: return new UnsignedIntValue(in.readInt24());
			case 0x17: return new UnsignedIntValue(in.readUnsignedInt());
			case 0x18: return IntValue.ZERO;
			case 0x19: return new IntValue(in.readByte());
			case 0x1A: return new IntValue(in.readShort());
			case 0x1B: return new IntValue(in.readInt24());
			case 0x1C: return new IntValue(in.readInt());
			case 0x1D: return UnsignedLongValue.ZERO;
			case 0x1E: return new UnsignedLongValue(in.readUnsignedByte());
			case 0x1F: return new UnsignedLongValue(in.readUnsignedShort());
			case 0x20: return new UnsignedLongValue(in.readInt24());
			case 0x21: return new UnsignedLongValue(in.readUnsignedInt());
			case 0x22: return new UnsignedLongValue(in.readLong());
			case 0x23: return LongValue.ZERO;
			case 0x24: return new LongValue(in.readByte());
			case 0x25: return new LongValue(in.readShort());
			case 0x26: return new LongValue(in.readInt24());
			case 0x27: return new LongValue(in.readInt());
			case 0x28: return new LongValue(in.readLong());
			case 0x29: return BigIntegerValue.ZERO;
			case 0x2A: return new BigIntegerValue(in.readBytes(1));
			case 0x2B: return new BigIntegerValue(in.readBytes(2));
			case 0x2C: return new BigIntegerValue(in.readBytes(3));
			case 0x2D: return new BigIntegerValue(in.readBytes(4));
			case 0x2E: return new BigIntegerValue(in.readBytes());
			case 0x30: return FloatValue.ZERO;
			case 0x31: return new FloatValue(in.readByte());
			case 0x32: return new FloatValue(in.readShort());
			case 0x33: return new FloatValue(in.readFloat());
			case 0x34: return FloatValue.NAN;
			case 0x35: return DoubleValue.ZERO;
			case 0x36: return new DoubleValue(in.readByte());
			case 0x37: return new DoubleValue(in.readShort());
			case 0x38: return new DoubleValue(in.readDouble());
			case 0x39: return DoubleValue.NAN;
			case 0x3A: return DecimalValue.ZERO;
			case 0x3B: return new DecimalValue(in.readBytes(1), 0);
			case 0x3C: return new DecimalValue(in.readBytes(1), 1);
			case 0x3D: return new DecimalValue(in.readBytes(1), 2);
			case 0x3E: return new DecimalValue(in.readBytes(2), 0);
			case 0x3F: return new DecimalValue(in.readBytes(2), 1);
			case 0x40: return new DecimalValue(in.readBytes(2), 2);
			case 0x41: return new DecimalValue(in.readBytes(3), 0);
			case 0x42: return new DecimalValue(in.readBytes(3), 1);
			case 0x43: return new DecimalValue(in.readBytes(3), 2);
			case 0x44: return new DecimalValue(in.readBytes(4), 0);
			case 0x45: return new DecimalValue(in.readBytes(4), 1);
			case 0x46: return new DecimalValue(in.readBytes(4), 2);
			case 0x47:
				int scale = in.readVarInt();
				return new DecimalValue(in.readBytes(), scale);
			case 0x49: return new DateValue(in.readShort());
			case 0x4A: return new DateValue(in.readInt());
			// Multiplied by 1000L in long arithmetic, so the int payload cannot overflow before
			// widening.
			case 0x4B: return new DateValue(in.readInt() * 1000L);
			case 0x4C: return new DateValue(in.readLong() * 1000L);
			case 0x4D: return new DateValue(in.readCompactLong());
			case 0x4E:
			case 0x50: return new DateValue(in.readLong());
			case 0x4F:
				long lt = in.readLong();
				// The long is split by ten million, and the remainder is scaled by 100, in the
				// (seconds, nanos) order toValue() uses for Timestamp: 12345678901 gives 1234 and
				// 567890100.
				return new DateValue(lt / 10000000L, (int) (lt % 10000000L) * 100);
			// An unsigned 24-bit payload times 10 stays below 2^31, so the int product does not
			// overflow.
			case 0x51: return new DateValue((long) (10 * in.readUnsignedInt24()));
			case 0x52: return new DateValue(in.readLong(), in.readInt());
			case 0x54: return new EnumTypeValue(in.readUnsignedByte(), in.readUnsignedByte());
			case 0x55: return new EnumTypeValue(in.readUnsignedShort(), in.readUnsignedByte());
			case 0x56: return new EnumTypeValue(in.readTypeId(), in.readVarLong());
			case 0x57: return new LongEnumIdValue(in.readTypeId(), in.readVarLong());
			case 0x58: return new EnumSysType(in.readTypeId(), in.readString());
			case 0x5A: return new ReferenceValue(in.readUnsignedByte(), new IntValue(in.readInt24()));
			case 0x5B: return new ReferenceValue(in.readUnsignedShort(), new IntValue(in.readInt24()));
			case 0x5C: return new ReferenceValue(in.readUnsignedByte(), new IntValue(in.readInt()));
			case 0x5D: return new ReferenceValue(in.readUnsignedShort(), new IntValue(in.readInt()));
			case 0x5E: return new ReferenceValue(in.readUnsignedByte(), new LongValue(in.readInt24()));
			case 0x5F: return new ReferenceValue(in.readUnsignedShort(), new LongValue(in.readInt24()));
			case 0x60: return new ReferenceValue(in.readUnsignedByte(), new LongValue(in.readInt()));
			case 0x61: return new ReferenceValue(in.readUnsignedShort(), new LongValue(in.readInt()));
			case 0x62: return new ReferenceValue(in.readUnsignedByte(), new LongValue(in.readLong()));
			case 0x63: return new ReferenceValue(in.readUnsignedShort(), new LongValue(in.readLong()));
			case 0x64:
				int typeId = in.readTypeId();
				// The nested tagged value is read recursively, so a reference can wrap any value
				// kind.
				Value reference = read(in);
				return new ReferenceValue(typeId, reference);
			case 0x66: return TypeValue.of(in.readTypeId());
			// Small integers are packed through intValue() into raw bytes rather than an IntValue.
			case 0x67: return intValue(in.readUnsignedByte());
			case 0x68: return intValue(in.readUnsignedShort());
			case 0x69: return SpecialValue.of(in.readCode());
			case 0x6A: return Constants.INSTANCE;
			case 0x6B:
				// Returns null after consuming the number, so callers of read() must handle a null
				// result.
				in.skipVarNumber();
				return null;
			case 0x6C:
				long value = in.readLong();
				LongValueSource source = in.getValueSource();
				// With a value source on the reader, the id is resolved through it; without one, a
				// LongRefValue keeps the raw id.
				if (source != null) {
					return (Value) source.resolve(value);		 
				}
				return new LongRefValue(value);
			case 0x70: return new ComparableValue(2, in);
			case 0x71: return new ComparableValue(3, in);
			case 0x72: return new ComparableValue(4, in);
			case 0x73: return new ComparableValue(5, in);
			case 0x74: return new ComparableValue(6, in);
			case 0x75: return new ComparableValue(in.readVarInt(), in);
			case 0x78: return ExpressionValue.read(in);
			case 0x79:
				RangeValue range = RangeValue.read(in);
				// Ranges come back normalized only when the reader asks for it.
				return (in.isNormalizing()) ? range.normalized() : range;
			case 0x7A: return PairValue.read(in);
			case 0x7B: return RawBytesValue.read(in);
			case 0x7C: return IntervalUnitValue.read(in);
			case 0x7D: return PageRecord.read(in);
			case 0x7E: return LeafEntry.read(in);
			default:
				throw new InternalException();
		}
	}

	public static Value skipValueAt(ByteReader in, int position) {
		// Seeks to the position and returns the value decoded there, leaving the reader just after
		// it.
		in.seek(position);
		return read(in);
	}
	
	/**
	 * Advances the reader past multiple values based on their tags.
	 * Counterpart to <i>read</i>.
	 * 
	 * @param in ByteReader to be advanced
	 * @param count number of values to advance
	 */
	public static void skipValues(ByteReader in, int count) {
		// count is tested after the body, so a count of 0 or less still skips one value.
		do {
			skipTagged(in.readUnsignedByte(), in);
		} while (--count > 0);
	}
	
	/**
	 * Advances the reader past a single value based on value tag.
	 * Counterpart to <i>read</i>. 
	 * 
	 * @param tag of value to advance
	 * @param in ByteReader to be advanced
	 */
	public static void skipTagged(int tag, ByteReader in) {
		int size;
		// Fixed-size tags skip their precomputed byte count; -1 entries fall through to
		// skipComplex().
		if ((size = skipSizes[tag]) >= 0) {
			in.skip(size); return;
		}
		skipComplex(tag, in);
	}

	public static void skipRepeated(ByteReader in, int count) {
		do {
			// Same loop built on readNextTag() and skipFromTag(); complex tags still fall back to
			// skipComplex(), which skips nested values through skipValues().
			skipOne(in.readNextTag(), in);
		} while (--count > 0);
	}

	public static void skipOne(int tag, ByteReader in) {
		int size;
		if ((size = skipSizes[tag]) >= 0) {
			in.skipFromTag(size); return;
		}
		skipComplex(tag, in);
	}

	private static void skipComplex(int tag, ByteReader in) {
		switch (tag) {
			// Each case consumes what the matching readByTag() case reads, with nested values
			// skipped through skipValues().
			case 0x64: in.skipTypeId(); skipValues(in, 1); return;
			case 0x66: in.skipTypeId(); return;
			case 0x56: 
			case 0x57: in.skipTypeId(); in.skipVarNumber(); return;
			case 0x6B: in.skipVarNumber(); return;
			case 0x47: in.skipVarNumber(); in.skipBytes(); return;
			case 0x58: in.skipTypeId(); in.skipString(); return;
			case 0xBF:
			case 0xFF:
			case 0x2E: in.skipBytes(); return;
			// A prefix value is skipped only when the reader reports one, before the byte payload.
			case 0x7B: if (in.hasPrefixValue()) skipValues(in, 1); in.skipBytes(); return;
			case 0x7C: in.skip(1); skipValues(in, 1); in.skipVarNumber(); return;
			case 0x7D: in.skip(1); skipValues(in, 1); in.skipVarNumber(); in.skipBytes(); return;
			case 0x7E: in.skip(1); skipValues(in, 2); return;
			case 0x78:
			case 0x7A: skipValues(in, 2); return; 
			case 0x75: skipValues(in, in.readVarInt()); return;
			// A range is one nested value followed by four variable-length numbers.
			case 0x79: skipValues(in, 1); for (int i = 4; i-- > 0;) in.skipVarNumber(); return;
			case 0x70:
			case 0x71:
			case 0x72:
			case 0x73:
			// tag - 110 maps 0x70 to 0x74 onto 2 to 6 nested values, the counts ComparableValue
			// receives in readByTag().
			case 0x74: skipValues(in, tag - 110); return;
			default:
				throw new InternalException();	
		}
	}

	private static RawBytesValue intValue(int value) {
		// The int is followed by a zero byte and stored with a NullValue prefix.
		ByteBuilder out = new ByteBuilder(8);
		out.writeInt(value);
		out.writeByte(0);
		return new RawBytesValue(NullValue.INSTANCE, out.toByteArray());
	}

	public static Value fromHex(String data) {
		final char[] chars = data.toCharArray();
		final byte[] bytes = new byte[(chars.length + 1) / 2];
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			// Only digits and upper-case letters decode as hex: 'A' (0x41) minus 0x37 gives 10,
			// and '7' minus 0x30 gives 7.
			int digit = ch - ((ch > '9') ? 0x37 : 0x30);
			// Even positions fill the high nibble and odd ones the low, so "1F" gives 0x10 + 0x0F
			// = 31; an odd-length string leaves the last low nibble zero.
			int bits = (i % 2 == 0) ? digit << 4 : digit;
			// The compound assignment narrows to byte, so 0xF0 + 0x0F still yields the bit pattern
			// 0xFF.
			bytes[i / 2] += bits;
		}
		// The decoded bytes must hold one tagged value starting at the first byte.
		return read(new ByteReader(bytes));
	}
	
}
