/*
 * Renders the current user's view mappings as a table of paired text inputs, plus one empty row
 * for adding a mapping. saveViewMappings reads the submitted inputs back by their shared names and
 * pairs them by position. It then stores the resulting map in the session's user settings,
 * replacing the old mappings entirely.
 */
package com.raldaro.wcf.portal.usersettings;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.AbstractComponent;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The user's view mappings in the user settings form: each view id with the id of the view shown in its place, and an empty
 * row for a new mapping. Saving replaces the mappings with the rows filled in.
 */
class ViewMapping extends AbstractComponent {

    /**
     * Every row's inputs share these two names, so one submission yields two parallel arrays, one
     * entry per row.
     */
    private static final String FROM = "viewMappingFrom";

    private static final String TO = "viewMappingTo";

    /**
     * Both rendering and saving read and write the user settings through this session.
     */
    private final PortalSession portalSession;

    ViewMapping(@NotNull UserSettingsFrame frame, @NotNull String id, @NotNull PortalSession portalSession) {
        super(id);
        this.portalSession = portalSession;
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        RenderUtils.renderLabel(out, Constants.I18N, locale, "viewMappings");
        out.write("<table><tr><th>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "view");
        out.write("</th><th>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "replacedBy");
        out.write("</th></tr>");
        // Existing mappings are rendered in the map's iteration order, each as an editable row.
        for (Map.Entry<String, String> mapping : portalSession.getUserSettings().getViewMappings().entrySet()) {
            renderRow(out, mapping.getKey(), mapping.getValue());
        }
        // The trailing blank row is how a new mapping is added; if left empty, it is dropped on
        // save.
        renderRow(out, "", "");
        out.write("</table>");
    }

    private static void renderRow(@NotNull Writer out, @NotNull String from, @NotNull String to) throws IOException {
        // Values are HTML-escaped, so a quote in a view id cannot close the value attribute early.
        out.append("<tr><td><input type=\"text\" name=\"").append(FROM).append("\" value=\"").append(StringEscapeUtils.escapeHtml(from))
                .append("\"/></td><td><input type=\"text\" name=\"").append(TO).append("\" value=\"").append(StringEscapeUtils.escapeHtml(to))
                .append("\"/></td></tr>");
    }

    /**
     * Replaces the user's view mappings with the rows of the form that name both views.
     */
    void saveViewMappings(@NotNull ActionContext actionContext) {
        String[] from = actionContext.getParameterValues(FROM);
        String[] to = actionContext.getParameterValues(TO);
        Map<String, String> mappings = new LinkedHashMap<String, String>();
        if (from != null && to != null) {
            // The i-th "from" is paired with the i-th "to", relying on form fields being submitted
            // in document order. The loop stops at the shorter array.
            for (int i = 0; i < from.length && i < to.length; i++) {
                // A row with either side blank is dropped, so clearing one field deletes that
                // mapping. A repeated "from" keeps the later row's target, at the position of the
                // earlier row.
                if (StringUtils.isNotBlank(from[i]) && StringUtils.isNotBlank(to[i])) {
                    mappings.put(from[i].trim(), to[i].trim());
                }
            }
        }
        // Always replaces the whole map. If either parameter array is null, no row is read and the
        // user's mappings are left empty.
        portalSession.getUserSettings().setViewMappings(mappings);
    }
}
