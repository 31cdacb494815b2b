/*
 * Holds an immutable key and value that can be written, read back, compared and unwrapped.
 * Ordering compares the key first. A plain value never compares equal to a pair.
 */
package com.fenvedex.engine;

/**
 * PairValue is an immutable value that holds a key and a value.
 */
public final class PairValue extends Value
{
	/**
	 * The key part of the pair.
	 */
	private final Value key;
	
	/**
	 * The value part of the pair.
	 */
	private final Value value;
	
	public PairValue(Value key, Value value)
	{
		this.key = key;
		this.value = value;
	}
	
	@Override
	public int getTypeCode()
	{
		return -52;
	}

	public Value getKey()
	{
		return key;
	}
	
	/**
	 * Returns a pair's key, or the argument itself for any other value.
	 */
	public static Value unwrapKey(Value value)
	{
		if (value instanceof PairValue)
		{
			return ((PairValue)value).key;
		}
		else
		{
			return value;
		}
	}
	
	public Value getValue()
	{
		return value;
	}
	
	public static Value unwrapValue(Value value)
	{
		if (value instanceof PairValue)
		{
			return ((PairValue)value).value;
		}
		else
		{
			return value;
		}
		
	}

	@Override
	public int getSize()
	{
		return 20 + key.getSize() + value.getSize();
	}
	
	@Override
	public void writeTo(ByteWriter out)
	{
		out.writeByte(122);
		key.writeTo(out);
		value.writeTo(out);
	}
	
	public static Value read(ByteReader in)
	{
		Value key = ValueTypes.read(in);
		Value value = ValueTypes.read(in);
		return new PairValue(key, value);
	}

	@Override
	public int compareTo(Object v)
	{
		if (v instanceof PairValue)
		{
			PairValue other = (PairValue)v;
			int code = key.compareTo(other.key);
			if (code != 0) return code;
			return value.compareTo(other.value);			
		}
		
		// Against a range, the key is compared to the range start, then the value to the range
		// end, as longs when the value is integral.
		if (v instanceof RangeValue)
		{
			RangeValue range = (RangeValue)v;
			
			Value start = range.getStart();
			
			int code = key.compareTo(start);
			if (code != 0) return code;
			
			if (value instanceof IntegralValue)
			{
				long x = value.getLongValue();
				long y = range.getEnd();
				return x > y ? 1 : (x == y ? 0 : -1);					
			}
			
			return value.compareTo(new IntValue(range.getEnd()));
		}
		
		Value val = (Value)v;
		int code = val.getTypeCode(); 
		// Lower type codes compare with the sign reversed. Otherwise a key at or above v sorts the
		// pair after v: a pair with key 5 follows a plain 5.
		if (code < -52) return -val.compareTo(this);		
		return key.compareTo(v) >= 0 ? 1 : -1;
	}

	@Override
	public int hashCode()
	{
		return getKey().hashCode();
	}

	@Override
	public DebugNode toNode()
	{
		DebugNode node = super.toNode();
		node.addChild(key.toNode().withName("Key"));
		node.addChild(value.toNode().withName("Value"));
		return node;
	}

	public String toString()
	{
		return key + "|" + value;
	}
}
