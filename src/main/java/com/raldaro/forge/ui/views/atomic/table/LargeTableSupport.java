/*
 * Ties table sorting to a TableModel: the comparator it builds uses the model's sort keys for the
 * inherited sortColumn and sortOrder, with the locale of the current context for text.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.context.ContextManager;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class LargeTableSupport extends TableSupport {

    protected TableModel model;

    /**
     * Leaves model unset; createComparator dereferences it, so a model must be assigned before
     * sorting.
     */
    public LargeTableSupport() {
        // no model
    }

    public LargeTableSupport(@NotNull final TableModel model) {
        this.model = model;
    }

    @NotNull
    public TableModel getModel() {
        return model;
    }

    @NotNull
    public SortComparator createComparator() {
        final List<Writable> sortKeys = model.getSortKeys(sortColumn);
        final Locale locale = ContextManager.getContext().getLocale();
        return new TableSortComparator(sortKeys, sortOrder, locale);
    }
}
