/*
 * Renders the controls shown above an array table: a rows-limit input and a filter text input,
 * followed by a hidden id and an Apply button. All of them sit inside a form, or inside a div when
 * the render context is read-only. The rows limit comes from the table, or else from the visual
 * properties' initial limit when they show one. The filter appears when the render context holds a
 * non-empty filter text or filter column.
 */
package com.raldaro.wcf.components.table.array;

import com.raldaro.wcf.components.table.AjaxTable;
import com.raldaro.wcf.components.table.Table;
import com.raldaro.wcf.components.table.TableComponent;
import com.raldaro.wcf.components.table.TableVisualProperties;
import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Container;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AjaxArrayTable extends AjaxTable {
    private static final Log LOG = LogFactory.getLog(AjaxArrayTable.class);

    /**
     * Constructor
     *
     * @param viewComponent  The table component to build the runtime model for
     * @param container      The container this runtime model is in
     */
    public AjaxArrayTable(TableComponent viewComponent, Container container) {
        super(viewComponent, container);
    }

    @Override
    protected void printAboveTable(final RenderContext renderContext, Table table) throws IOException {
        Writer out;

        try
        {
            out = renderContext.getOut();
        }
        catch (IOException ioe)
        {
            // If no writer can be obtained, nothing is printed at all and the failure is only
            // logged at info level.
            LOG.info("Can't get printwriter in printAboveTable");
            return;
        }
        // -1 means no rows-limit input, and the value stays -1 when the visual properties hide the
        // rows limit.
        int initialRowsLimit = -1;
        TableVisualProperties visualProps = table.getVisualProperties();
        if (visualProps.isShowRowsLimit()) {
            initialRowsLimit = visualProps.getInitialRowsLimit();
        }

        int rowsLimit = table.getRowsLimit();
        // The table's current limit wins and -1 falls back to the initial one; e.g. table -1,
        // shown, initial 50 gives an input holding 50.
        if (rowsLimit == -1) {
            rowsLimit = initialRowsLimit;
        }

        String filterValue = (String) renderContext.getAttribute("filterText");
        String filterColumnName = (String) renderContext.getAttribute("filterColumn");
        // Either part is enough, so a filter column with empty text still shows the filter input.
        boolean doFilter = filterValue != null && filterValue.length() > 0 || filterColumnName != null && filterColumnName.length() > 0;

        String element = !renderContext.isReadOnly() ? "form" : "div";
        // Same condition as the closing block at the end, so the opening and closing tags always
        // pair up.
        if (rowsLimit != -1 || doFilter) {
            out.append("<").append(element).append(" action=\"\">");
        }

        if (rowsLimit != -1) {
            out.append(getI18n().getString(renderContext.getLocale(), "rowTable.rowsLimitPrompt"));

            out.append("<input type=\"text\" name=\"rowsLimit\"")
            .append(" value=\"").append(String.valueOf(rowsLimit)).append("\" size=\"4\" maxlength=\"4\"/>");
        }

        if (doFilter) {
            out.write(getI18n().getString(renderContext.getLocale(), "rowTable.filterPrompt", new Object[] {filterColumnName}));
            int size = (Integer) renderContext.getAttribute("filterInputSize");
            // A configured size of zero or below falls back to a width of 10 characters.
            if (size <= 0) {
                size = 10;
            }

            // The filter text is user-supplied, so it is HTML-escaped; rowsLimit is an int and is
            // written as is.
            out.append("<input type=\"text\" name=\"filterText\" value=\"").
            append(StringEscapeUtils.escapeHtml(filterValue)).append("\" size=\"").append(String.valueOf(size)).append("\"/>");
        }

        if (rowsLimit != -1 || doFilter) {
            out.append("<input type=\"hidden\" name=\"num\" value=\"").append(getGuid()).append("\"/>");
            out.write(" <input type=\"button\" value=\"Apply\" onclick=\"");
            // The button's onclick is the form action script with submitLimitFilter=true, rendered
            // straight into the attribute.
            getActionScriptHandler(ActionScriptHandler.Type.form).setParameter("submitLimitFilter","true").render(out);
            out.append("\"/></").append(element).append(">");
        }
    }
}
