package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.util.TimeAwareUtils;

import java.util.Locale;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Single selection model for a list of items, keyed by index.
 */
public class SingleListSelectionModel extends BaseWritable {

    private static final StandardType TYPE = (StandardType) NameRegistry.
            getObject("forge.ui.core.SingleListSelectionModel");

    /**
     * Maps each Integer index to its item. Lookups by index and reverse lookups by item both use
     * this map, and the bounds check in getSelectedItem treats keys as running from 0 to size-1.
     */
    private BidiMap items = new DualHashBidiMap();
    /**
     * -1 means nothing is selected.
     */
    private int selectedIndex = -1;
    private boolean alwaysAutoSelection;
    private boolean initAutoSelection;
    private final SelectableItemProvider itemProvider;

    /**
     * Constructor used to create a single list selection model.
     * 
     * @param type the list item type.
     * @param itemProvider provides the first selectable item, used when an
     *                     item has to be auto selected.
     * @param alwaysAutoSelection If true, the first selectable item is auto
     *                            selected whenever nothing is selected after
     *                            a selection change.
     * @param initAutoSelection If true, the first selectable item is auto
     *                          selected when new data is set and nothing is
     *                          selected.
     */
    public SingleListSelectionModel(@NotNull final Type type,
                                    @NotNull final SelectableItemProvider itemProvider,
                                    final boolean alwaysAutoSelection, final boolean initAutoSelection) {
        super(TYPE.construct(new TypeArgument[]{new TypeArgument(type)}));
        this.itemProvider = itemProvider;
        this.alwaysAutoSelection = alwaysAutoSelection;
        this.initAutoSelection = initAutoSelection;
    }

    protected void setImpl(@NotNull final Property property, @NotNull final String propertyName,
                           @Nullable final Object value) {
        // Every path fires "selectedItem" only when the resolved item differs from the previous
        // one, using a time-aware comparison.
        if ("selectedItem".equals(propertyName)) {
            final Object prev = getSelectedItem();
            setSelectedItem(value, alwaysAutoSelection);
            fireEventIfChanged(prev);

        } else if ("selectedIndex".equals(propertyName)) {
            // Null or -1 clears the selection. When alwaysAutoSelection is set, the first
            // selectable item may then be picked instead.
            if (value == null || -1 == (Integer) value) {
                final Object prev = getSelectedItem();
                setSelectedItem(null, alwaysAutoSelection);
                fireEventIfChanged(prev);

            } else {
                final Object prev = getSelectedItem();
                // An out-of-range or unchanged index leaves the selection as it was. This path
                // never auto selects.
                if (selectedIndex != (Integer) value
                    && (Integer) value >= 0 && (Integer) value < items.size()) {
                    selectedIndex = (Integer) value;
                }
                fireEventIfChanged(prev);
            }
        } else {
            throw new IllegalArgumentException("Unknown property: " + propertyName
                                               + ", type: " + type.getResolvablePath());
        }
    }

    protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName,
                             @Nullable final Locale locale) {
        if ("selectedItem".equals(propertyName)) {
            return getSelectedItem();
        } else if ("selectedIndex".equals(propertyName)) {
            return selectedIndex;
        } else {
            throw new IllegalArgumentException("Unknown property: " + propertyName
                                               + ", type: " + type.getResolvablePath());
        }
    }

    /**
     * @param init If true, the first selectable item is auto selected when new data is set.
     */
    public void setInitAutoSelection(final boolean init) {
        this.initAutoSelection = init;
    }

    /**
     * The previous item is looked up again in the new map. The selection follows the item to its
     * new index, or is lost if the item is absent.
     */
    public void setData(@NotNull final BidiMap items) {
        final Object prev = getSelectedItem();

        this.items = items;

        setSelectedItem(prev, initAutoSelection);
        fireEventIfChanged(prev);
    }

    private void fireEventIfChanged(@Nullable final Object prev) {
        final Object cur = getSelectedItem();
        if (!TimeAwareUtils.equalsTimeAware(prev, cur)) {
            emitPropertyChanged("selectedItem", cur);
        }
    }

    @Nullable
    private Object getSelectedItem() {
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            return items.get(selectedIndex);
        } else {
            return null;
        }
    }

    /**
     * The parameter shadows the field so that each caller chooses which auto-selection flag
     * applies.
     */
    private void setSelectedItem(@Nullable final Object selectedObject, final boolean alwaysAutoSelection) {
        // set selected index.
        selectedIndex = -1;
        if (!items.isEmpty() && selectedObject != null) {
            Integer idx = (Integer)items.getKey(selectedObject);
            selectedIndex =  idx != null ? idx : -1;
        }

        // auto select.
        if (alwaysAutoSelection) {
            if (getSelectedItem() == null) { // reset to the first selectable item
                Object item = itemProvider.getFirstSelectableItem();
                // The provider's result is used as an index and is applied only when it lies
                // within the items.
                if (item != null && selectedIndex != (Integer) item
                    && (Integer) item >= 0 && (Integer) item < items.size()) {
                    selectedIndex = (Integer) item;
                }
            }
        }
    }

}
