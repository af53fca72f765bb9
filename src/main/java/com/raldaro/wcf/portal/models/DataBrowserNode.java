/*
 * Base for nodes in a DataObjectTreeModel tree; each node keeps the property it came from, a time
 * range and its owning model. Children are registered with the model as they are added and
 * unregistered when the node is cleared, so the model's id lookup follows the tree. Subclasses
 * build children in expand, which getChildrenInSameThread calls before returning the children.
 * Inclusion is decided by the model's property and object checks.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeModel;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DataBrowserNode extends SimpleTreeTableNode implements DataNode
{
    /**
     * Null for nodes not reached through a property; such nodes never get the dimmed style.
     */
    @Nullable
    private Property property;
    /**
     * Time range handed to the model's object-inclusion check for this node's children.
     */
    protected final SpecificTimeRange str;
    /**
     * Reset to false by clear; setting it to true is left to subclasses.
     */
    protected boolean expanded;

    @NotNull
    protected DataObjectTreeModel model;

    protected DataBrowserNode(Property property,
                              @NotNull String uniqueId,
                              @NotNull String text,
                              @Nullable String tooltip,
                              @NotNull SpecificTimeRange str,
                              @NotNull DataObjectTreeModel model)
    {
        super(uniqueId, text, tooltip, true);
        this.property = property;
        this.str = str;
        this.model = model;
    }

    @Nullable
    public Property getProperty()
    {
        return property;
    }

    /**
     * Clears the tree node and removes its children, unregistering them from the model.
     */
    @Override
    public void clear()
    {
        // Child ids are read from childrenMap and unregistered before super.clear runs.
        for (String nodeId : childrenMap.keySet())
        {
            model.unregisterNode(nodeId);
        }

        expanded = false;
        super.clear();
    }

    @Override
    public void addChild(SimpleTreeNode child)
    {
        super.addChild(child);
        // Registered after being added, so the model can later find the child by its unique id.
        model.registerNode(child.getUniqueId(), (SimpleTreeTableNode) child);
    }

    public abstract void expand(@NotNull ComponentContext componentContext);

    protected boolean displayProperty(ComponentContext componentContext, @NotNull Property prop)
    {
        return this.model.isPropertyIncluded(componentContext, prop);
    }

    protected boolean displayObject(@NotNull ComponentContext componentContext,
                                    @NotNull Object o,
                                    @Nullable DataObject parent,
                                    @Nullable Property parentProperty)
    {
        return this.model.isObjectIncluded(componentContext, this, o, str, parent, parentProperty);
    }

    @Override
    @NotNull
    public List<?> getChildrenInSameThread(@NotNull ComponentContext componentContext)
    {
        // Expands on the calling thread on every call, then returns whatever children the node now
        // holds.
        expand(componentContext);
        return getChildren();
    }

    @Override
    @NotNull
    public Set<String> getStyles()
    {
        // reference properties are shown dimmed
        if (property != null && property.isReference())
        {
            return TreeModel.STYLE_DIM_SET;
        }

        return Collections.emptySet();
    }

    /**
     * By default children count as ready and no progress tracker exists.
     */
    public boolean areChildrenReady(@NotNull ComponentContext componentContext)
    {
        return true;
    }

    @Nullable
    public ProgressTracker getChildrenProgressTracker()
    {
        return null;
    }

    @Override
    @NotNull
    public Pair<String,String> getNamePair(@NotNull ComponentContext componentContext)
    {
        // Only the node's localized text is supplied; the second element of the pair is always
        // null.
        return new Pair<String,String>(getText(componentContext.getLocale()), null);
    }
}
