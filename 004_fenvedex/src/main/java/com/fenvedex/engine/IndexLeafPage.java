package com.fenvedex.engine;

/**
 * A page writer of index tree leaf pages.
 */
public final class IndexLeafPage extends PageWriter
{
	private Value lastKey;

	public IndexLeafPage(PageSource ps, Tree tree, Pointer pointer, Page page)
	{
		super(ps, tree, pointer, page);
	}

	@Override
	void fillRange(final int from, final int to)
	{
		ByteReader in = reader;
		in.setOffset(from);
		Value firstKey = readValue(in);

		Value v = readValue(in);
		putEntry(firstKey, v, true);

		while (in.getOffset() < to)
		{
			v = readValue(in);
			putEntry(firstKey, v, true);
		}
	}

	@Override
	void removeEntry(Request r, boolean first)
	{
		final int code = r.getCode();

		if (code != 1)
		{
			Logger log = owner.getContext().getConfig().getLogger("store");

			log.logLine("*** Attempt to remove a non existing index entry:");
			log.logLine("BTree ID: " + owner.getBTree().getId());
			log.logLine("BTree Name: " + owner.getBTree().getName());
			log.logLine("BTree Page: " + currentPage.getPageNumber());

			log.logLine("Request code: " + code);

			log.logLine("Request Key: " + r.getKey());
			log.logLine("Request Key Code: " + r.getKey().getTypeCode());

			log.logLine("Request Real Key: " + r.getRealKey());
			log.logLine("Request Real Key Code: " + r.getRealKey().getTypeCode());

			Value sKey = LongRefValue.toSmallValue(r.getRealKey());

			log.logLine("Request Small Key: " + sKey);
			log.logLine("Request Small Key Code: " + sKey.getTypeCode());

			if (r instanceof LeafEntry)
			{
				LeafEntry le = (LeafEntry)r;
				log.logLine("Request Value: " + le.getValue());
			}

			InternalException.assertTrue(code == 1);
		}

		putEntry(r.getKey(), ((LeafEntry)r).getValue(), first);
		owner.entryAdded();
	}

	@Override
	int mergeEntries(int n, final Value key, int ibk, final ValueList ef, int rk, final int to)
	{
		final ByteReader in = reader;
		in.setOffset(ibk);

		final Value keySmall = LongRefValue.toSmallValue(key);
		Value v1 = readValue(in);
		
		final int ak = currentPage.getEntryOffset(n + 1);
		
		boolean first = true;
		LeafEntry em2 = (LeafEntry)ef.get(rk);

		do
		{
			final Value v2 = em2.getValue();
			int code = PairValue.unwrapValue(LongRefValue.toSmallValue(v1)).compareTo(v2);
						
			if (code > 0)
			{
				putEntry(em2.getKey(), em2.getValue(), first);
				first = false;
				owner.entryAdded();
				rk++;
			}
			else
			{
				if (code == 0)
				{
					InternalException.assertTrue(em2.getCode() == 4);
					owner.entryRemoved();
					if (v1 instanceof LongRefValue) releaseRef((LongRefValue)v1);
					rk++;
				}
				else
				{
					putEntry(key, v1, first);
					first = false;
				}
				
				if (in.getOffset() == ak)
				{
					if (first && key instanceof LongRefValue) releaseRef((LongRefValue)key);
					return rk;
				}
				
				v1 = readValue(in);
			}
			
			if (code >= 0)
			{
				if (rk == to)
				{
					break;
				}
				
				em2 = (LeafEntry)ef.get(rk);
			}
		}
		while (keySmall.compareTo(em2.getKey()) == 0);

		putEntry(keySmall, v1, first);
			
		if (in.getOffset() < ak)
		{
			// Add all the remaining values of the page into the entry
			int rsize = ak - in.getOffset();
						
			if (rsize <= capacity - getWriteOffset() - 2) 
			{
				copyBytes(in.getBaseOffset(), in.getOffset(), rsize);
			}
			else
			{
				do
				{
					putEntry(keySmall, readValue(in), false);
				}
				while (in.getOffset() < ak);
			}
		}

		return rk;
	}

	/**
	 * Starts a new key entry, or appends the value to the entry of the last key.
	 */
	private void putEntry(Value key, Value value, boolean first)
	{
		final Value smallKey = LongRefValue.toSmallValue(key);

		if (first)
		{
			final Value last = this.lastKey;

			if (last == null || smallKey.compareTo(last) != 0)
			{
				putEntryChecked(key, value);
				lastKey = smallKey;
				return;
			}
		}

		putNewEntry(smallKey, value);
	}

	private void putEntryChecked(Value key, Value value)
	{
		beginEntry();

		if (!tryPutEntry(key, value))
		{		
			startNewPage(key);

			boolean res = tryPutEntry(key, value);
			InternalException.assertTrue(res);
		}
		
		endEntry();
	}

	private boolean tryPutEntry(Value key, Value value)
	{
		writeValue(key, 256);
		writeValue(value, 256);
		return !isOverflow();
	}

	/**
	 * Adds a value to the entry of the last key.
	 */
	private void putNewEntry(Value key0, Value value0)
	{
		if (owner.getBTree().isUnique())
		{
			throw ErrorMessages.uniqueViolation.create(owner.getBTree().getName(), key0.toString());
		}
				
		final Value value = LongRefValue.toSmallValue(value0);
		final Value k;
		Value v;

		if (value instanceof PairValue)
		{
			PairValue pair = (PairValue)value;
			k = pair.getKey();
			v = pair.getValue();
		}
		else
		{
			k = key0;
			v = value0;
		}
		
		final int bk = getWriteOffset();
		boolean typeChange = keyTypeChanged(k);
	
		if (typeChange)
		{
			Value equalPair = newPair(k, v);
			writeValue(equalPair, 256);
		}
		else
		{
			writeValue(v, 256);
		}

		if (isOverflow())
		{
			setWriteOffset(bk);

			beginEntry();

			Value newKey = newPair(k, v);
			startNewPage(newKey);
			
			if (typeChange)
			{
				putEntryChecked(lastKey, newKey);
			}
			else
			{
				putEntryChecked(k, v);
			}
		}
	}

	private boolean keyTypeChanged(Value key)
	{
		if (!(key instanceof ComparableValue))
		{
			return key.getClass() != lastKey.getClass();
		}
		
		Value[] k1 = ((ComparableValue)key).getComponents();
		Value[] k2 = ((ComparableValue)lastKey).getComponents();
		
		for (int i = 0; i < k1.length; i++)
		{
			if (k1[i].getClass() != k2[i].getClass()) return true;
		}
		
		return false;
	}

	/**
	 * Adjusts the split location computed by the super class, moving it back
	 * to the entry before the split entry when the available space allows it.
	 */
	@Override
	PageWriter.Split adjustSplit(Page p, int skipped)
	{
		final PageWriter.Split split = super.adjustSplit(p, skipped);
		final int n = split.entryIndex;
		final int hk = split.splitOffset;

		final int ik = p.getEntryOffset(n - 1);
		reader.reset(p.getBytes(), ik);

		ValueTypes.skipValues(reader, 1);

		final int fk = reader.getOffset();
		final int fsize = fk - ik;
		final int free = skipped - split.usedBytes - fsize - 2;

		if (free <= 0)
		{
			return split;
		}
		
		final int sk = hk - free;
		final int tk;

		do
		{
			ValueTypes.skipValues(reader, 1);
		}
		while (reader.getOffset() <= sk);

		tk = reader.getOffset();

		if (tk >= hk)
		{
			return split;
		}
		
		split.entryIndex = n - 1;
		split.splitOffset = ik;
		split.entryCount += 1;
		split.movedBytes += hk - tk + fsize;
		split.usedBytes += hk - tk + fsize;
		split.keySize = fsize;
		split.keyEnd = tk;
		split.dataEnd = hk - (hk - tk) - fsize;

		return split;
	}
}
