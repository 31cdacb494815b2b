/*
 * Matches values whose string, or the chosen component of a composite value, starts with a prefix
 * taken from the cursor's key value.
 */
package com.fenvedex.engine;

/**
 * A search for all values whose string values start with a given string
 * prefix.
 */
public final class PrefixSearch extends SearchCondition
{
	private String prefix;

	public PrefixSearch(int n, Schema schema, Cursor cursor, Object val)
	{
		super(n, schema, cursor, val);
	}

	@Override
	public double getCost()
	{
		// Searching on the first key component costs 3; a later component costs 100 and needs a
		// child filter.
		return (keyIndex == 0) ? 3 : 100;
	}

	@Override
	public void setKey(Object newKey)
	{
		if (child != null)
		{
			child.setKey(null);
		}

		prefix = (String)cursor.getKeyValue().getJavaValue();
		setStartKey(prefix);
	}

	@Override
	public Filter getChild()
	{
		return (keyIndex == 0) ? null : createChildFilter();
	}

	@Override
	public boolean matches(int storeId, Value val)
	{
		if (keyIndex > 0 || val instanceof ComparableValue)
		{
			val = ((ComparableValue)val).getComponents()[keyIndex];
		}

		String key = (String)val.getJavaValue();
		
		// A null string or an unset prefix never matches.
		return (key != null &&
				prefix != null &&
				key.startsWith(prefix));
	}

	public String toString()
	{
		return "[" + startKey + "->...(excl)]";
	}
}
