/*
 * Edits a Date through separate date and time text fields and a calendar widget, all rendered in
 * renderBody with short, locale-dependent formats from DateUtils. renderBody also stores a
 * combined date-time format. getValue and validate later use it to parse the two request
 * parameters joined by one space. getValue falls back to the current time when parsing fails, and
 * reporting the bad input is left to validate.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.component.DateUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Default type editor for type {@link Date}
 */
public class DateEditor extends AbstractTypeEditor<Date> {

    /**
     * The combined format must accept the date format's output and the time format's output joined
     * by a single space, because that is the text getValue and validate parse.
     */
    private DateUtils.DateFields dateFullFields = DateUtils.DateFields.datetime;
    private DateUtils.DateFields dateFields= DateUtils.DateFields.date;
    /**
     * One short length is shared by all three formats, so the rendered field texts and the parsed
     * combined text use the same style.
     */
    private DateUtils.DateLength shortLength = DateUtils.DateLength._short;
    private DateUtils.DateFields timeFields = DateUtils.DateFields.time;
    /**
     * Id handed to ComponentUtils.renderCalendar for the calendar widget.
     */
    private final static String DATE_EDITOR_CALERDAR_ID = "dateEditor_calendar";
    /**
     * These request parameter names are written as the text field names and read back by getValue
     * and validate.
     */
    private final static String DATE_ID = "selectedDate";
    private final static String TIME_ID = "selectedTime";
    /**
     * Extra attributes passed to the calendar renderer: a single class attribute.
     */
    private static final String[][] CALENDAR_ATTRIBUTES = {{"class", "centeredTable"}};

    private DateFormat dateFullFormat;

    /**
     * The last rendered or submitted strings. renderBody and getValue write them, and nothing else
     * in this class reads them.
     */
    private String selectedDateStr;
    private String selectedTimeStr;


    public DateEditor() {
        super("date");
    }

    @Override
    protected void renderBody(@NotNull final RenderContext renderContext) throws IOException {

        // Queues a script that creates the client-side DateEditor for this instance's guid.
        renderContext.getScriptOut().append("new DateEditor('").append(guid).append("');\n");

        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();
        // Kept in a field because getValue and validate parse with it. renderBody must run before
        // them, or they meet a null format.
        dateFullFormat = DateUtils.createDateFormat(renderContext, dateFullFields, shortLength);
        final DateFormat dateFormat = DateUtils.createDateFormat(renderContext, dateFields, shortLength);
        final DateFormat timeFormat = DateUtils.createDateFormat(renderContext, timeFields, shortLength);
        Date current = new Date();
        // Without a value, the fields show the current date and time. With one, a copy of the
        // value is formatted.
        if (valueToRender != null) {
            current = new Date(valueToRender.getTime());
        }
        selectedDateStr = dateFormat.format(current);
        selectedTimeStr = timeFormat.format(current);
        out.write("<table><tbody><tr><td>");
        // "12" is the field size, and both text fields use it.
        RenderUtils.renderTextField(out, Constants.I18N, locale, "date", DATE_ID, "12", selectedDateStr, false, false, (String[][]) null);
        out.write("</td><td>");
        RenderUtils.renderTextField(out, Constants.I18N, locale, "time", TIME_ID, "12", selectedTimeStr, false, false, (String[][]) null);
        out.write("</td></tr></tbody></table>");
        out.write("<div style=\"width: 25em;\">");
        ComponentUtils.renderCalendar(renderContext, DATE_EDITOR_CALERDAR_ID, CALENDAR_ATTRIBUTES);
        out.write("</div>");
    }

    @Override
    public Date getValue(ComponentContext componentContext) {
        selectedDateStr = componentContext.getParameter(DATE_ID);
        selectedTimeStr = componentContext.getParameter(TIME_ID);
        // This value is returned when parsing fails, so a bad field yields the current time rather
        // than an error.
        Date value = new Date();
        try {
            // A missing or unparseable field does not fail here; validate reports it. The current
            // time is returned instead of null.
            value = dateFullFormat.parse(selectedDateStr + " " + selectedTimeStr);
        } catch (ParseException e) {
        }
        return value;
    }

    @Override
    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
        super.validate(actionContext, log);
        // A missing parameter becomes the text "null" in the joined string, and that text is what
        // the error message shows.
        String value = actionContext.getParameter(DATE_ID) + " " + actionContext.getParameter(TIME_ID);
        try {
            dateFullFormat.parse(value);
        } catch (ParseException e) {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "invalidDate", new Object[]{value}));
        }
    }
}
