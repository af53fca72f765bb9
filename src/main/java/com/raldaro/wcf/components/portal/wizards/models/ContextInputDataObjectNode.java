/*
 * A data object tree node that also stores the key of the view context entry it came from. This
 * lets nodes built beneath a context input be traced back to that entry. Every other argument is
 * passed on to DataObjectNode, always with true in the seventh position.
 */
package com.raldaro.wcf.components.portal.wizards.models;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.models.DataObjectNode;
import com.raldaro.wcf.portal.models.DataObjectTreeModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextInputDataObjectNode extends DataObjectNode {
    /**
     * The context key of the input this node belongs to. The selector model copies it from the
     * parent when it builds child nodes.
     */
    private String inputKey;

    public ContextInputDataObjectNode(SimpleTreeTableNode parent, DataObject object, Property property,
                                      @NotNull String uniqueIdPrefix, @NotNull String text, @Nullable String tooltip,
                                      @NotNull SpecificTimeRange specificTimeRange, @NotNull String inputKey,
                                      @NotNull DataObjectTreeModel model) {
        super(parent, object, property, uniqueIdPrefix, text, tooltip, true, specificTimeRange, model);

        this.inputKey = inputKey;
    }
    
    public String getInputKey() {
        return inputKey;
    }
}
