/*
 * Tracks which rows of a list are checked, keeping row indexes as the source of truth and mapping
 * them to items through a bidirectional index-to-item map. The "checkedItems" property is read and
 * written as items, while "checkedIndexes" is read-only. Every mutator snapshots the checked items
 * first and then calls fireEventIfChanged. That method emits one "checkedItems" property change
 * only when the item set or the time range differs, so a call that changes nothing stays silent.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardType;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiListSelectionModel extends BaseWritable {

    private static final StandardType TYPE = (StandardType) NameRegistry.getObject("forge.ui.core.MultiListSelectionModel");

    /**
     * Keys are Integer row indexes and values are the row items; getKey and get rely on that
     * layout.
     */
    private BidiMap items;
    /**
     * Insertion order is kept, so checked items and checkedIndexes are reported in the order rows
     * were checked.
     */
    private final Set<Integer> checkedIndexes = new LinkedHashSet<Integer>();
    @Nullable
    private TimeRange timeRange;
    private final Type listType;

    public MultiListSelectionModel(@NotNull final Type type) {
        super(TYPE.construct(new TypeArgument(type)));
        items = new DualHashBidiMap();
        listType = StandardType.LIST.construct(new TypeArgument(type));
    }

    protected void setImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Object value) {
        if ("checkedItems".equals(propertyName)) {
            final Set<?> previous = getCheckedItems();
            // A null value or an empty items map leaves nothing checked; items not present in the
            // map are silently dropped.
            setCheckedItemsInternal((List) value);
            fireEventIfChanged(previous, timeRange);
        } else if ("checkedIndexes".equals(propertyName)) {
            throw new IllegalArgumentException("checkedIndexes property cannot be set. It is readOnly ;)");
        } else {
            throw new IllegalArgumentException("Unknown property: " + propertyName + ", type: " + type.getResolvablePath());
        }
    }

    protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale) {
        if ("checkedItems".equals(propertyName)) {
            return DataListUtils.fromArrayTimeAware(listType, timeRange, getCheckedItems().toArray());
        } else if ("checkedIndexes".equals(propertyName)) {
            return DataListUtils.fromArray(StandardType.INTEGER_LIST, checkedIndexes.toArray());
        }
        throw new IllegalArgumentException("Unknown property: " + propertyName + ", type: " + type.getResolvablePath());
    }

    public boolean isChecked(final int index) {
        return checkedIndexes.contains(index);
    }

    /**
     * Remaps the earlier checked items onto indexes in the new map by looking each item up again.
     * For example, with items {0:A, 1:B} and row 1 checked, new data {0:B, 1:C} leaves row 0
     * checked. The item set is still {B}, so an event fires only if the time range changed.
     */
    public void setData(@NotNull final BidiMap newItems, @Nullable final TimeRange newTimeRange) {
        final TimeRange previousTimeRange = timeRange;
        final Set<?> previous = getCheckedItems();
        items = newItems;
        timeRange = newTimeRange;
        setCheckedItemsInternal(previous);
        fireEventIfChanged(previous, previousTimeRange);
    }

    public void addCheckedIndex(final int rowIndex) {
        final Set<?> prev = getCheckedItems();
        // Out-of-range indexes and rows already checked are ignored, and in that case no event is
        // emitted.
        if (!checkedIndexes.contains(rowIndex) && rowIndex >= 0 && rowIndex < items.size()) {
            checkedIndexes.add(rowIndex);
        }
        fireEventIfChanged(prev, timeRange);
    }

    public void removeCheckedIndex(final int rowIndex) {
        final Set<?> prev = getCheckedItems();
        // Only an in-range index that is currently checked is removed; the boxed index is removed
        // from the set by value.
        if (checkedIndexes.contains(rowIndex) && rowIndex >= 0 && rowIndex < items.size()) {
            checkedIndexes.remove(rowIndex);
        }
        fireEventIfChanged(prev, timeRange);
    }

    private void setCheckedItemsInternal(@Nullable final Collection<?> value) {
        checkedIndexes.clear();
        if ((items == null) || items.isEmpty() || (value == null)) {
            return;
        }

        for (final Object obj : value) {
            final Integer idx = (Integer) items.getKey(obj);
            if (idx != null) {
                checkedIndexes.add(idx);
            }
        }
    }

    @NotNull
    @SuppressWarnings({"unchecked"})
    private Set<?> getCheckedItems() {
        // Each index is turned into its item through items, so a set of indexes becomes a set of
        // items that can be compared across data changes.
        final Set<Object> set = new LinkedHashSet<Object>(checkedIndexes.size());
        for (final Integer index : checkedIndexes) {
            set.add(items.get(index));
        }
        return set;
    }

    private void fireEventIfChanged(@NotNull final Set<?> previous, @Nullable final TimeRange previousTimeRange) {
        final Set<?> newCheckedItems = getCheckedItems();
        if (!previous.equals(newCheckedItems) || !ObjectUtils.equals(previousTimeRange, timeRange)) {
            emitPropertyChanged("checkedItems",
                DataListUtils.fromArrayTimeAware(listType, timeRange, newCheckedItems.toArray()));
        }
    }
}
