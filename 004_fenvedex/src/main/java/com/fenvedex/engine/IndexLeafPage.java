/*
 * Writes index leaf pages in which each entry is one key followed by one or more values.
 * fillRange, removeEntry and mergeEntries all pass key/value pairs to putEntry. putEntry opens a
 * new entry when the key differs from lastKey; otherwise it appends the value to the open entry
 * through putNewEntry. Both paths move to a new page when a write overflows. adjustSplit can move
 * a page split back into the previous entry when space allows.
 */
package com.fenvedex.engine;

/**
 * A page writer of index tree leaf pages.
 */
public final class IndexLeafPage extends PageWriter
{
	/**
	 * Small form of the key of the entry being written. It is null until the first entry; putEntry
	 * compares against it to decide whether a value opens a new entry or extends this one.
	 */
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
		// The key is read once and every value up to the end offset is written under it, so only
		// the first value can open an entry.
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
	void removeEntry(Request request, boolean first)
	{
		final int code = request.getCode();

		// A request code other than 1 logs the request's key forms and value to the store logger
		// and then fails the assertion, so only code-1 requests reach putEntry.
		if (code != 1)
		{
			Logger log = owner.getContext().getConfig().getLogger("store");

			log.logLine("*** Attempt to remove a non existing index entry:");
			log.logLine("BTree ID: " + owner.getBTree().getId());
			log.logLine("BTree Name: " + owner.getBTree().getName());
			log.logLine("BTree Page: " + currentPage.getPageNumber());

			log.logLine("Request code: " + code);

			log.logLine("Request Key: " + request.getKey());
			log.logLine("Request Key Code: " + request.getKey().getTypeCode());

			log.logLine("Request Real Key: " + request.getRealKey());
			log.logLine("Request Real Key Code: " + request.getRealKey().getTypeCode());

			Value smallKey = LongRefValue.toSmallValue(request.getRealKey());

			log.logLine("Request Small Key: " + smallKey);
			log.logLine("Request Small Key Code: " + smallKey.getTypeCode());

			if (request instanceof LeafEntry)
			{
				LeafEntry le = (LeafEntry)request;
				log.logLine("Request Value: " + le.getValue());
			}

			InternalException.assertTrue(code == 1);
		}

		putEntry(request.getKey(), ((LeafEntry)request).getValue(), first);
		owner.entryAdded();
	}

	/**
	 * Merges sorted requests, from requestIndex on, into the values of page entry n and returns
	 * the index of the first request not used. Each page value, unwrapped from any pair, is
	 * compared to the request value. A smaller page value is kept, a greater one lets the request
	 * be written first, and an equal one must meet a request with code 4 and is dropped.
	 */
	@Override
	int mergeEntries(int n, final Value key, int valueOffset, final ValueList requests, int requestIndex, final int to)
	{
		final ByteReader in = reader;
		in.setOffset(valueOffset);

		final Value keySmall = LongRefValue.toSmallValue(key);
		Value pageValue = readValue(in);
		
		final int entryEnd = currentPage.getEntryOffset(n + 1);
		
		boolean first = true;
		LeafEntry request = (LeafEntry)requests.get(requestIndex);

		do
		{
			final Value requestValue = request.getValue();
			int code = PairValue.unwrapValue(LongRefValue.toSmallValue(pageValue)).compareTo(requestValue);
						
			if (code > 0)
			{
				putEntry(request.getKey(), request.getValue(), first);
				first = false;
				owner.entryAdded();
				requestIndex++;
			}
			else
			{
				if (code == 0)
				{
					InternalException.assertTrue(request.getCode() == 4);
					owner.entryRemoved();
					if (pageValue instanceof LongRefValue) releaseRef((LongRefValue)pageValue);
					requestIndex++;
				}
				else
				{
					putEntry(key, pageValue, first);
					first = false;
				}
				
				// End of the page entry: if nothing was written for this key (first still true), a
				// long-reference key is released because no entry holds it.
				if (in.getOffset() == entryEnd)
				{
					if (first && key instanceof LongRefValue) releaseRef((LongRefValue)key);
					return requestIndex;
				}
				
				pageValue = readValue(in);
			}
			
			if (code >= 0)
			{
				// Requests are used up; the pending page value is written after the loop.
				if (requestIndex == to)
				{
					break;
				}
				
				request = (LeafEntry)requests.get(requestIndex);
			}
		}
		while (keySmall.compareTo(request.getKey()) == 0);

		// Writes the page value left pending when the loop ended on a greater value or on the last
		// request.
		putEntry(keySmall, pageValue, first);
			
		if (in.getOffset() < entryEnd)
		{
			// Add all the remaining values of the page into the entry
			int rsize = entryEnd - in.getOffset();
						
			// The remaining values are copied as raw bytes when they fit with 2 bytes to spare.
			// Otherwise they are written one by one, so the append path can move to a new page on
			// overflow.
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
				while (in.getOffset() < entryEnd);
			}
		}

		return requestIndex;
	}

	/**
	 * Starts a new key entry, or appends the value to the entry of the last key.
	 */
	private void putEntry(Value key, Value value, boolean first)
	{
		final Value smallKey = LongRefValue.toSmallValue(key);

		// With first false, or when the key equals lastKey, the value is appended to the open
		// entry.
		if (first)
		{
			if (lastKey == null || smallKey.compareTo(lastKey) != 0)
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

		// On overflow the entry is rewritten on a new page; a second overflow fails the assertion,
		// so one key and value must fit an empty page.
		if (!tryPutEntry(key, value))
		{		
			startNewPage(key);

			InternalException.assertTrue(tryPutEntry(key, value));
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
		// In a unique tree a second value under the same key is rejected.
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
		
		final int entryStart = getWriteOffset();
		// If k's class, or any component's class, differs from lastKey's, the value is stored as a
		// pair that keeps its own key. Otherwise only v is stored, under the entry key.
		boolean typeChange = keyTypeChanged(k);
	
		if (typeChange)
		{
			writeValue(newPair(k, v), 256);
		}
		else
		{
			writeValue(v, 256);
		}

		if (isOverflow())
		{
			// On overflow the partial write is undone and the value opens a new entry on a new
			// page. That entry is keyed by lastKey and holds the pair when the key type changed;
			// otherwise it is keyed by k.
			setWriteOffset(entryStart);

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

	/**
	 * Requires lastKey to be non-null. For a ComparableValue key, lastKey must also be one with at
	 * least as many components.
	 */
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
		// Example: skipped 100, usedBytes 60 and an 8-byte key give free 30. With splitOffset 500
		// the cut must pass 470; if skipping first lands at 480, the split moves to entry n-1.
		// movedBytes and usedBytes then grow by 28, keyEnd becomes 480 and dataEnd 472.
		final PageWriter.Split split = super.adjustSplit(p, skipped);
		final int n = split.entryIndex;
		final int splitOffset = split.splitOffset;

		final int entryOffset = p.getEntryOffset(n - 1);
		reader.reset(p.getBytes(), entryOffset);

		ValueTypes.skipValues(reader, 1);

		final int valuesStart = reader.getOffset();
		final int keySize = valuesStart - entryOffset;
		final int free = skipped - split.usedBytes - keySize - 2;

		if (free <= 0)
		{
			return split;
		}
		
		final int minCutOffset = splitOffset - free;
		final int cutOffset;

		// Skips at least one value and stops at the first value boundary past minCutOffset.
		do
		{
			ValueTypes.skipValues(reader, 1);
		}
		while (reader.getOffset() <= minCutOffset);

		cutOffset = reader.getOffset();

		// A cut at or past the split offset would move no values, so the split is kept.
		if (cutOffset >= splitOffset)
		{
			return split;
		}
		
		split.entryIndex = n - 1;
		split.splitOffset = entryOffset;
		split.entryCount += 1;
		split.movedBytes += splitOffset - cutOffset + keySize;
		split.usedBytes += splitOffset - cutOffset + keySize;
		split.keySize = keySize;
		split.keyEnd = cutOffset;
		split.dataEnd = splitOffset - (splitOffset - cutOffset) - keySize;

		return split;
	}
}
