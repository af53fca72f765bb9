/*
 * Gives a SortComparator one fixed list of Writable sort keys set at construction and passes the
 * sort order and locale on to the base class. getKeys ignores its argument and returns that same
 * list for every object compared.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.KeyedObject;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableSortComparator extends SortComparator {

    private final List<Writable> keys;

    public TableSortComparator(@NotNull List<Writable> keys, @NotNull KeyedObject aSortOrder, @Nullable Locale locale) {
        super(aSortOrder, locale);
        this.keys = keys;
    }

    @Override
    protected List<Writable> getKeys(@Nullable Object object1) {
        return keys;
    }

}
