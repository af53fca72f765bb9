/*
 * Rewrites the map entries of a FunctionWithMap so that every key or value that is an
 * I18nRuntimeValue is replaced by the result of RVUtils.convertI18NRVToStringRv. Any other
 * RuntimeValue key or value is passed to RVUtils.convertParams on the object itself, and its entry
 * is kept. A new entry list is built in the original order, and it is written back only when at
 * least one entry had to be rebuilt.
 */
package com.raldaro.wcf.core.module.function.impl;

import com.raldaro.wcf.core.module.FunctionWithMap;
import com.raldaro.wcf.core.module.MapEntry;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.runtimevalue.I18nRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.util.RVUtils;

import java.util.ArrayList;
import java.util.List;

class FunctionImplUtils
{
    private FunctionImplUtils()
    {
    }

    public static void convertI18nRvs(final FunctionWithMap functionWithMap, final Module expectedSrcModule)
    {
        final List<MapEntry> entries = functionWithMap.getMapEntries();
        final List<MapEntry> newEntries = new ArrayList<>(entries.size());
        boolean entryChanged = false;
        for (final MapEntry entry : entries)
        {
            final MapEntry newEntry = checkMapEntryForI18nRvToConvert(entry, expectedSrcModule);
            // A null result means the entry needed no new MapEntry, so the original object is kept
            // in its original position.
            if (newEntry == null)
            {
                newEntries.add(entry);
            }
            else
            {
                entryChanged = true;
                newEntries.add(newEntry);
            }
        }
        // Entries touched only by convertParams keep their identity, so the list is replaced only
        // when a new MapEntry was created.
        if (entryChanged)
        {
            functionWithMap.setMapEntries(newEntries);
        }
    }

    /**
     * Returns a new MapEntry only when the key or the value is an I18nRuntimeValue, and null
     * otherwise. For example, a String key with an I18nRuntimeValue value gives a new entry
     * holding the same key and the converted value.
     */
    private static MapEntry checkMapEntryForI18nRvToConvert(final MapEntry mapEntry, final Module expectedSrcModule)
    {
        boolean newEntryNeeded = false;
        Object key = mapEntry.getKey();
        if (key instanceof I18nRuntimeValue)
        {
            newEntryNeeded = true;
            key = RVUtils.convertI18NRVToStringRv((I18nRuntimeValue)key, expectedSrcModule);
        }
        else if (key instanceof RuntimeValue)
        {
            // This is called for its effect on the key and does not set newEntryNeeded.
            RVUtils.convertParams((RuntimeValue)key, expectedSrcModule);
        }
        Object value = mapEntry.getValue();
        if (value instanceof I18nRuntimeValue)
        {
            newEntryNeeded = true;
            value = RVUtils.convertI18NRVToStringRv((I18nRuntimeValue)value, expectedSrcModule);
        }
        else if (value instanceof RuntimeValue)
        {
            RVUtils.convertParams((RuntimeValue)value, expectedSrcModule);
        }
        if (newEntryNeeded)
        {
            return new MapEntry(key, value);
        }
        else
        {
            return null;
        }
    }
}
