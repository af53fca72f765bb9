/*
 * Renders a group of child components as an HTML table with one row per child, each row holding a
 * title div and a body div. It also writes one script line that builds the client-side
 * BeanInputContainer from this container's body id and the title-position flag. The flag is read
 * from configuration on construction and again on every view change. For each child, alignment,
 * horizontal weight and width limits are gathered from its window configuration and its sizing
 * settings, and passed as attributes to renderBodyAttributes before the child renders itself
 * inside its body div.
 */
package com.raldaro.wcf.components.input.bean;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.renderers.IconRenderer;
import com.raldaro.wcf.core.types.HorizontalAlignment;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxContainer;
import com.raldaro.wcf.portal.util.Attributes;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Group container that lays its children out vertically
 */
public class AjaxBeanInputContainer extends BaseAjaxContainer<BeanInputContainer>
{
    /**
     * True when "titlePosition" is vertical. Title and body then share one cell, the title above
     * the body; otherwise they sit in two cells side by side.
     */
    private boolean titleOnTop = false;

    public AjaxBeanInputContainer(BeanInputContainer viewComponent, Container container)
    {
        super(viewComponent, container);
        loadConfig();
    }

    @Override
    public void viewChanged(@NotNull ViewEvent event)
    {
        super.viewChanged(event);
        loadConfig();
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException
    {
        final Writer scriptOut = renderContext.getScriptOut();
        // For example, with guid "g1" and the title beside the body this writes: new
        // BeanInputContainer('g1_componentBody', false);
        scriptOut.append("new BeanInputContainer('").append(getGuid()).append("_componentBody").append("', ").append(String.valueOf(titleOnTop)).append(");\n");

        final Writer out = renderContext.getOut();
        out.append("<table cellpadding=\"0\" cellspacing=\"0\"><tbody>");
        // An explicit iterator is used so hasNext can detect the last child, which gets no bottom
        // padding.
        for (Iterator<AjaxDelegate> iterator = components.values().iterator(); iterator.hasNext();)
        {
            AjaxDelegate nestedComponent = iterator.next();
            ViewComponent vc = nestedComponent.getViewComponent();

            String minViewWidth = null;
            String maxViewWidth = null;
            final Attributes attrs = new Attributes();

            final ConfigDataObject win_config = vc.getWindowConfiguration();
            if (win_config != null)
            {
                HorizontalAlignment halign = (HorizontalAlignment) win_config.getEnum("align");
                String hweight = win_config.getString("hweight");
                minViewWidth = win_config.getString("minWidth");

                if (halign != null)
                {
                    attrs.add("halign", halign.name(), true);
                    // Stretch alignment without a weight defaults the weight to "1". isEmpty
                    // treats "" like null, so align=stretch with hweight "" also becomes "1".
                    if (halign == HorizontalAlignment.stretch && StringUtils.isEmpty(hweight))
                    {
                        hweight = "1";
                    }
                }

                if (hweight != null)
                {
                    attrs.add("hweight", hweight);
                }
            }

            ConfigDataObject comp_config = vc.getConfiguration();
            if (comp_config != null)
            {
                ComponentSizing cs = (ComponentSizing) comp_config.get("sizing");
                if (cs != null)
                {
                    // A minWidth in the window configuration takes precedence over the sizing
                    // minimum; the maximum width comes only from sizing.
                    if (minViewWidth == null)
                    {
                        minViewWidth = cs.getMinimumWidth().toString();
                    }
                    maxViewWidth = getNullableString(cs.getMaximumWidth());
                }
            }

            if (minViewWidth != null)
            {
                attrs.add("minHorz", minViewWidth);
            }

            if (maxViewWidth != null)
            {
                attrs.add("maxHorz", maxViewWidth);
            }

            out.append("<tr class=\"componentWindow\" style=\"vertical-align: top; white-space: nowrap;\"><td>").
                    append("<div id=\"").append(vc.getGuid()).append("_componentTitle").append("\" class=\"componentTitle\" style=\"padding-right: 4px; ");
            // A fixed 16px height is given to the title only when it sits on top of the body.
            if (titleOnTop)
            {
                out.append(" height: 16px;");
            }
            out.append("\"><span>").append(vc.getTitleText(renderContext)).append("</span></div>");

            // When the title is beside the body, the title cell is closed here and the body opens
            // a second cell.
            if (!titleOnTop)
            {
                out.append("</td><td>");
            }

            out.append("<div id=\"").append(vc.getGuid()).append("_componentBody").append("\" class=\"").append("componentBody").append("\" style=\"overflow: hidden; ");
            if (iterator.hasNext())
            {
                out.append("padding-bottom: 4px; ");
            }

            // This is called while the style attribute is still open, before the closing quote and
            // bracket written next.
            renderBodyAttributes(renderContext, nestedComponent, vc, false, true, attrs);
            out.append("\">");
            nestedComponent.render(renderContext);
            out.append("</div></td></tr>");
        }

        out.append("</tbody></table>");
    }

    private void loadConfig()
    {
        final ConfigDataObject config = getConfiguration();
        if (config != null)
        {
            // If there is no configuration, titleOnTop keeps its current value, which is false
            // after construction.
            titleOnTop = IconRenderer.Direction.vertical.equals(config.getEnumValue("titlePosition", IconRenderer.Direction.class));
        }
    }

    @Nullable
    private static String getNullableString(@Nullable Integer i)
    {
        return (i == null) ? null : String.valueOf(i);
    }
}
