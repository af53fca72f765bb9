/*
 * Sorts data lists with a SortComparator without touching the input. The list is shallow-cloned
 * and the copy is sorted with Collections.sort, which is stable, so rows that compare equal keep
 * their order.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.KeyedObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SortFunctions {

    private SortFunctions() {
    }

    @NotNull
    public static DataList<?> sortData(final Type type, final DataList<?> objects, @NotNull final DataList<Writable> sortKeys,
                                       @Nullable KeyedObject sortOrder, @Nullable final Locale locale) {
        // A null order defaults to ascending, so keys marked ASCENDING keep their natural
        // direction.
        if (sortOrder == null) {
            sortOrder = SortOrder.ASCENDING;
        }
        final TableSortComparator comp = new TableSortComparator(sortKeys, sortOrder, locale);
        return sortData(objects, comp);
    }

    @NotNull
    public static DataList<?> sortData(final DataList<?> objects, @NotNull final SortComparator comp) {
        final DataList<?> sortedList = DataListUtils.shallowClone(objects);
        // SortComparator does not implement Comparator, so this adapter wraps it for
        // Collections.sort.
        final Comparator<Object> comparator = new ComparableItemComparator(comp);
        Collections.sort(sortedList, comparator);
        return sortedList;
    }

    /**
     * Delegates each call unchanged, so the wrapped comparator's interruption check and logging
     * carry through.
     */
    private static class ComparableItemComparator implements Comparator<Object> {
        private final SortComparator comparator;

        private ComparableItemComparator(@NotNull final SortComparator comparator) {
            this.comparator = comparator;
        }

        public int compare(@Nullable final Object object1, @Nullable final Object object2) {
            return comparator.compare(object1, object2);
        }
    }
}
