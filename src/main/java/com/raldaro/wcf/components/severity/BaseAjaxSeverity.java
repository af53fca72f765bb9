package com.raldaro.wcf.components.severity;

import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * The AJAX delegate shared by the severity components: it makes their images answer the view's
 * selection and dwell actions.
 */
public abstract class BaseAjaxSeverity<T extends AbstractSeverityComponent> extends BaseAjaxDelegate<T> {

    protected BaseAjaxSeverity(@NotNull T viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }

    /**
     * Written inside an open style attribute: each defined action first closes the attribute still
     * open, so the caller's closing quote ends the last one.
     */
    protected void renderFlowActions(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        if (viewComponent.isActionDefined("selection")) {
            out.append(" cursor: pointer;\" onclick=\"");
            getActionScriptHandler(ActionScriptHandler.Type.normal, "selection").render(out);
        }
        if (viewComponent.isActionDefined("dwell")) {
            out.append("\" onmouseover=\"");
            getActionScriptHandler(ActionScriptHandler.Type.dwell, "dwell").render(out);
        }
    }
}
