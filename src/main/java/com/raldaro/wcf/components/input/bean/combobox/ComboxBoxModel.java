/*
 * Backs a combo box's drop-down with a one-column table model whose rows are the elements of the
 * view's evaluated 'items' value. refresh must run first: it fills the item list that every row
 * accessor indexes, and until it runs, or after it finds no list, the model has zero rows. Each
 * cell and drop-down label is built on demand from the view's configuration through
 * InputUtils.getItemLabel, so labels follow the context passed in rather than being cached.
 */
package com.raldaro.wcf.components.input.bean.combobox;

import com.raldaro.wcf.components.input.InputUtils;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The list of a combo box: one row an item of the view's 'items' value, one column holding the
 * item's label (the 'itemLabel' template, else the item's text).
 */
public class ComboxBoxModel extends SimplifiedAbstractTableModel {

    private static final Log LOG = LogFactory.getLog(ComboxBoxModel.class);

    private final BeanCombobox viewComponent;
    /**
     * Snapshot of the evaluated items, replaced by each refresh; row numbers are positions in this
     * list, so a row index taken before a refresh may point at a different item, or past the end,
     * afterwards.
     */
    private final List<Object> items = new ArrayList<Object>();

    public ComboxBoxModel(@NotNull BeanCombobox viewComponent) {
        // Declares the single column that getValueAt serves; the column argument there is ignored.
        super(new String[]{"value"}, null);
        this.viewComponent = viewComponent;
    }

    /** Reads the items again from the view's 'items' value; a value that is no list gives no rows. */
    public void refresh(@NotNull ComponentContext componentContext) {
        // Cleared first so that a missing 'items' value, a failed evaluation or a non-list result
        // all leave the model empty instead of keeping the previous rows.
        items.clear();
        RuntimeValue runtimeValue = (RuntimeValue) viewComponent.getConfiguration().get("items");
        if (runtimeValue == null) {
            return;
        }
        try {
            Object value = runtimeValue.getValue(componentContext);
            if (value instanceof List) {
                // Copies the elements into this model's own list, so later changes to the
                // evaluated list do not show until the next refresh; null elements are kept as
                // rows.
                items.addAll((List<?>) value);
            }
        } catch (RuntimeValueException e) {
            LOG.warn("Failed to evaluate 'items' property", e);
        }
    }

    public int getRowCount(@NotNull ComponentContext componentContext) {
        return items.size();
    }

    public Object getRowAt(int row) {
        return items.get(row);
    }

    public int getRowIndexOf(@NotNull Object row) {
        // Uses equals, so for duplicate items the first position is returned, and -1 when the item
        // is not in the list.
        return items.indexOf(row);
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
        // Every column yields the item's label data point; a row outside 0..size-1 throws
        // IndexOutOfBoundsException from the list.
        return getDataPoint(componentContext, items.get(row));
    }

    /** The label of an item as a data point. */
    @NotNull
    public DataPoint getDataPoint(@NotNull ComponentContext componentContext, @Nullable Object item) {
        ConfigDataObject config = viewComponent.getConfiguration();
        return new SimpleDataPoint(InputUtils.getItemLabel(componentContext, config, item));
    }

    @Override
    @NotNull
    public String getDropDownLabel(@NotNull ComponentContext componentContext, int row) {
        String label = getDataPoint(componentContext, items.get(row)).getRenderedText(componentContext);
        // A null rendered text becomes the empty string so the method keeps its non-null contract.
        return label != null ? label : "";
    }

    public Object getSummaryRowValue(@NotNull ComponentContext componentContext, int column) {
        return null;
    }

    public Object getSummaryRowTooltip(@NotNull ComponentContext componentContext, int column) {
        return null;
    }

    public String getEmptyMessage(@NotNull ComponentContext componentContext) {
        return null;
    }

    @NotNull
    public Set<String> getStyles(@NotNull ComponentContext componentContext, int row, int column) {
        return Collections.emptySet();
    }
}
