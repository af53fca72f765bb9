/*
 * Data object tree node that also implements LabelOnlyTypeNode by reporting the wrapped object's
 * type; construction, ids and child handling are inherited unchanged.
 */
package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NonDataDataObjectNode extends DataObjectTreeNode implements LabelOnlyTypeNode {

    public NonDataDataObjectNode(@NotNull AbstractTreeComponentModel treeModel, @Nullable TreeComponentNode parentNode, DataObject dataObject, String uniqueIdPrefix) {
        super(treeModel, parentNode, dataObject, uniqueIdPrefix);
    }

    @Override
    public Type getType() {
        return getObject().getType();
    }
}
