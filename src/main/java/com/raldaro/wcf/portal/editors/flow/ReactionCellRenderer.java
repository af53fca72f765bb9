/*
 * Renders one table cell. A Reaction is written as a span whose visible text is its short summary
 * and whose title joins its name and its summary without name with one space, all for the
 * request's locale. Any other value is handed to the default cell renderer unchanged.
 */
package com.raldaro.wcf.portal.editors.flow;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.portal.components.table.DefaultCellRenderer;
import com.raldaro.wcf.portal.components.table.Table;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Cell of a flow tree that shows a reaction: its short summary, with its name and full summary as
 * the tooltip.
 */
class ReactionCellRenderer extends DefaultCellRenderer {
    @Override
    protected void renderValue(@NotNull Object value, @NotNull RenderContext renderContext, @NotNull Appendable out,
                               @NotNull Table table, int row, int column, @NotNull RenderConfig renderConfig)
            throws IOException {
        // Non-reaction cells fall back to the default rendering, and the return keeps the span
        // below from being written as well.
        if (!(value instanceof Reaction)) {
            super.renderValue(value, renderContext, out, table, row, column, renderConfig);
            return;
        }
        Reaction reaction = (Reaction) value;
        Locale locale = renderContext.getLocale();
        // The joined title is escaped once as a whole; a name "Go to" and a summary "view Orders"
        // give the title "Go to view Orders".
        out.append("<span title=\"")
           .append(StringEscapeUtils.escapeHtml(reaction.getName(locale) + ' ' + reaction.getSummaryWithoutName(locale)))
           .append("\">").append(StringEscapeUtils.escapeHtml(reaction.getShortSummary(locale))).append("</span>");
    }
}
