/*
 * Renders a minuscule as HTML, writing its own markup when the component wraps no view and
 * otherwise deferring to the base delegate. The markup is two sibling divs of the current size.
 * The first is a background div with the state color and, unless the context is read-only, the
 * selection and dwell handlers. The second is a transparent, absolutely positioned content div
 * laid over it. MinusculeComponent.getStateColor supplies the color and the icon decision, the
 * data point's StateRenderer draws the icon, and an inner div centres the icon when the
 * component's window size fits inside the current size.
 */
package com.raldaro.wcf.components.miniscule;

import com.raldaro.wcf.components.renderer.state.StateRenderer;
import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * An ajaxable delegate used for the minuscule component.
 */
public class AjaxMinuscule extends BaseAjaxDelegate<MinusculeComponent>
{
    public AjaxMinuscule(MinusculeComponent viewComponent, Container container)
    {
        super(viewComponent, container);
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException
    {
        // If the minuscule does not have a wrapped view, render the component directly.
        if (viewComponent.getView() == null)
            renderComponent(renderContext);
        else
            super.render(renderContext);
    }

    /**
     * @see com.raldaro.wcf.portal.ajax.BaseAjaxDelegate#renderComponent(com.raldaro.wcf.core.component.RenderContext)
     */
    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException
    {
        // size is the size being rendered now, while normalSize is the component's window size,
        // which for a default component is the default renderer's size at the theme icon size.
        Size size = viewComponent.getSize();
        Size normalSize = viewComponent.getWindowSize();
        boolean readOnly = renderContext.isReadOnly();
        DataPoint dp = viewComponent.getStateDataPoint(renderContext);
        // Passing the current size lets getStateColor turn the icon off when the state's image is
        // larger than the space available.
        StateRenderInfo stateRenderInfo = viewComponent.getStateColor(renderContext, dp, size);
        DataRenderer renderer = dp.getRenderer(renderContext);
        Writer out = renderContext.getOut();
        boolean hasSelectedAction = viewComponent.isActionDefined("selection");
        boolean hasDwellAction = viewComponent.isActionDefined("dwell");
        int normalWidth = normalSize.getWidth().getValue();
        int normalHeight = normalSize.getHeight().getValue();
        int width = size.getWidth().getValue();
        int height = size.getHeight().getValue();
        boolean iconInside = false;

        // iconInside needs both an icon and a window size that fits. For example, normal 32x32
        // inside 48x40 gives true, but inside 24x40 it gives false. In that second case drawIcon
        // may still be true, and the icon is then drawn without the centring div.
        if (stateRenderInfo.isDrawIcon()
                && (normalWidth <= width)
                && (normalHeight <= height))
        {
            iconInside = true;
        }

        // first render the background
        out.append("<div style=\"")
                .append(" width: ").append(String.valueOf(width)).append("px;")
                .append(" height: ").append(String.valueOf(height)).append("px;");

        // The state color fills the background only when alwaysFillBackground is set or no icon is
        // drawn. The null check covers a state entry whose color property evaluated to null.
        if ((viewComponent.alwaysFillBackground || (!stateRenderInfo.isDrawIcon()))
                && stateRenderInfo.getColor() != null)
        {
            out.append(" background-color: ").append(ColorUtils.fromColor(stateRenderInfo.getColor())).append(';');

            // if we're rendering an icon in ontop of a background, then lighten
            // the background a little
            if (iconInside)
            {
                // Half opacity keeps a filled background from overpowering the centred icon, and
                // IE agents get the older filter syntax instead of the opacity property.
                out.append(
                        (renderContext.getUserAgent().getType() == UserAgent.Type.ie)
                                ? " filter: alpha(opacity=50);"
                                : " opacity: .5;");
            }
        }

        // In read-only mode the background gets no pointer cursor and no handlers, so the
        // minuscule cannot be acted on.
        if (!readOnly)
        {
            if (hasSelectedAction)
            {
                out.append(" cursor: pointer;");
            }

            if (hasSelectedAction && (!readOnly))
            {
                // The quote closes the style attribute and opens a new one. The closing quote
                // written after this block ends whichever attribute was opened last, so each
                // handler must leave its script unterminated.
                out.append("\" onclick=\"");
                getActionScriptHandler(ActionScriptHandler.Type.normal, "selection").render(out);
            }

            if (hasDwellAction)
            {
                out.append("\" onmouseover=\"");
                // The dwell action uses the dwell script type, fired on mouse over rather than on
                // click.
                getActionScriptHandler(ActionScriptHandler.Type.dwell, "dwell").render(out);
            }
        }

        // end render background
        out.append("\">").append("</div>");

        // start minuscule content
        out.append("<div style=\"")
                .append(" width: ").append(String.valueOf(width)).append("px;")
                .append(" height: ").append(String.valueOf(height)).append("px;")

                // The purpose of this styling is to ensure the contents of the
                // minuscule are overlayed on top of (above) the above background.
                .append(" background-color: transparent; ")
                .append(" position: absolute; left: 0px; top: 0px;\">");

        // if the icon fits inside the minuscule's size, then center it
        if (iconInside)
        {
            // The offsets centre the icon box. For width 48, height 40 and a normal size of 32x32,
            // left is (48-32)/2 = 8 and top is (40-32)/2 = 4. Odd differences are floored by
            // integer division.
            out.append("<div style=\"")
                    .append("position: relative;")
                    .append(" left: ").append(String.valueOf((width - normalWidth) / 2)).append("px;")
                    .append(" width: ").append(String.valueOf(normalWidth)).append("px; ")
                    .append(" top: ").append(String.valueOf((height - normalHeight) / 2)).append("px;")
                    .append(" height: ").append(String.valueOf(normalHeight)).append("px;")
                    .append("\">");
        }

        // The instanceof check repeats the one in getStateColor because the renderer is fetched
        // again from the data point here.
        if (stateRenderInfo.isDrawIcon()
                && (renderer instanceof StateRenderer))
        {
            renderer.renderHTML(renderContext, out, dp.getValue(renderContext));
        }

        // end centring divison
        if (iconInside)
            out.append("</div>");

        // end minuscule content
        out.append("</div>");
    }
}
