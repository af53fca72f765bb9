/*
 * Supplies Toolbar with all it renders: group and action counts, and each action's icon, label,
 * disabled state, styles and script handlers. It also gives optional search and customizer
 * subcomponents. Per-action methods take an index that runs on across groups instead of restarting
 * in each group.
 */
package com.raldaro.wcf.portal.components.toolbar;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.portal.Component;

import java.io.IOException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Model for the toolbar component. */
public interface ToolbarModel
{
    boolean isShowText(int actionIndex, @NotNull ComponentContext componentContext);

    /**
     * Toolbar steps its running action index once per action counted here.
     */
    int getActionCount(int groupIndex);

    int getGroupCount();


    @NotNull
    DataPoint getIcon(int actionIndex, @NotNull ComponentContext componentContext);

    @NotNull
    DataPoint getLabel(int actionIndex, @NotNull ComponentContext componentContext);

    boolean isDisabled(int actionIndex, @NotNull ComponentContext componentContext);

    @NotNull
    Set<String> getStyles(int actionIndex, @NotNull ComponentContext componentContext);

    /**
     * Writes script into an onclick attribute that Toolbar has already opened and will close.
     */
    void renderOnClickActionScript(@NotNull Appendable out, int actionIndex, @NotNull ComponentContext componentContext)
        throws IOException;

    /**
     * Same contract as the click script, but for the onmouseover attribute.
     */
    void renderOnMouseOverActionScript(@NotNull Appendable out, int actionIndex, @NotNull RenderContext renderContext)
        throws IOException;

    boolean hasDwellAction(int actionIndex, @NotNull ComponentContext componentContext);

    @Nullable
    Component getSearchSubComponent();

    /**
     * Makes Toolbar place the search component on the right even when there are no action groups.
     */
    boolean isSubComponentAlwaysInRight();

    void refresh(@NotNull ComponentContext componentContext);

    @Nullable
    Component getCustomizerComponent();
}
