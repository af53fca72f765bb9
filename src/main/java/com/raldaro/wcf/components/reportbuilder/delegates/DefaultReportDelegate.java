package com.raldaro.wcf.components.reportbuilder.delegates;

import com.raldaro.wcf.components.portal.data.PortletPreview;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.ProcessAction;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The delegate of a reportlet in the report builder: the builder shows a reportlet by the name of its view, while its
 * data is only fetched when the report runs or is previewed. The other report delegates build on this one.
 */
public class DefaultReportDelegate<T extends ViewComponent> extends BaseAjaxDelegate<T> {
    private static final Log LOG = LogFactory.getLog(DefaultReportDelegate.class);
    private static final String PREVIEW = "preview";

    /** The reportlet's preview (the builder's Preview control), made by showPreview. */
    private PortletPreview preview;

    public DefaultReportDelegate(@NotNull T viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }

    @Override
    public Component getComponent(@NotNull String componentId) {
        return PREVIEW.equals(componentId) && preview != null ? preview : super.getComponent(componentId);
    }

    /**
     * The builder's Preview control: answers the reportlet's view, drawn read-only with its data, as the preview's
     * reportletPreview part.
     */
    @ProcessAction("showPreview")
    public String showPreview(@NotNull ActionContext actionContext) {
        preview = new PortletPreview(PREVIEW, getPath(), true, null);
        preview.updateRootComponent(actionContext, viewComponent);
        actionContext.setPart("reportletPreview");
        return preview.getPath();
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<div class=\"reportletSummary\">");
        renderSummary(renderContext);
        out.append("</div>");
    }

    /**
     * Writes what the builder shows of the reportlet: the name of its view.
     */
    protected void renderSummary(@NotNull RenderContext renderContext) throws IOException {
        View view = viewComponent.getView();
        String name = view == null ? null : view.getDisplayName(renderContext.getLocale());
        if (!StringUtils.isEmpty(name)) {
            renderContext.getOut().append("<div class=\"viewName\">").append(StringEscapeUtils.escapeHtml(name)).append("</div>");
        }
    }

    /**
     * Returns the text of a setting: the value of a runtime value, or the setting itself; an empty text for none.
     */
    @NotNull
    protected static String getText(@NotNull ComponentContext componentContext, @Nullable Object setting) {
        Object value = setting;
        if (setting instanceof RuntimeValue) {
            try {
                value = ((RuntimeValue) setting).getValue(componentContext);
            } catch (RuntimeValueException e) {
                LOG.warn("Error evaluating the text of a reportlet", e);
                value = null;
            }
        }
        return value == null ? "" : value.toString();
    }
}
