package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data object in a data results tree, with its type in the type column; it has no single value of its own.
 */
public class DataResultsDataObjectNode extends DataObjectNode implements DataResultsNode {

    public DataResultsDataObjectNode(@Nullable SimpleTreeTableNode parent, @NotNull DataObject object, @Nullable Property property,
            @NotNull String uniqueIdPrefix, @NotNull String text, @Nullable String tooltip, @NotNull SpecificTimeRange timeRange,
            @NotNull DataObjectTreeModel model) {
        super(parent, object, property, uniqueIdPrefix, text, tooltip, true, timeRange, model);
    }

    @NotNull
    public String getPropertyName() {
        Property property = getProperty();
        return property == null ? "" : property.getName();
    }

    @NotNull
    public String getDisplayValue(@NotNull ComponentContext componentContext) {
        return "";
    }

    @NotNull
    public String getTypeName(@NotNull ComponentContext componentContext) {
        return getType().getName(componentContext.getLocale());
    }

    /** Adds the path from the parent's object to this one, when the object was reached through a property. */
    public void updateRuntimeValue(DataObjectRuntimeValue rv) {
        SimpleTreeTableNode parent = getBirthParent();
        if (parent instanceof DataResultsNode && getProperty() != null) {
            ((DataResultsNode) parent).updateRuntimeValue(rv);
            rv.setExtraPath(getPropertyName());
        }
    }
}
