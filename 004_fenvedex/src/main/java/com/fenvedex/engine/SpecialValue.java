package com.fenvedex.engine;

/**
 * SpecialValues are immutable values that indicate special values like a
 * <code>null</code> element in Collections, an empty Collection, and fall outs.
 */
public final class SpecialValue extends Value
{	
	/**
	 * The value.
	 */
	private int value;

	public static final SpecialValue nullElement   = new SpecialValue(0);
	public static final SpecialValue emptyCollection = new SpecialValue(1);
	public static final SpecialValue fallout = new SpecialValue(2);
	
	public SpecialValue(int value)
	{
		this.value = value;
	}
	
	public static SpecialValue forCode(int code)
	{
		if (code == 0) 	return nullElement;
		if (code == 1)  return emptyCollection;
		InternalException.assertTrue(code == 2);
		return fallout;
	}
	
	@Override
	public final int getTypeCode()
	{
		return -43;
	}

	/**
	 * Returns a fixed storage size.
	 * 
	 * @return Fixed storage size
	 */
	@Override
	public int getSize()
	{
		return 20;
	}

	/**
	 * Writes the value into ByteWriter.
	 * 
	 * @param out ByteWriter to write the value
	 */
	@Override
	public void writeTo(ByteWriter out)
	{
		writeValue(value, out);
	}
	
	public static void writeValue(long value, ByteWriter out)
	{
		out.writeByte(105);
		out.writeByte((byte)value);
	}

	/**
	 * Compares the values.
	 * 
	 * @param v A second value to compare
	 */
	@Override
	public int compareTo(Object v)
	{
		if (v == this)
		{
			return 0;
		}

		if (v instanceof SpecialValue)
		{
			return value - ((SpecialValue)v).value;
		}
		
		Value v2 = (Value)v;
			
		if (v2.getTypeCode() > -43)
		{
			return 1;
		}
		
		return -v2.compareTo(this);
	}
	

	/**
	 * Returns a fixed hash code.
	 * 
	 * @return The hash code
	 */
	@Override
	public int hashCode()
	{
		return 29*29;
	}

	@Override
	public DebugNode toNode()
	{
		DebugNode node = super.toNode();
		node.addChild(new DebugNode("Value", value));
		return node;
	}

	public String toString()
	{
		if (this == nullElement)
		{
			return "<null element>";
		}
		else if (this == emptyCollection)
		{
			return "<empty Collection>";
		}
		else
		{
			InternalException.assertTrue(this == fallout);
			return "<fallout>";
		}
	}
}
