/*
 * Lays portlets out at free positions taken from "left" and "top" in each window configuration,
 * with no ordering between them. renderPortlets writes either the maximized portlet alone or every
 * shown portlet. For an editable portal it also writes the edit bar, a hidden rubberband element,
 * a transparent glasspane image and a properties popup. renderScript creates the FixedPortalLayout
 * client object for that markup. setContainer must come first, because every rendering method
 * reads the container. Moves are not supported: movePortlet throws and getBeforeId returns null.
 */
package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FramePanel;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FixedPortalLayout implements LayoutDelegate {
    /**
     * Bound by setContainer; null until then.
     */
    private AjaxPortletContainer<? extends PortletContainer> container;

    public void setContainer(@NotNull AjaxPortletContainer<? extends PortletContainer> portletContainer) {
        container = portletContainer;
    }

    /**
     * No layout state depends on the view, so there is nothing to resync.
     */
    public void viewChanged() {
    }

    public void renderPortlets(RenderContext renderContext) throws IOException {
        String id = container.getMaximizedId();
        if (id != null) {
            // The client container gets the body element id, the bare guid and the path, followed
            // by two true flags in the maximized case.
            renderContext.getScriptOut().append("new FixedPortletContainer('").append(
                            container.getGuid()).append("_componentBody").append("', '").append(container.getGuid()).append("', '")
                    .append(container.getPath()).append("', true, true);\n");

            // The id must be a key of the components map; only that portlet is rendered, with its
            // maximized flag set.
            AjaxDelegate maximizedComponent = container.getComponents().get(id);
            container.renderPortlet(renderContext, maximizedComponent, true, null);
        } else {
            boolean isEditable = container.getViewComponent().isEditable();
            if (container.getComponents().isEmpty() && isEditable) {
                container.renderInstructions(renderContext);
            }
            // Portlets are written in map order, and showComponent decides which ones are skipped.
            for (AjaxDelegate ac : container.getComponents().values()) {
                ViewComponent vc = ac.getViewComponent();
                if (container.showComponent(vc)) {
                    container.renderPortlet(renderContext, ac, false, null);
                }
            }

            // The editing aids follow the portlets and are left out of a read-only portal.
            if (isEditable) {
                Writer out = renderContext.getOut();
                String contextPath = renderContext.getContextPath();
                Locale locale = renderContext.getLocale();
                // The done button label comes from the portal bundle, and the glasspane image
                // loads from contextPath + /images/transparent.png.
                out.append("<div class=\"editBar\"><input type=\"button\" value=\"")
                        .append(PORTAL_I18N.getString(locale, "done")).append("\"/></div>");
                out.append("<div class=\"rubberband\" style=\"display: none;\"></div>");
                out.append("<img alt=\"\" class=\"portalGlasspane\" src=\"")
                        .append(contextPath).append("/images/transparent.png\"/>");

                renderLayoutPropertiesPanel(renderContext);
            }
        }
    }


    public void updateWindowConfig(@NotNull ConfigDataObject config, @Nullable ActionContext actionContext) {
        // Without a request nothing is set, so the configuration keeps whatever left and top it
        // already holds.
        if (actionContext == null) {
            return;
        }
        // x is parsed even when the type lacks left, and a missing or non-numeric value throws
        // NumberFormatException. A bad y fails only after left has already been set.
        int left = Integer.parseInt(actionContext.getParameter("x"));
        if (config.getType().hasProperty("left")) {
            config.set("left", left);
        }

        int top = Integer.parseInt(actionContext.getParameter("y"));
        if (config.getType().hasProperty("top")) {
            config.set("top", top);
        }
    }

    public String getBeforeId(ActionContext actionContext) {
        // Fixed layouts have no ordering, so no portlet is named to insert before.
        return null;
    }

    public void movePortlet(ActionContext actionContext) {
        // Moves must not be routed to this layout; the method always throws.
        throw new UnsupportedOperationException("This method should never be called");
    }

    /**
     * Fixed layouts add no sections to the page panel.
     */
    public void updatePagePanel(ComponentContext componentContext, FramePanel pagePanel) {
    }

    public void renderScript(RenderContext renderContext) throws IOException {
        PortletContainer viewComponent = container.getViewComponent();

        // The last argument is true for a read-only view; unlike the column layout, the same
        // client object is used in both modes.
        renderContext.getScriptOut().append("new FixedPortalLayout('").append(
                container.getGuid()).append("_componentBody").append("', '").append(container.getGuid()).append("', '")
                .append(container.getPath()).append("', ").append(String.valueOf(!viewComponent.isEditable())).append(");\n");
    }

    /**
     * Writes the properties popup form. It holds toolbar actions, position and size inputs,
     * grouping and layer-order buttons, and three decoration checkboxes.
     */
    private static void renderLayoutPropertiesPanel(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        String contextPath = renderContext.getContextPath();
        // The image base is the context path plus the theme's request URL, and ext comes from the
        // user agent, so icons follow both the theme and the browser.
        String path = contextPath + renderContext.getTheme().getRequestUrl();
        String ext = renderContext.getUserAgent().getImageExt();

        // Returning false from onsubmit keeps Enter in a text input from submitting the form.
        out.append("<form class=\"popup portletLayoutProperties\" onsubmit=\"return false\">");
        out.append("<div class=\"toolbar\">");
        renderToolbarButton(out, locale, path, "edit", ext, "16", "edit...", "showEditor");
        renderToolbarButton(out, locale, path, "share", ext, "16", "share...", "showShareDialog");
        out.append("<span class=\"separator\"></span>");
        renderToolbarButton(out, locale, path, "remove", ext, "16", "remove...", "removePortlet");
        out.append("</div>");

        out.append("<div class=\"section separator\"><div><label>")
                .append(Constants.I18N.getString(locale, "sizePosition"))
                .append("</label></div><table cellpadding=\"0\" cellspacing=\"3\" style=\"padding-top: 3px\">")
                .append("<tbody><tr><td>");
        // Labels and inputs are paired by id: portletX and portletWidth in the first row, portletY
        // and portletHeight in the second.
        RenderUtils.renderLabel(out, Constants.I18N, locale, "x", "portletX", new Object[0]);
        out.append("</td><td>");
        RenderUtils.renderTextInput(out, "portletX", "4", null, false, (String[][]) null);
        out.append("</td><td style=\"padding-left: 6px\">");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "width", "portletWidth", new Object[0]);
        out.append("</td><td>");
        RenderUtils.renderTextInput(out, "portletWidth", "4", null, false, (String[][]) null);
        out.append("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "y", "portletY", new Object[0]);
        out.append("</td><td>");
        RenderUtils.renderTextInput(out, "portletY", "4", null, false, (String[][]) null);
        out.append("</td><td style=\"padding-left: 6px\">");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "height", "portletHeight", new Object[0]);
        out.append("</td><td>");
        RenderUtils.renderTextInput(out, "portletHeight", "4", null, false, (String[][]) null);
        out.append("</td></tr></tbody></table>");
        out.append("</div>");

        out.append("<div class=\"section separator\"><div><label>")
                .append(Constants.I18N.getString(locale, "grouping"))
                .append("</label></div><div style=\"padding: 4px 2px 1px\">");
        renderButton(out, locale, path, "portal/grouping/group", ext, "group", "16");
        renderButton(out, locale, path, "portal/grouping/ungroup", ext, "ungroup", "16");
        out.append("</div></div>");

        out.append("<div class=\"section separator\"><div><label>")
                .append(Constants.I18N.getString(locale, "order"))
                .append("</label></div><div style=\"padding: 4px 2px 1px\">");
        renderButton(out, locale, path, "portal/layers/bringToFront", ext, "toFront", "16");
        renderButton(out, locale, path, "portal/layers/sendToBack", ext, "toBack", "16");
        renderButton(out, locale, path, "portal/layers/bringForward", ext, "forward", "16");
        renderButton(out, locale, path, "portal/layers/sendBackward", ext, "backward", "16");
        out.append("</div></div>");

        out.append("<div class=\"section\"><div><label>")
                .append(Constants.I18N.getString(locale, "displayOptions"))
                .append("</label></div><div style=\"padding-top: 4px\">");
        // The checkbox names showTitle, showBorder and opaque are the same keys that
        // FixedPortal.setWindowDecoration copies from a decoration into a window configuration.
        RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "showTitle", "showTitle", null, null, true, false,
                (String[][]) null);
        out.append("<br/>");
        RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "showBorder", "showBorder", null, null, true,
                false, (String[][]) null);
        out.append("<br/>");
        RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "opaque", "opaque", null, null, true, false,
                (String[][]) null);
        out.append("</div></div>");

        out.append("</form>");
    }

    /**
     * The image itself carries wcf:action, and its tooltip is the localized action key. For
     * example, path "/app/t", base portal/layers/bringToFront and ext ".gif" give src
     * /app/t/images/portal/layers/bringToFront.gif.
     */
    private static void renderButton(Appendable out, Locale locale, String path, String baseImage, String ext,
                                     String action, String size)
            throws IOException {
        out.append("<img src=\"").append(path).append("/images/").append(baseImage).append(ext)
                .append("\" width=\"").append(size).append("\" height=\"").append(size)
                .append("\" title=\"").append(Constants.I18N.getHtmlString(locale, action))
                .append("\" style=\"margin-right: 7px\" wcf:action=\"").append(action).append("\"/>");
    }

    /**
     * Unlike renderButton, the action sits on a wrapping span, the image comes from
     * images/toolbar, and the tooltip uses a separate text key instead of the action name.
     */
    private static void renderToolbarButton(Appendable out, Locale locale, String path,
                                            String baseImage, String ext,
                                            String size, String textKey, String action)
            throws IOException {
        out.append("<span class=\"button\" wcf:action=\"").append(action).append("\">")
                .append("<img src=\"").append(path).append("/images/toolbar/")
                .append(baseImage).append(ext).append("\" width=\"")
                .append(size).append("\" height=\"").append(size).append("\" title=\"")
                .append(Constants.I18N.getHtmlString(locale, textKey))
                .append("\"/>").append("</span>");
    }
}
