/*
 * Abstract TreeModel that gives defaults for optional features, leaving the rest, such as
 * getChildren, to subclasses. By default no node is an add-node, children are always ready and are
 * not progressively disclosed or tracked, nodes have no styles or actions, and every node is
 * visible. addNode and getParentNode throw UnsupportedOperationException, so subclasses that
 * support adding or parent lookup must override them.
 */
package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseTreeModel implements TreeModel
{

    public boolean isAddNode(@NotNull Object node)
    {
        return false;
    }

    @Nullable
    public Object addNode(@NotNull String parentId, @NotNull ComponentContext componentContext)
    {
        // Throws instead of returning null, despite the Nullable annotation.
        throw new UnsupportedOperationException("addNode is not supported");
    }

    public Object getParentNode(@NotNull Object node)
    {
        throw new UnsupportedOperationException();
    }

    public boolean areChildrenReady(@NotNull Object node, @NotNull ComponentContext componentContext)
    {
        return true;
    }

    public boolean useProgressiveDisclosureMode(@NotNull Object node)
    {
        return false;
    }

    public Integer getProgressiveDisclosureSetSize(@NotNull Object node)
    {
        return null;
    }

    @Nullable
    public ProgressTracker getChildrenProgressTracker(@NotNull Object node)
    {
        return null;
    }

    @NotNull
    public List<?> getChildrenInSameThread(@NotNull Object node, @NotNull ComponentContext componentContext)
    {
        // Delegates straight to getChildren, so both paths behave the same unless overridden.
        return getChildren(node, componentContext);
    }

    @NotNull
    public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext)
    {
        return Collections.emptySet();
    }

    public Collection<? extends NodeAction> getActions(@NotNull Object node, @NotNull ComponentContext componentContext)
    {
        // Returns null rather than an empty collection, so callers must check for null.
        return null;
    }

    public boolean isVisible(@NotNull ComponentContext componentContext, @NotNull Object node)
    {
        return true;
    }

    public boolean isSupportVisibilityForNodes()
    {
        return false;
    }

    public void onCollapse(@NotNull String nodeId, @NotNull ComponentContext componentContext)
    {
    }
}
