package com.raldaro.wcf.portal.components.filter;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The form of a filter view: the text field of the words filtered by, and the editors of the filters' values, each with its label
 * and, where asked for, a note of what it is set to. The form sends "apply"; "clear" clears it.
 */
public class FilterForm {

    /** The path of the component the form belongs to; its actions go there. */
    @NotNull
    private final String path;

    /** The unique identifier of the form in the page. */
    @NotNull
    private final String guid;

    @NotNull
    private final FilterSupport filterSupport;

    /** The editors shown, in the order of the filters. */
    private final List<FilterValueEditor> editors = new ArrayList<FilterValueEditor>();

    public FilterForm(@NotNull String path, @NotNull String guid, @NotNull FilterSupport filterSupport) {
        this.path = path;
        this.guid = guid;
        this.filterSupport = filterSupport;
    }

    /**
     * Takes the editors of the filters as they are now, after the filters were read again.
     */
    public void initEditors() {
        editors.clear();
        editors.addAll(filterSupport.getModel().getEditors());
    }

    /**
     * Keeps whether the user opened or closed the calendar of a date editor, named by the "id" parameter.
     *
     * @param actionContext The context of the request.
     */
    public void processCalendarExpanded(@NotNull ActionContext actionContext) {
        String editorId = actionContext.getParameter("id");
        for (FilterValueEditor editor : filterSupport.getModel().getEditors()) {
            if (editor instanceof DateValueEditor && editor.getId().equals(editorId)) {
                ((DateValueEditor) editor).setCalendarExpanded(Boolean.valueOf(actionContext.getParameter("state")));
            }
        }
    }

    /**
     * Renders the form.
     *
     * @param renderContext The context of the rendering.
     * @param showNotes Set to <code>true</code> to show the editors of the filters, each with a note of its value; else only the
     * text field shows when the model has one.
     *
     * @throws IOException An error occurred writing.
     */
    public void renderForm(@NotNull RenderContext renderContext, boolean showNotes) throws IOException {
        FilterModel model = filterSupport.getModel();
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        boolean readOnly = renderContext.isReadOnly();
        String formId = guid + (showNotes ? "_advanced" : "_form");
        out.append("<form id=\"").append(formId).append("\" onsubmit=\"return Portal.submitActionForm(this, '")
           .append(StringEscapeUtils.escapeJavaScript(path)).append(".act')\">");
        RenderUtils.renderHidden(out, "_action", "apply");
        if (model.isTextFieldFilter() && !showNotes) {
            RenderUtils.renderTextInput(out, FilterSupport.TEXT_FIELD, guid + '_' + FilterSupport.TEXT_FIELD, "20",
                    filterSupport.getMatchValues(), readOnly, null);
            if (model.isAllowRegex()) {
                RenderUtils.renderCheckbox(out, FilterSupport.REGEX_FIELD, guid + '_' + FilterSupport.REGEX_FIELD, "true",
                        filterSupport.isUseRegex(), readOnly, null);
                out.append(Constants.I18N.getHtmlString(locale, "useRegularEx"));
            }
        } else {
            List<String> validators = new ArrayList<String>();
            out.append("<table class=\"filters\"><tbody>");
            for (FilterValueEditor editor : editors) {
                DataPoint label = model.getFilterLabel(renderContext, editor.getId());
                out.append("<tr><td>").append(label.isNull() ? "" : StringEscapeUtils.escapeHtml(label.getRenderedText(renderContext)))
                   .append("</td><td>");
                editor.renderFilter(renderContext, validators);
                out.append("</td>");
                if (showNotes) {
                    out.append("<td class=\"note\">")
                       .append(StringEscapeUtils.escapeHtml(editor.getValue().getLongSummary(locale))).append("</td>");
                }
                out.append("</tr>");
            }
            out.append("</tbody></table>");
        }
        if (!readOnly) {
            out.append("<input type=\"submit\" name=\"apply\" value=\"").append(Constants.I18N.getHtmlString(locale, "apply"))
               .append("\"/>");
            RenderUtils.renderButton(out, Constants.I18N, locale, "clear", "reset",
                    "Portal.fireAction('" + StringEscapeUtils.escapeJavaScript(path) + "', '_action=clear')", false, (String[][]) null);
            Writer scriptOut = renderContext.getScriptOut();
            scriptOut.append("new ").append(model.getJSClassName()).append("('").append(formId).append("', '")
                     .append(StringEscapeUtils.escapeJavaScript(path)).append("', {advancedButton: ")
                     .append(String.valueOf(model.isShowAdvancedButton() && !showNotes));
            model.renderJSOptions(scriptOut);
            scriptOut.append("});\n");
        }
        out.append("</form>");
    }
}
