package com.raldaro.wcf.portal.components.filter;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.filter.DateValue;
import com.raldaro.wcf.core.filter.FilterValue;
import com.raldaro.wcf.core.util.RenderUtils;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The editor of a date value: the first and the last date of the range, in the user's date format, shown with a calendar that the
 * user opens and closes.
 */
public class DateValueEditor extends FilterValueEditor {

    private final DateValue value;

    /** Set to <code>true</code> while the calendar is open. */
    private boolean calendarExpanded;

    public DateValueEditor(@NotNull DateValue value) {
        this.value = value;
    }

    @NotNull
    public FilterValue getValue() {
        return value;
    }

    /**
     * Sets whether the calendar is open, as the user left it.
     *
     * @param calendarExpanded Set to <code>true</code> when the calendar is open.
     */
    public void setCalendarExpanded(boolean calendarExpanded) {
        this.calendarExpanded = calendarExpanded;
    }

    public boolean isCalendarExpanded() {
        return calendarExpanded;
    }

    public void renderFilter(@NotNull RenderContext renderContext, @NotNull List<String> validators) throws IOException {
        Writer out = renderContext.getOut();
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, renderContext.getLocale());
        out.append("<div id=\"").append(id).append("_calendar\" class=\"dateRange")
           .append(calendarExpanded ? " expanded" : "").append("\">");
        RenderUtils.renderTextInput(out, id + "_start", id + "_start", "12", format(format, value.getStartDate()), false, null);
        out.append(" - ");
        RenderUtils.renderTextInput(out, id + "_end", id + "_end", "12", format(format, value.getEndDate()), false, null);
        out.append("</div>");
        validators.add("new ValidateDate()");
    }

    public void populateFilter(@NotNull ComponentContext componentContext) {
        Locale locale = componentContext.getLocale();
        value.setStartDate(parse(componentContext.getParameter(id + "_start"), locale));
        value.setEndDate(parse(componentContext.getParameter(id + "_end"), locale));
    }

    @Nullable
    private static String format(@NotNull DateFormat format, @Nullable Date date) {
        return date == null ? null : format.format(date);
    }

    @Nullable
    private static Date parse(@Nullable String text, @NotNull Locale locale) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return DateFormat.getDateInstance(DateFormat.SHORT, locale).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
