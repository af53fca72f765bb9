/*
 * A list node under a context input. It wraps either a many-valued property of a data object or a
 * list taken straight from the view context, and stores the input key. createRuntimeValue reads a
 * top-level list from the selector model's context by key. A nested list takes its parent's
 * runtime value and extends it with this node's text as an extra path.
 */
package com.raldaro.wcf.components.portal.wizards.models;

import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.models.DataNode;
import com.raldaro.wcf.portal.models.DataObjectTreeModel;
import com.raldaro.wcf.portal.models.ListTreeNode;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class ContextInputListNode extends ListTreeNode {
    /**
     * Context key inherited from the parent, or taken from the context entry for top-level lists.
     */
    private String inputKey;

    public ContextInputListNode(@NotNull DataObject parentDataObject, @NotNull Property prop, @NotNull String id,
                                @NotNull Type type, @NotNull String key, @NotNull String text,
                                @NotNull SpecificTimeRange specificTimeRange, @NotNull DataObjectTreeModel model) {
        super(parentDataObject, prop, id, type, text, null, specificTimeRange, model);
        inputKey = key;
    }

    public ContextInputListNode(@NotNull List<?> objects, @NotNull String id,
                                @NotNull Type type, @NotNull String key, @NotNull String text,
                                @NotNull SpecificTimeRange specificTimeRange, @NotNull DataObjectTreeModel model) {
        super(objects, id, type, text, null, specificTimeRange, model);
        inputKey = key;
    }
    
    public String getInputKey() {
        return inputKey;
    }

    @Override
    @NotNull
    public RuntimeValue createRuntimeValue() {
        SimpleTreeTableNode parent = getParent();
        assert parent != null;
        if (!(parent instanceof DataNode)) {
            // A top-level list is valid only while model is a ContextInputDataSelectorModel
            // holding a RuntimeValue under inputKey.
            return ((ContextInputDataSelectorModel)model).getRuntimeValue(inputKey);
        }
        // The English text is the property name that createListNode passed in as the label.
        String propertyName = getText(Locale.ENGLISH);
        RuntimeValue rv = ((DataNode)parent).createRuntimeValue();
        // Only DataObjectRuntimeValue can carry the extra path. Any other runtime value from the
        // parent is returned without it.
        if (rv instanceof DataObjectRuntimeValue) {
            ((DataObjectRuntimeValue)rv).setExtraPath(propertyName);
        }
        return rv;
    }
}
