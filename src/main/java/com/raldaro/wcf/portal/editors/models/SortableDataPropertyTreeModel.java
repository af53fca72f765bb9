package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import org.jetbrains.annotations.NotNull;

/**
 * Property tree of the properties a query can sort by: those whose values compare, and the data
 * objects that lead to them.
 */
public class SortableDataPropertyTreeModel extends DataPropertyTreeModel {
    public SortableDataPropertyTreeModel(@NotNull DataPropertyTreeModelUpdater updater, boolean objectsSelectable) {
        super(updater, objectsSelectable);
    }

    @Override
    protected boolean isPropertyIncluded(@NotNull Property property) {
        Type valueType = property.getValueType();
        return valueType != null && (valueType.isComparable() || TypeSupport.isDataObject(valueType));
    }
}
