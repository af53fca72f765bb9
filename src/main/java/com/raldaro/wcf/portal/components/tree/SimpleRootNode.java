/*
 * A parentless node holding a fixed child list, with the unique id "/", empty text, no tooltip and
 * no styles. It allows children only while the list is non-empty. getChildren returns the list it
 * was given, not a copy, so later changes to that list show through.
 */
package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Simple wrapper node.  Useful for wrapping the root node of a multi-source tree. */
public class SimpleRootNode implements TreeNode
{
    @NotNull
    private List<? extends TreeNode> children;


    public SimpleRootNode(@NotNull List<? extends TreeNode> children)
    {
        this.children = children;
    }


    public TreeNode getParent()
    {
        return null;
    }


    @NotNull
    public String getUniqueId()
    {
        return "/";
    }

    
    @NotNull
    public String getText(@NotNull Locale locale)
    {
        return "";
    }


    @Nullable
    public String getTooltip(@NotNull Locale locale)
    {
        return null;
    }


    @NotNull
    public List<? extends TreeNode> getChildren()
    {
        return children;
    }


    public boolean allowsChildren(@NotNull ComponentContext componentContext)
    {
        return !children.isEmpty();
    }


    @NotNull
    public Set<String> getStyles()
    {
        return Collections.emptySet();
    }
}
