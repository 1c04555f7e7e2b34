/*
 * Walks an alias array from index 0 and stops at count rather than at the array's length, so slots
 * past count are never returned.
 */
package com.bribeto.crypto;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * LunaAliasEnumerator - Enumerates the first count aliases of a key store.
 */
public class LunaAliasEnumerator implements Enumeration<String>
{
    private final String[] mAliases;
    private final int mCount;
    private int mIndex;

    public LunaAliasEnumerator(String[] aliases, int count)
    {
        mAliases = aliases;
        mCount = count;
        mIndex = 0;
    }

    public boolean hasMoreElements()
    {
        return mIndex < mCount;
    }

    public String nextElement()
    {
        // Past count it throws NoSuchElementException, as Enumeration requires.
        if (mIndex >= mCount)
            throw new NoSuchElementException();
        return mAliases[mIndex++];
    }
}
