/*
 * Models a list node in the data-results tree, built for a multi-valued property of a data object,
 * for a plain list of root objects, or for a data filter; each constructor passes its arguments
 * straight to ListTreeNode. A mutable flag, which the tree model sets after construction, tells
 * the base class whether to sort the children. The value column stays blank, and the type column
 * wraps the element type's localized name in a "list of" message. A runtime value is built by
 * letting the birth parent fill it in first and then setting this node's property name as the
 * extra path.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Constants;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a list of values for a specific multi-valued property in the data.
 */
class DataResultsListNode extends ListTreeNode implements DataResultsNode {
    /**
     * Defaults to true; DataResultsTreeTableModel.refresh overwrites it on the root node with its
     * sortRootChildren setting.
     */
    private boolean sortObjects = true;

    DataResultsListNode(@NotNull DataObject parentDataObject,
                        @NotNull Property property,
                        @NotNull String id,
                        @NotNull Type type,
                        @NotNull String text,
                        @Nullable String tooltip,
                        @NotNull SpecificTimeRange timeRange,
                        @NotNull DataObjectTreeModel model) {
        super(parentDataObject, property, id, type, text, tooltip, timeRange, model);
    }

    DataResultsListNode(@Nullable RootQueryNode parent, @NotNull List<?> objects, @NotNull Type type, @NotNull String text, @NotNull SpecificTimeRange timeRange, @NotNull DataObjectTreeModel model) {
        super(parent, objects, type, text, timeRange, model);
    }

    DataResultsListNode(@NotNull DataFilter dataFilter, @NotNull SpecificTimeRange timeRange, @NotNull DataObjectTreeModel model, @Nullable String emptyMessageKey) {
        super(dataFilter, timeRange, model, emptyMessageKey);
    }

    public void setSortObjects(boolean sortObjects) {
        this.sortObjects = sortObjects;
    }

    /**
     * Consulted by the base class when ordering child objects; returns whatever setSortObjects
     * last stored.
     */
    @Override
    protected boolean shouldSortObjects() {
        return sortObjects;
    }

    @Override
    @NotNull
    public String getPropertyName() {
        Property property = getProperty();
        if (property != null) {
            return property.getName();
        } else {
            // getProperty may return null here, so a fixed label keeps the NotNull contract
            // instead of failing.
            return "Unknown";
        }
    }

    @Override
    @NotNull
    public String getDisplayValue(@NotNull ComponentContext componentContext) {
        // A list has no single value to render, so the value column stays empty for this node.
        return "";
    }

    @Override
    @NotNull
    public String getTypeName(@NotNull ComponentContext componentContext) {
        Locale locale = componentContext.getLocale();
        // The element type's name in the viewer's locale is inserted into the listOfSomething
        // message, so the column reads as a list of that type.
        return Constants.I18N.getString(locale, "listOfSomething", new Object[]{getType().getName(locale)});
    }

    @Override
    public void updateRuntimeValue(DataObjectRuntimeValue rv) {
        // The cast assumes the birth parent is itself a DataResultsNode; the parent writes its
        // part of the runtime value first, so the extra path set afterwards replaces any extra
        // path the parent chose.
        DataResultsNode parentNode = (DataResultsNode) getBirthParent();
        assert parentNode != null;
        parentNode.updateRuntimeValue(rv);
        rv.setExtraPath(getPropertyName());
    }

}
