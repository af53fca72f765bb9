/*
 * Strategy the Ajax portlet container uses to place, render and move portlets; the column and
 * fixed layouts implement it. setContainer must be called first, because the implementations read
 * the container in their other methods. PORTAL_I18N is the container's own bundle.
 */
package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.FramePanel;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LayoutDelegate {
    I18n PORTAL_I18N = AjaxPortletContainer.PORTAL_I18N;

    void setContainer(@NotNull AjaxPortletContainer<? extends PortletContainer> container);

    void viewChanged();

    void renderPortlets(RenderContext renderContext) throws IOException;

    /**
     * When actionContext is null, the column layout falls back to its selector and the fixed
     * layout leaves the configuration unchanged.
     */
    void updateWindowConfig(@NotNull ConfigDataObject config, @Nullable ActionContext actionContext);

    String getBeforeId(ActionContext actionContext);

    void movePortlet(ActionContext actionContext);

    void updatePagePanel(ComponentContext componentContext, FramePanel pagePanel);

    void renderScript(RenderContext renderContext) throws IOException;
}
