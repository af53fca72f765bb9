/*
 * Renders a two-pane split layout. A script constructs a vertical or horizontal client split pane
 * on the component body, then the first two child delegates are each written into their own panel
 * div. A titled child gets a header with optional customizer and help controls and a separate body
 * div, while an untitled child uses the panel div itself as its body. The second panel starts
 * hidden with display: none, and each panel renders with its view component pushed on the render
 * context.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxContainer;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AjaxSplitter extends BaseAjaxContainer<SplitterLayout>
{
    public AjaxSplitter(SplitterLayout viewComponent, Container container)
    {
        super(viewComponent, container);
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException
    {
        ConfigDataObject config = getConfiguration();
        // Any direction other than "vertical", an unset one included, yields a horizontal split.
        boolean vertical = "vertical".equals(config.getEnumValue("direction"));

        String guid = getGuid();

        // At least two delegates are required, because Iterator.next throws NoSuchElementException
        // otherwise; delegates after the second are not rendered.
        Iterator<AjaxDelegate> it = components.values().iterator();
        AjaxDelegate component0 = it.next();
        AjaxDelegate component1 = it.next();

        // Register the identifiers for the panels
        Writer scriptOut = renderContext.getScriptOut();
        // Produces for example new VerticalSplitPane('<guid>_componentBody', '<position>',
        // '<path>', null, true);
        scriptOut.append("new ").append(vertical ? "Vertical" : "Horizontal")
            .append("SplitPane('").append(guid) .append("_componentBody")
            .append("', '").append(viewComponent.position)
            .append("', '").append(getPath())
            .append("', null, ").append(Boolean.toString(viewComponent.proportional)).append(");\n");

        // Render the panel contents
        renderPanel(renderContext, component0, guid, true);
        renderPanel(renderContext, component1, guid, false);
    }

    private static void renderPanel(RenderContext renderContext, AjaxDelegate component, String guid, boolean first)
        throws IOException
    {
        // The suffix gives titled panels distinct ids, guid_first and guid_second, which the
        // TitledPanel script refers to.
        String suffix = first ? "_first" : "_second";
        ViewComponent nestedViewComponent = component.getViewComponent();
        boolean showTitle = nestedViewComponent.hasTitle();
        String windowGuid = component.getGuid();

        Writer out = renderContext.getOut();

        // Pushed before anything is written and popped at the end, so the child's rendering sees
        // its own view component as current.
        renderContext.pushViewComponent(nestedViewComponent);

        out.append("<div style=\"");
        if (!first)
        {
            out.append("display: none;");
        }

        // For a titled child the style attribute closes at once and the outer div gets only the
        // panel id; an untitled child writes scrollbar and background styles here instead, and the
        // outer div becomes its body with the _componentBody id.
        if (showTitle)
        {
            out.append("\" id=\"").append(guid).append(suffix);
        }
        else
        {
            // The space separates these styles from a preceding display: none; on the second
            // panel.
            out.append(' ');
            ComponentUtils.renderScrollbarsStyle(out, nestedViewComponent);
            component.renderBackgroundCSS(renderContext);
            out.append("\" id=\"").append(windowGuid).append("_componentBody");
            if (nestedViewComponent.needsMargins())
            {
                out.append("\" class=\"portalMargin");
            }
        }
        out.append("\">");

        if (showTitle)
        {
            renderContext.getScriptOut().append("new SplitPane.TitledPanel('").append(guid).append(suffix)
                .append("');\n");
            out.append("<div class=\"componentTitle splitHeader\">");

            boolean hasCustomizer = nestedViewComponent.getCustomizer() != null;
            View view = nestedViewComponent.getView();
            // Help is shown only when the view exists and has non-empty context help.
            boolean hasHelp = view != null && !StringUtils.isEmpty(view.getContextHelp());

            // The controls wrapper is written only when at least one control will go in it.
            if (hasCustomizer || hasHelp)
            {
                out.append("<div class=\"controls\">");

                if (hasCustomizer)
                {
                    component.renderCustomizerLink(renderContext);
                }

                if (hasHelp)
                {
                    ComponentUtils.renderWindowDecoration(renderContext, Constants.I18N, "help", "help", "return Popup.showTransient(this, '" + component.getPath() + "', '_part=contextHelp')");
                }

                out.append("</div>");
            }

            out.append("<div id=\"").append(windowGuid).append("_componentTitle").append("\" class=\"title\">");
            component.renderTitle(renderContext, true);
            // Closes the title and header divs before opening the body div that receives the
            // child's content.
            out.append("</div></div><div id=\"").append(windowGuid).append("_componentBody");
            if (nestedViewComponent.needsMargins())
            {
                out.append("\" class=\"portalMargin");
            }
            out.append("\" style=\"");
            ComponentUtils.renderScrollbarsStyle(out, nestedViewComponent);
            component.renderBackgroundCSS(renderContext);
            out.append("\">");
        }

        // Render the panel contents
        component.render(renderContext);

        // Closes the inner body div that only the titled layout opened.
        if (showTitle)
        {
            out.append("</div>");
        }

        out.append("</div>");

        renderContext.popViewComponent();
    }

}
