package com.raldaro.forge.ui.views.atomic.table.treetable;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.views.atomic.table.SortComparator;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Comparator for tree table nodes. Only difference from SortComparator is
 * that keys are looked up by the type of the object.
 */
public class TreeTableSortComparator extends SortComparator {
    
    private Map<Type, List<Writable>> keysMap;

    /**
     * Creates a comparator that uses sort keys from the given map.
     * 
     * @param keys
     *            sorting keys by type.
     * @param sortOrder
     *            sorting column and direction.
     * @param locale
     *            locale as it influences sorting results.
     */
    public TreeTableSortComparator(@NotNull Map<Type, List<Writable>> keys, @NotNull KeyedObject sortOrder,
            @Nullable Locale locale) {
        super(sortOrder, locale);
        keysMap = keys;
    }

    @Override
    @Nullable
    protected List<Writable> getKeys(@Nullable Object object1) {
        // Return keys of the object's type or its nearest super type
        Type tmpType = TypeUtils.getType(object1);
        // Walks up the type hierarchy; the first type present as a key wins, even if its value is
        // null. Returns null when no type in the chain has keys.
        do {
            if (keysMap.containsKey(tmpType)) {
                return keysMap.get(tmpType);
            }
            tmpType = tmpType.getSuperType();
        } while (tmpType != null);
        return null;
    }
}
