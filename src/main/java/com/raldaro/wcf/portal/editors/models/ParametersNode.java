/*
 * Groups the parameter nodes of a value whose parameter count is variable, and also serves as the
 * group's trailing add entry. createNode builds the group id from the parent id plus
 * "@|^parameters". appendAddNode adds one add child flagged by isAddNode.
 */
package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import java.util.Locale;

public class ParametersNode extends SimpleTreeTableNode
{
    public static final String ADD_NODE_SUFFIX = "addNode";

    private boolean isAddNode;
    private boolean isAncestorOnNull;
    /**
     * This holds the index for the next added parameter and starts at the initial parameter count.
     */
    private int nextChildIndex = 0;

    public static ParametersNode createNode(SimpleTreeTableNode parentNode, Locale locale, boolean isAncestorOnNull, int parameterCount)
    {
        String text = Constants.I18N.getString(locale, "parametersNodeLabel");
        String nodeId = parentNode.getUniqueId() + "@|^" + "parameters";
        return new ParametersNode(nodeId, text, false, isAncestorOnNull, parameterCount);
    }

    private ParametersNode(String uniqueId, String text, boolean isAddNode, boolean isAncestorOnNull, int parameterCount)
    {
        super(uniqueId, text, false);
        this.isAddNode = isAddNode;
        this.isAncestorOnNull = isAncestorOnNull;
        nextChildIndex = parameterCount;
    }

    public int getNextChildIndex()
    {
        // Returns the current index and then advances it, so a group made with count 2 yields 2,
        // then 3.
        return nextChildIndex++;
    }

    public void appendAddNode(Locale locale)
    {
        String nodeId = getUniqueId() + "@|^" + ADD_NODE_SUFFIX;
        // A second call on the same group throws, so the group keeps exactly one add entry.
        if (getChild(nodeId) != null)
        {
            throw new IllegalStateException("addNode already exists");
        }

        String text = Constants.I18N.getString(locale, "parameter");
        text = Constants.I18N.getHtmlString(locale, "addTitle", new Object[]{text});
        ParametersNode addNode = new ParametersNode(nodeId, text, true, isAncestorOnNull, 0);
        addChild(addNode);
    }

    public boolean isAddNode()
    {
        return isAddNode;
    }

    public boolean isAncestorOnNull()
    {
        return isAncestorOnNull;
    }
}
