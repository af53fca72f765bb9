/*
 * Lists the portal's context inputs other than timeRange in three forms: an HTML table in a div
 * carrying the component's guid, the same table wrapped for a partial page update, and a JSON
 * array. The inputs are read again from the portal's view on each call. Labels come from each
 * input's display name, translated through the view's module when there is one. Values are looked
 * up by input name in the portal view component's context.
 */
package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.portal.components.AbstractComponent;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The "portal inputs" section of a portal's page panel: each input of the portal (but the time
 * range) with the value it has. Its list also goes to the page as JSON when inputs change.
 */
public class PortalInputsEditor extends AbstractComponent {
    /**
     * Source of both the inputs and their current values; nothing is cached here, so each render
     * reflects the view as it is now.
     */
    private final AjaxBasePortal<?> portal;

    public PortalInputsEditor(@NotNull String parentPath, @NotNull String id, @NotNull AjaxBasePortal<?> portal) {
        super(id);
        this.portal = portal;
    }

    /** Whether the portal has inputs besides the time range. */
    public boolean hasInputs() {
        return !getInputs().isEmpty();
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<div id=\"").append(guid).append("\">");
        renderValues(renderContext);
        out.append("</div>");
    }

    /** Renders the inputs' values again, into the section's place on the page. */
    public void updateValues(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        // The html element targets the guid written by render, so the new table replaces that
        // div's content, and CDATA keeps the table markup from being read as part of the
        // surrounding response.
        out.append("<html target=\"").append(guid).append("\"><![CDATA[");
        renderValues(renderContext);
        out.append("]]></html>\n");
    }

    /** The inputs as a JSON list: key, name, type and whether it is a list. */
    @NotNull
    public String renderJSON(@NotNull ComponentContext componentContext) {
        StringBuilder sb = new StringBuilder("[");
        for (ContextInput input : getInputs()) {
            // A length above 1 means an object already follows the opening bracket, so the
            // separator goes before every entry but the first.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append("{\"key\":\"").append(StringEscapeUtils.escapeJavaScript(input.getName()))
                .append("\", \"name\":\"").append(StringEscapeUtils.escapeJavaScript(getName(componentContext, input)))
                .append("\", \"type\":\"").append(input.getValueType() == null ? "" : StringEscapeUtils.escapeJavaScript(input.getValueType().getName()))
                .append("\", \"list\":").append(!TriState.FALSE.equals(input.getList())).append('}');
        }
        return sb.append(']').toString();
    }

    private void renderValues(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        ViewComponent viewComponent = portal.getViewComponent();
        out.append("<table class=\"portalInputs\">");
        for (ContextInput input : getInputs()) {
            out.append("<tr><td>");
            RenderUtils.renderLabel(out, getName(renderContext, input), input.getName());
            out.append("</td><td>").append(StringEscapeUtils.escapeHtml(getValueText(renderContext, viewComponent.getContext().get(input.getName()))))
                .append("</td></tr>");
        }
        out.append("</table>");
    }

    @NotNull
    private List<ContextInput> getInputs() {
        List<ContextInput> inputs = new ArrayList<ContextInput>();
        for (ContextInput input : portal.getViewComponent().getView().getContextInputs().values()) {
            // Dropping timeRange here is what leaves it out of hasInputs, the table and the JSON
            // alike.
            if (!"timeRange".equals(input.getName())) {
                inputs.add(input);
            }
        }
        return inputs;
    }

    @NotNull
    private String getName(@NotNull ComponentContext componentContext, @NotNull ContextInput input) {
        String displayName = input.getDisplayName();
        Module module = portal.getViewComponent().getView().getModule();
        // A null or empty display name falls back to the input's key; otherwise the module
        // translates it, using the display name as both key and default.
        if (StringUtils.isEmpty(displayName)) {
            return input.getName();
        }
        return module == null ? displayName : module.getString(componentContext.getLocale(), displayName, displayName);
    }

    @NotNull
    private static String getValueText(@NotNull RenderContext renderContext, Object value) {
        Locale locale = renderContext.getLocale();
        // A DataObject shows its localized label for the request's specific time range, lists are
        // joined with ", " after converting each item through this same method, and null gives an
        // empty string; e.g. a list of 3 and null gives "3, ".
        if (value instanceof DataObject) {
            return ((DataObject) value).getLabel(locale, TimeRangeUtils.getSpecificTimeRange(renderContext));
        }
        if (value instanceof List) {
            List<String> texts = new ArrayList<String>();
            for (Object item : (List<?>) value) {
                texts.add(getValueText(renderContext, item));
            }
            return StringUtils.join(texts, ", ");
        }
        return value == null ? "" : String.valueOf(value);
    }
}
