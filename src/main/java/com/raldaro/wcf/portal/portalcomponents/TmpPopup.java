/*
 * Renders a short-lived popup whose markup comes only from renderNestedComponent, since render
 * throws IllegalStateException. Whether a title is shown is read once in the constructor from the
 * popup options. A nested component whose view has the component id "wcf.title-only" is reduced to
 * its evaluated title. Any other component is wrapped in a div holding an optional title block,
 * the time-range header and the component, with styles written after the wrapper when requested.
 */
package com.raldaro.wcf.portal.portalcomponents;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.RootComponent;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Temporary popup window.
 * <p/>
 * If the popup options have the <code>renderTitle</code> property set to true, the title
 * is rendered above the component, otherwise popup has no title.
 */
public class TmpPopup extends BasePopupWindow {

    private static final Log LOG = LogFactory.getLog(TmpPopup.class);

    /**
     * Set only in the constructor, so later changes to the popup options have no effect.
     */
    private boolean renderTitle;

    public TmpPopup(RootComponent container, String id, PopupType type, @NotNull ViewComponent viewComponent) {
        super(container, id, type, viewComponent);
        final ConfigDataObject options = getPopupOptions(viewComponent);
        // Missing options count as false, so such a popup renders without a title.
        renderTitle = options != null && options.getBoolean("renderTitle");
    }

    protected boolean hasTitle() {
        return renderTitle;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        // Callers must go through renderNestedComponent for this popup type.
        throw new IllegalStateException("This method should not be invoked for transient popups");
    }

    protected void renderNestedComponent(@NotNull RenderContext renderContext, boolean renderStyle) throws IOException {
        ViewComponent viewComponent = nestedComponent.getViewComponent();
        // special view that renders only its title
        final View view = viewComponent.getView();
        // The view may be null, in which case the normal wrapped rendering is used.
        if (view != null && "wcf.title-only".equals(view.getComponentId())) {
            // The "title" entry must be a RuntimeValue, or the cast throws; the assert is checked
            // only when assertions are enabled.
            RuntimeValue rv = (RuntimeValue)viewComponent.getConfiguration().get("title");
            assert rv != null : "The value of the property title should not be null";
            DataPoint dataPoint = rv.getDataPoint(renderContext);
            // A failed evaluation is logged as a warning and writes nothing, so the popup body
            // stays empty instead of the exception propagating.
            if (dataPoint.getException() == null) {
                dataPoint.renderHTML(renderContext, renderContext.getOut());
            } else {
                LOG.warn("Failed to evaluate title of title-only view " + view.getDisplayName(), dataPoint.getException());
            }
        } else {
            Writer out = renderContext.getOut();
            out.append("<div>");
            if (renderTitle) {
                // The title div's id is the nested component's guid plus "_componentTitle", so a
                // guid "g1" gives "g1_componentTitle".
                out.append("<div id=\"").append(nestedComponent.getGuid()).append("_componentTitle").append("\" style=\"" +
                   "padding: 0px 4px\">");
                nestedComponent.renderTitle(renderContext, false);
                out.append("</div>");
            }
            renderTimeRangeHeader(renderContext);
            renderComponent(renderContext, true);
            out.append("</div>");
            // Styles are emitted after the closing wrapper div, and only when the caller asks for
            // them.
            if (renderStyle) {
                RenderUtils.renderStyle(renderContext.getOut(), renderContext.getStylesOut());
            }
        }
    }


}
