/*
 * Renders a nested delegate's view component as HTML into the context's output writer, and writes
 * script lines into the script writer that construct client-side box objects for it.
 * renderChildDelegate is the entry point. It chooses one of three layouts: a bare body for
 * untitled components, a framed div with header for top-level titled boxes, or a table with a
 * title row for other titled boxes. Every layout ends in renderChildComponentBody. That method
 * wraps the delegate's own render output in a body element and, unless legacy sizing is on, in an
 * outer sizing-pane div. Subclasses change the output through overridable hooks for title
 * centering, body indentation, the top-level script class name and the title controls.
 */
package com.raldaro.wcf.portal.ajax;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.util.Attributes;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SimpleAjaxContainer<T extends ViewComponent> extends BaseAjaxDelegate<T> {
    /**
     * Used both as the body element's id suffix and as its CSS class; guid "g1" gives id
     * "g1_componentBody" with class "componentBody".
     */
    protected static final String COMPONENT_BODY = "componentBody";

    protected SimpleAjaxContainer(@NotNull final T viewComponent, @NotNull final Container container) {
        super(viewComponent, container);
    }

    /**
     * Read only by the nested titled layout; returning true adds "text-align: center;" to the
     * absolutely positioned title div.
     */
    protected boolean centerWindowTitle() {
        return false;
    }

    /**
     * Passed as indentBody for nested titled boxes; true gives the body the class
     * "collapsibleBody", and "portalMargin" is then never added.
     */
    protected boolean indentNestedWindowBody() {
        return false;
    }

    /**
     * Defaults: not opaque, no padding, legacy sizing on, no extra attributes.
     */
    protected void renderChildDelegate(final RenderContext renderContext, final AjaxDelegate delegate, final boolean renderBorder, final boolean renderStateControl) throws IOException {
        renderChildDelegate(renderContext, delegate, renderBorder, false, false, renderStateControl, true, null);
    }


    /**
     * Same defaults as the four-argument form, but forwards the caller's attributes.
     */
    protected void renderChildDelegate(final RenderContext renderContext, final AjaxDelegate delegate, final boolean renderBorder, final boolean renderStateControl, Attributes attrs) throws IOException {
        renderChildDelegate(renderContext, delegate, renderBorder, false, false, renderStateControl, true, attrs);
    }


    /**
     * Keeps legacy sizing on while exposing the opaque and padding flags.
     */
    protected void renderChildDelegate(final RenderContext renderContext, final AjaxDelegate delegate, final boolean renderBorder, final boolean opaque, final boolean padding, final boolean renderStateControl, Attributes attrs) throws IOException {
        renderChildDelegate(renderContext, delegate, renderBorder, opaque, padding, renderStateControl, true, attrs);
    }


    protected void renderChildDelegate(@NotNull final RenderContext renderContext, @NotNull final AjaxDelegate delegate, final boolean renderBorder, final boolean opaque, final boolean padding, final boolean renderStateControl, final boolean legacySizing, @Nullable Attributes attrs) throws IOException {
        final ViewComponent nestedViewComponent = delegate.getViewComponent();
        // The push here and the pop below bracket the nested component's whole rendering,
        // including its title, controls and body.
        renderContext.pushViewComponent(nestedViewComponent);

        // Untitled components get no window chrome, so the body itself is the window box:
        // renderBorder, opaque, padding and attrs are applied directly to it. Titled layouts
        // ignore opaque and padding.
        if (!nestedViewComponent.hasTitle()) {
            renderChildComponentBody(renderContext, delegate, false, true, false, renderBorder, opaque, padding, legacySizing, attrs);
        }
        else if (nestedViewComponent.isTopLevelBox()) {
            // The top-level layout ignores renderBorder.
            renderTopLevelComponentWithTitle(renderContext, delegate, renderStateControl, legacySizing, attrs);
        }
        else {
            renderNestedComponentWithTitle(renderContext, delegate, renderBorder, renderStateControl, legacySizing, attrs);
        }
        renderContext.popViewComponent();
    }


    private void renderTopLevelComponentWithTitle(final RenderContext renderContext, final AjaxDelegate nestedComponent, final boolean renderStateControl, final boolean legacySizing, Attributes attrs) throws IOException {
        // Only the css3_wd level counts as CSS3. Every other level gets explicit corner divs in
        // the header and footer.
        final boolean css3 = renderContext.getUserAgent().getCssLevel() == UserAgent.CssLevel.css3_wd;
        final ViewComponent nestedViewComponent = nestedComponent.getViewComponent();
        final Size size = nestedViewComponent.getSize();
        final Length width = size.getWidth();
        final Length height = size.getHeight();
        final String guid = nestedComponent.getGuid();
        // Adds collapsed="true" or "false" and creates an Attributes object when none was passed.
        // A caller-supplied instance is modified in place.
        if (renderStateControl) {
            if (attrs == null) {
                attrs = new Attributes();
            }
            if (nestedViewComponent.isCollapsed()) {
                attrs.add("collapsed", "true");
            }
            else {
                attrs.add("collapsed", "false");
            }
        }

        final Writer scriptOut = renderContext.getScriptOut();
        // With guid "g1", path "/a/b" and the default class name, this writes: new
        // TopLevelBoxRound('g1_window', '/a/b'); The id matches the window div written below.
        scriptOut.append("new ")
                .append(getTopLevelBoxClassName())
                .append("('")
                .append(guid)
                .append("_window', '")
                .append(nestedComponent.getPath())
                .append("');\n");

        final Writer out = renderContext.getOut();
        out.append("<div id=\"")
                .append(nestedComponent.getGuid())
                .append("_window\" class=\"framedBox\" style=\"");
        // Auto width yields "width: 100%;". Percent widths and heights are then written on the
        // window element. Fixed-unit sizes are left to the body's legacy sizing.
        renderComponentWindowStyle(out, nestedViewComponent);
        if (width != null && width.getUnit() == Length.Unit.percent) {
            out.append(" width: ").append(width.toString()).append(";");
        }
        if (height != null && height.getUnit() == Length.Unit.percent) {
            out.append(" height: ").append(height.toString()).append(";");
        }
        // Extra attributes are written after the style declarations and before the closing quote
        // of the start tag.
        if (attrs != null) {
            attrs.render(out);
        }
        out.append("\">")
                .append("<div class=\"header\">");
        if (!css3) { //put all corners outside to allow for CSS3 rounded corners if supported (only render corners if absolutely needed)
            out.append("<div class=\"tlcorner\"></div><div class=\"trcorner\"></div>");
        }

        //render title
        out.append("<div class=\"controls\">");
        // In read-only contexts the controls div stays empty.
        if (!renderContext.isReadOnly()) {
            renderRightTitleControls(renderContext, nestedComponent, renderStateControl);
        }
        out.append("</div>")
                .append("<div class=\"title\">")
                .append("<div id=\"")
                .append(guid)
                .append("_componentTitle")
                .append("\" style=\"overflow: hidden\">");
        // The title is wrapped in a div with id guid + "_componentTitle".
        nestedComponent.renderTitle(renderContext, true);
        out.append("</div></div></div>");

        //render body
        renderChildComponentBody(renderContext, nestedComponent, true, false, false, false, false, false, legacySizing, null);

        if (!css3) { //put all corners outside to allow for CSS3 rounded corners if supported (only render corners if absolutely needed)
            out.append("<div class=\"footer\">")
                    .append("<div class=\"blcorner\"></div><div class=\"brcorner\"></div><div class=\"bmiddle\">&nbsp;</div>")
                    .append("</div>");
        }
        out.append("</div>");
    }

    // slot method for the script class that drives top-level boxes
    protected String getTopLevelBoxClassName() {
        // Subclasses can override this to change the class used in the "new ...('guid_window',
        // 'path')" script line.
        return "TopLevelBoxRound";
    }


    /**
     * Writes controls in this order: customizer link when a customizer exists, help decoration
     * when a registered view has non-empty context help, then the state toggle.
     * StringUtils.isEmpty treats null and "" alike. The toggle is labelled "expand" while
     * collapsed and "collapse" otherwise.
     */
    protected void renderRightTitleControls(final RenderContext renderContext, final AjaxDelegate nestedComponent, final boolean renderStateControl) throws IOException {
        final ViewComponent nestedViewComponent = nestedComponent.getViewComponent();
        if (nestedViewComponent.getCustomizer() != null) {
            nestedComponent.renderCustomizerLink(renderContext);
        }
        final View view = nestedViewComponent.getView();
        if (view != null) { //if this view is registered (instead of content: view)
            if (!StringUtils.isEmpty(view.getContextHelp())) {
                ComponentUtils.renderWindowDecoration(renderContext, Constants.I18N, "help", "help", null, "showHelp");
            }
        }

        if (renderStateControl) {
            final String imgTitle = nestedViewComponent.isCollapsed() ? "expand" : "collapse";
            ComponentUtils.renderWindowDecoration(renderContext, Constants.I18N, imgTitle, imgTitle, null, "toggleState");
        }
    }


    /**
     * Mirrors the top-level layout but writes a table. Its script class is always NestedBox, and
     * the chosen title controls run only outside read-only mode.
     */
    private void renderNestedComponentWithTitle(final RenderContext renderContext, final AjaxDelegate nestedComponent, final boolean renderBorder, final boolean renderStateControl, final boolean legacySizing, Attributes attrs) throws IOException {
        final ViewComponent nestedViewComponent = nestedComponent.getViewComponent();
        final String guid = nestedComponent.getGuid();
        final Size size = nestedViewComponent.getSize();
        final Length width = size.getWidth();
        final Length height = size.getHeight();
        // Same collapsed-attribute handling as in the top-level layout, including in-place changes
        // to a caller's Attributes.
        if (renderStateControl) {
            if (attrs == null) {
                attrs = new Attributes();
            }
            if (nestedViewComponent.isCollapsed()) {
                attrs.add("collapsed", "true");
            }
            else {
                attrs.add("collapsed", "false");
            }
        }

        renderContext.getScriptOut()
                .append("new NestedBox('")
                .append(guid)
                .append("_window', '")
                .append(nestedComponent.getPath())
                .append("');\n");

        final Writer out = renderContext.getOut();
        out.append("<table id=\"")
                .append(nestedComponent.getGuid())
                .append("_window\" cellpadding=\"0\" cellspacing=\"0\" class=\"componentWindow");

        // Adds to the class attribute, giving class="componentWindow border".
        if (renderBorder) {
            out.write(" border");
        }

        out.append("\" style=\"");
        renderComponentWindowStyle(out, nestedViewComponent);
        if (width != null && width.getUnit() == Length.Unit.percent) {
            out.append(" width: ").append(width.toString()).append(";");
        }
        if (height != null && height.getUnit() == Length.Unit.percent) {
            out.append(" height: ").append(height.toString()).append(";");
        }
        if (attrs != null) {
            attrs.render(out);
        }
        out.append("\"><thead><tr><td>");

        // The title cell holds three parts: a left-floated div for left controls, an absolutely
        // positioned title, and a right-floated div for right controls.
        out.append("<div class=\"componentTitle\" style=\"padding: 0px 4px;\">");
        out.append("<div style=\"float: left\">");
        if (!renderContext.isReadOnly()) {
            renderNestedLeftTitleControls(renderContext, nestedComponent, renderStateControl);
        }
        out.append("</div>");

        // TODO: maybe we should apply a mask on top of the title if it is too long
        out.append("<div id=\"")
                .append(guid)
                .append("_componentTitle")
                .append("\" style=\"position: absolute;");
        if (centerWindowTitle()) {
            out.append(" text-align: center;");
        }
        out.append("\">");
        nestedComponent.renderTitle(renderContext, true);
        out.append("</div>");

        out.append("<div style=\"float: right\">");
        if (!renderContext.isReadOnly()) {
            renderNestedRightTitleControls(renderContext, nestedComponent, renderStateControl);
        }
        out.append("</div>").append("</div>");
        out.append("</td></tr></thead>");

        out.append("<tbody><tr><td>");
        // isWindowBox is false, so renderBorder does not add a border class to the body; the table
        // already carries it.
        renderChildComponentBody(renderContext, nestedComponent, false, false, indentNestedWindowBody(), renderBorder, false, false, legacySizing, null);
        out.write("</td></tr></tbody></table>");
    }


    /**
     * Writes only the toggle image, and only when state control is on. Its URL is context path +
     * theme request URL + "/images/common/" + "expand" or "collapse" + the user agent's image
     * extension. For example, "/app", "/themes/t" and ".png" give
     * "/app/themes/t/images/common/collapse.png". A single theme icon-size string is used for both
     * width and height.
     */
    protected void renderNestedLeftTitleControls(final RenderContext renderContext, final AjaxDelegate nestedComponent, final boolean renderStateControl) throws IOException {
        final ViewComponent nestedViewComponent = nestedComponent.getViewComponent();
        if (renderStateControl) {
            final String imgTitle = nestedViewComponent.isCollapsed() ? "expand" : "collapse";
            final Writer out = renderContext.getOut();
            final String contextPath = renderContext.getContextPath();
            final Theme theme = renderContext.getTheme();
            final String themePath = theme.getRequestUrl();
            final String imageSize = theme.getString("/theme/style[@name=\"collapse\"]/icon-size");
            final String imageExt = renderContext.getUserAgent().getImageExt();
            final Locale locale = renderContext.getLocale();
            out.append("<img src=\"").append(contextPath).append(themePath).append("/images/common/")
                    .append(imgTitle).append(imageExt)
                    .append("\" width=\"").append(imageSize).append("\" height=\"").append(imageSize)
                    .append("\" title=\"").append(Constants.I18N.getHtmlString(locale, imgTitle))
                    .append("\" class=\"button")
                    .append("\" style=\"margin-right: 2px;")
                    .append("\" wcf:action=\"toggleState\" />");
        }
    }


    /**
     * Right controls hold only the customizer link. The state toggle lives on the left for nested
     * boxes.
     */
    protected void renderNestedRightTitleControls(final RenderContext renderContext, final AjaxDelegate nestedComponent, final boolean renderStateControl) throws IOException {
        final ViewComponent nestedViewComponent = nestedComponent.getViewComponent();
        if (nestedViewComponent.getCustomizer() != null) {
            nestedComponent.renderCustomizerLink(renderContext);
        }
    }


    private void renderChildComponentBody(final RenderContext renderContext, final AjaxDelegate delegate, final boolean topLevelBody, final boolean isWindowBox, final boolean indentBody, final boolean renderBorder, final boolean opaque, final boolean padding, final boolean legacySizing, Attributes attrs) throws IOException {
        final ViewComponent childViewComponent = delegate.getViewComponent();
        // The guid comes from the view component, while the window ids above use the delegate's
        // guid.
        final String guid = childViewComponent.getGuid();

        final Writer out = renderContext.getOut();

        //render sizing pane div; render attr str without styles
        if (!legacySizing) {
            // Outside legacy sizing, an outer div with id guid + "_sp" takes the "body" class and
            // any attributes. The attributes are then cleared so the inner body does not repeat
            // them. renderSizingPane writes script for that guid.
            out.append("<div id=\"")
                    .append(guid)
                    .append("_sp");

            if (topLevelBody) {
                out.append("\" class=\"body");
            }
            out.append("\" style=\"");

            if (attrs != null) {
                attrs.render(out);
                attrs = null; //set to null so that it doesn't get added to the body below
            }

            out.append("\">");
            ComponentUtils.renderSizingPane(renderContext.getScriptOut(), guid, childViewComponent);
        }

        //render child component body
        final String element = childViewComponent.isForm() ? "form" : "div";

        out.append("<")
                .append(element)
                .append(" id=\"")
                .append(guid)
                .append("_").append(COMPONENT_BODY)
                .append("\" class=\"")
                .append(COMPONENT_BODY);

        // For example, a legacy top-level body that needs margins gets class "componentBody body
        // portalMargin"; in non-legacy mode "body" sits on the sizing pane instead.
        if (legacySizing && topLevelBody) {
            out.append(" body"); //legacy from when margins were included
        }

        if (indentBody) {
            out.append(" collapsibleBody");
        }
        else if (!isWindowBox && childViewComponent.needsMargins()) {
            out.append(" portalMargin");
        }

        // A window box's margin class requires padding, something visible (border or opaque) and a
        // component that needs margins. Its style then starts with the window style followed by a
        // space.
        if (isWindowBox) {
            if (renderBorder) {
                out.write(" border");
            }
            if (opaque) {
                out.append(" opaque");
            }
            if (padding && (renderBorder || opaque) && childViewComponent.needsMargins()) {
                out.append(" portalMargin");
            }
            out.append("\" style=\"");
            renderComponentWindowStyle(out, childViewComponent);
            out.append(' ');
        }
        else {
            out.append("\" style=\"");
        }

        //set scrolling
        if (legacySizing) {
            // Legacy bodies get the component's scrollbar style; otherwise the inner body is
            // clipped with overflow hidden.
            ComponentUtils.renderScrollbarsStyle(out, childViewComponent);
        }
        else {
            out.append("overflow: hidden; ");
        }

        // In non-legacy mode attrs is already null here, and renderBodyAttributes renders
        // attributes only in legacy mode.
        renderBodyAttributes(renderContext, delegate, childViewComponent, isWindowBox, legacySizing, attrs);

        //render body content
        out.write("\">");
        // The delegate's own output goes inside the body. The closing tags mirror the chosen
        // element and, outside legacy sizing, the sizing div.
        delegate.render(renderContext);
        out.append("</").append(element).append(">");

        if (!legacySizing) {
            out.append("</div>");
        }
    }


    /**
     * Writes background CSS first, then in legacy mode explicit sizes and sniffer attributes, then
     * form action and QA info. A percent size on a non-window body is skipped because the titled
     * window already carries it: 50% is skipped there, 200px is written.
     */
    protected static void renderBodyAttributes(@NotNull final RenderContext renderContext, @NotNull final AjaxDelegate delegate, @NotNull final ViewComponent childViewComponent, final boolean isWindowBox, final boolean legacySizing, @Nullable Attributes attrs) throws IOException {
        final Writer out = renderContext.getOut();
        delegate.renderBackgroundCSS(renderContext);
        if (legacySizing) {
            final Size size = childViewComponent.getSize();
            final Length width = size.getWidth();
            final Length height = size.getHeight();
            if (width != null && (isWindowBox || width.getUnit() != Length.Unit.percent)) {
                out.append("width: ").append(width.toString()).append("; ");
            }
            if (height != null && (isWindowBox || height.getUnit() != Length.Unit.percent)) {
                out.append("height: ").append(height.toString()).append("; ");
            }

            // attributes for sniffer
            if (attrs == null) {
                attrs = new Attributes();
            }
            // The fixed flags are set for any non-null size, including percent sizes that were not
            // written above.
            if (width != null) {
                attrs.add("fixedWidth", "true");
            }
            if (height != null) {
                attrs.add("fixedHeight", "true");
            }

            final ConfigDataObject config = childViewComponent.getConfiguration();
            if (config != null) {
                // The code expects a "sizing" entry whenever a configuration exists; the assertion
                // is checked only when assertions are enabled.
                final ComponentSizing sizing = (ComponentSizing) config.get("sizing");
                assert (sizing != null) : "The value of sizing should not be null";
                attrs.add("prefWidth", String.valueOf(sizing.getPreferredWidth()));
                attrs.add("prefHeight", String.valueOf(sizing.getPreferredHeight()));
            }

            attrs.render(out);
        }

        if (childViewComponent.isForm()) {
            // Form action is added only for form bodies. QA info is rendered for every body.
            ComponentUtils.renderFormAction(out, renderContext.getContextPath(), delegate);
        }
        ComponentUtils.renderQAInfo(renderContext, childViewComponent);
    }

    /**
     * Writes nothing unless the width is automatic. Callers place this at the start of a style
     * value and append further declarations after it.
     */
    protected void renderComponentWindowStyle(final Writer out, final ViewComponent childComponent) throws IOException {
        if (childComponent.getSize().isAutoWidth()) {
            // TODO: ideally we should put out the width derived from the content
            // but that would require a component model implications: complicated
            out.write("width: 100%;");
        }
    }

}
