/*
 * Shows an editable HTML table of a component's global generated context keys and the names they
 * are mapped to, and applies single-cell edits to that mapping. The key order is frozen at
 * construction, so a row index from the client selects a key from the keys array. render writes
 * the whole table plus a client script object bound to this component's path. The "default" render
 * part redraws just the rows after refreshing the entity configuration, and processUpdate changes
 * the mapping and keeps the entity editor's implicit context inputs in step.
 */
package com.raldaro.wcf.portal.editors.componententity;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Generated context editor which renders/edits a table of display names + generated context keys.
 */
public class GeneratedContextEditor extends AbstractComponent {

    private static final String ID = "generatedContextEditor";
    private final ComponentEntityEditor<?> componentEntityEditor;
    private final ComponentInfo componentInfo;
    /**
     * The caller's map instance itself; processUpdate writes to it, so the caller sees every edit.
     */
    private final Map<String, String> mappings;
    /**
     * Passed to the client script so its requests reach this component.
     */
    private final String path;
    private final String[] keys;

    public GeneratedContextEditor(ComponentEntityEditor<?> componentEntityEditor, ComponentInfo componentInfo, Map<String, String> mappings) {
        super(ID);
        this.componentEntityEditor = componentEntityEditor;
        this.componentInfo = componentInfo;
        this.mappings = mappings;
        this.path = componentEntityEditor.getPath() + '/' + ID;

        final Set<String> set = componentInfo.getGlobalGeneratedContextKeys();
        // Snapshot of the key set; row indexes refer to this array's order for the editor's
        // lifetime.
        this.keys = new String[set.size()];
        set.toArray(this.keys);
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        final Locale locale = renderContext.getLocale();
        final Writer out = renderContext.getOut();
        out.append("<table id=\"").append(ID).append("\" class=\"wcfTable grid\" style=\"width: 100%\"><thead><tr><th>")
                .append(Constants.I18N.getHtmlString(locale, "key")).append("</th><th>")
                .append(Constants.I18N.getHtmlString(locale, "description")).append("</th></tr></thead><tbody>");
        renderRows(out, locale);
        out.append("</tbody></table>");

        renderContext.getScriptOut().append("new GeneratedContextEditor('").append(ID).append("', '")
                .append(path).append("');\n");
    }

    @RenderPart("default")
    public void renderRows(RenderContext renderContext) throws IOException {
        // Refreshes the entity configuration before redrawing, then wraps the rows in a bare table
        // for the client to take apart.
        componentEntityEditor.updateEntityConfiguration(renderContext);
        final Writer out = renderContext.getOut();
        out.append("<table>");
        renderRows(out, renderContext.getLocale());
        out.append("</table>");
    }

    private void renderRows(Writer out, Locale locale) throws IOException {
        for (String key : this.keys) {
            // First cell shows the mapped name (blank when unmapped) with the tooltip; second cell
            // shows the key's display name.
            final String mappedKey = this.mappings.get(key);
            final String name = StringEscapeUtils.escapeHtml(this.componentInfo.getGeneratedContextName(key, locale));
            // Escaped for JavaScript first because it sits in a single-quoted script string, then
            // for HTML because that string sits in an attribute.
            final String description = StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(
                    Constants.I18N.getString(locale, "clickToEdit") + ". " +
                            this.componentInfo.getGeneratedContextDescription(key, locale)));
            out.append("<tr><td onmouseover=\"Tooltip.setupFromText(this, '").append(description).append("', false, 0)\">");
            if (mappedKey != null) {
                out.append(StringEscapeUtils.escapeHtml(mappedKey));
            }
            out.append("</td><td>").append(name).append("</td></tr>");
        }
    }

    @ProcessAction("update")
    public String processUpdate(ActionContext actionContext) {
        // A missing or non-numeric row throws NumberFormatException; an index outside keys throws
        // ArrayIndexOutOfBoundsException.
        final int row = Integer.parseInt(actionContext.getParameter("row"));
        final String newKey = actionContext.getParameter("value");
        final String key = this.keys[row];
        // An empty value removes the mapping and deletes the implicit input named by the old
        // mapped value, which is null if the key was unmapped. Otherwise, e.g. "customer" changed
        // from "cust" to "client", put returns "cust" and the update receives key, "cust" and
        // "client".
        if (StringUtils.isEmpty(newKey)) {
            final String oldKey = this.mappings.remove(key);
            this.componentEntityEditor.deleteImplicitContextInput(actionContext, oldKey);
        } else {
            final String oldKey = this.mappings.put(key, newKey);
            this.componentEntityEditor.updateImplicitContextInput(actionContext, null, key, oldKey, newKey);
        }
        return null;
    }
}
