package com.raldaro.wcf.components.portal.wrapper;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxContainer;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * AJAX renderer for the portlet and metrics wrappers (wcf.portlet-wrapper, wcf.metrics-wrapper):
 * the wrapped view fills the wrapper's body through its own AJAX output.
 */
public class AjaxWrapper extends BaseAjaxContainer<BaseContainerViewComponent> {

    public AjaxWrapper(@NotNull BaseContainerViewComponent viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        renderContext.getScriptOut().append("new SimpleContainerLayout('").append(getGuid()).append("_componentBody');\n");
        for (AjaxDelegate delegate : components.values()) {
            renderChildDelegate(renderContext, delegate, false, false);
        }
    }
}
