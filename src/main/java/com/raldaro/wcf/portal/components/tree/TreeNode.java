package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TreeNodeModel casts every model object to this type. A null getParent marks a root and ends the
 * path walk in getNodePath. getChildren must never return null, because TreeNodeModel returns it
 * unchecked and TreeState iterates it directly.
 */
public interface TreeNode {

    /**
     * Get the parent node.
     */
    @Nullable TreeNode getParent();

    /**
     * Get the unique id.
     * @return The unique id.
     */
    @NotNull String getUniqueId();

    /**
     * Get the text, to be used in the tree matching the unique id.
     * @param locale The locale.
     * @return The text.
     */
    @NotNull String getText(@NotNull Locale locale);

    /**
     * Get the tooltip.
     * Provides the tooltip fot the current node. If it is not provided,
     * text will be used for tooltip.
     * Notice: Only the Tooltip does HTML rendering, so if you want to set HTML for it, that's what this
     * method should return.
     * @param locale the locale
     */
    @Nullable String getTooltip(@NotNull Locale locale);

    /**
     * @return A list containing the children.  Can be empty but never null.
     */
    @NotNull List<? extends TreeNode> getChildren();

    /**
     * Provides information about whether this {@link TreeNode} permits children or not.
     * @return `true` if children are permitted.  `false` otherwise.
     */
    boolean allowsChildren(@NotNull ComponentContext componentContext);

    /**
     * The tree component will inspect this set of styles and attempt to match them with CSS keys.  The matching values will
     * be applied to the text.
     * @return the list of styles
     */
    @NotNull Set<String> getStyles();
}
