/*
 * Holds static helpers for the plain header label: the request timestamp formatted for the user's
 * locale and time zone, and a span wrapping that text. Both header classes fall back to it when
 * the time range menu cannot be shown.
 */
package com.raldaro.wcf.portal.components.header;

import com.raldaro.wcf.core.component.RenderContext;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Calendar;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class PageHeaderUtils {
    private PageHeaderUtils() {}

    @NotNull
    protected static String getTimeRangeLabel(@NotNull RenderContext renderContext) {
        Calendar date = renderContext.getTimestamp();
        // Medium date style, long time style, in the user's locale. Setting the context time zone
        // shows the wall-clock time there rather than in the JVM default zone.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG,
                renderContext.getUserLocale());
        format.setTimeZone(renderContext.getTimeZone());

        return format.format(date.getTime());
    }

    protected static void renderTimeRangeMenu(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<span id=\"timeRangeLabel\" style=\"padding-right: 5px\">");
        // The formatted date is HTML-escaped before it is written into the span.
        out.append(StringEscapeUtils.escapeHtml(getTimeRangeLabel(renderContext)));
        out.append("</span>");
    }
}
