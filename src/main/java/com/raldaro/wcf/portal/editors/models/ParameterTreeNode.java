/*
 * Tree-table node that carries a value, an optional type and two flags: whether it is a parameter
 * slot, and whether it sits beneath an onNull branch.
 */
package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import org.jetbrains.annotations.Nullable;

public class ParameterTreeNode extends SimpleTreeTableNode
{
    private final boolean isParam;
    private final boolean isAncestorOnNull;
    private final Type type;
    /**
     * The value is the only mutable field; null means unset, and the model then shows the node
     * dimmed.
     */
    private Object value;

    public ParameterTreeNode(String uniqueId, String text, Object value, Type type, boolean isParam, boolean isAncestorOnNull)
    {
        super(uniqueId, text, true);
        this.value = value;
        this.type = type;
        this.isParam = isParam;
        this.isAncestorOnNull = isAncestorOnNull;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(@Nullable Object value)
    {
        this.value = value;
    }

    public Type getType()
    {
        return type;
    }

    public boolean isParam()
    {
        return isParam;
    }

    public boolean isAncestorOnNull()
    {
        return isAncestorOnNull;
    }
}
