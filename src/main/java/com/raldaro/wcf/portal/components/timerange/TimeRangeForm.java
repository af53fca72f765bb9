/*
 * Renders an HTML form for picking a custom time range and turns the submitted request parameters
 * back into a CustomTimeRange. The form has start and end date/time text fields, "earliest" and
 * "current time" checkboxes, a calendar widget in one of two layouts, and a granularity select. A
 * caller configures the flags, supplies the current range with setData, then calls render, which
 * writes markup to the context's writer. On the next request getValue reads the same field names
 * through getFieldName, so allowMulipleCalendarsInForm must have the same value for both calls or
 * the parameters will not be found. Dates are shown in the user locale and the context's time
 * zone, and a parse failure yields CustomTimeRange.ALL_TIME_AUTO.
 */
package com.raldaro.wcf.portal.components.timerange;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class TimeRangeForm extends AbstractComponent
{
    /**
     * Parameter names shared by render and getValue; each goes through getFieldName before use, so
     * the submitted name may carry the component id as a prefix.
     */
    public static final String START_DATE_NAME = "customStartDate";

    public static final String START_TIME_NAME = "customStartTime";

    /**
     * Checkbox name; a non-empty parameter under it makes getValue use the
     * TimeRange.EARLIEST_START_DATE sentinel and ignore the start date and time fields.
     */
    public static final String START_EARLIEST = "customEarliest";

    public static final String END_DATE_NAME = "customEndDate";

    public static final String END_TIME_NAME = "customEndTime";

    /**
     * Checkbox name; a non-empty parameter under it makes getValue use the TimeRange.NOW sentinel
     * and ignore the end date and time fields.
     */
    public static final String END_NOW = "customNow";

    private static final String GRANULARITY_SELECT_NAME = "customGranularitySelect";

    /**
     * Attribute name/value pairs handed to ComponentUtils.renderCalendar to add the centeredTable
     * class.
     */
    private static final String[][] CALENDAR_ATTRIBUTES = {{"class", "centeredTable"}};

    private static final Log LOG = LogFactory.getLog(TimeRangeForm.class);

    /**
     * True gives one table with start/end radio buttons and a single calendar; false gives two
     * side-by-side tables, a toggle button and two calendars in a hidden-or-shown div.
     */
    private boolean compactLayout = true;

    /**
     * When false the granularity table is still written but hidden with display: none, and
     * getValue ignores the select and returns granularity -1.
     */
    private boolean displayGranularityControls = true;

    /**
     * When true every field name is prefixed with the component id and an underscore, so several
     * of these forms can share one HTML form.
     */
    private boolean allowMulipleCalendarsInForm;

    /**
     * Read only by the non-compact layout, where it decides whether the calendar div starts
     * visible.
     */
    private boolean calendarExpanded;

    /**
     * Adds the centeredTable class to the layout tables, and in the non-compact layout also
     * decides whether the calendars get CALENDAR_ATTRIBUTES.
     */
    private boolean useMarginCentring = true;

    /**
     * May be null or the TimeRange.EARLIEST_START_DATE sentinel; both render as empty fields.
     */
    private Date startDate;

    /**
     * May be null or the TimeRange.NOW sentinel; both render as empty fields.
     */
    private Date endDate;

    private boolean generateDivParent = false;

    /**
     * -1 is the value this class uses for "no granularity chosen"; render preselects
     * String.valueOf of it, e.g. "-1".
     */
    private long granularity = -1;

    public TimeRangeForm(final String id)
    {
        super(id);
    }

    public void setGenerateParent(final boolean aGenerateDivParent)
    {
        this.generateDivParent = aGenerateDivParent;
    }

    /**
     * The sentinels are recognised by reference in render, so callers must pass the TimeRange
     * constants themselves, not equal Date copies.
     */
    public void setData(final Date start, final Date end, final long aGranularity)
    {
        this.startDate = start;
        this.endDate = end;
        this.granularity = aGranularity;
    }

    public void setCalendarExpanded(final boolean aCalendarExpanded)
    {
        this.calendarExpanded = aCalendarExpanded;
    }

    public void setDisplayGranularityControls(final boolean aDisplayGranularityControls)
    {
        this.displayGranularityControls = aDisplayGranularityControls;
    }

    public void setAllowMulipleCalendarsInForm(final boolean aAllowMulipleCalendarsInForm)
    {
        this.allowMulipleCalendarsInForm = aAllowMulipleCalendarsInForm;
    }

    public boolean isCompactLayout()
    {
        return compactLayout;
    }

    public void setCompactLayout(final boolean aCompactLayout)
    {
        this.compactLayout = aCompactLayout;
    }

    public void setUseMarginCentring(final boolean aUseMarginCentring)
    {
        this.useMarginCentring = aUseMarginCentring;
    }

    @Override
    public void render(@NotNull final RenderContext renderContext) throws IOException
    {
        // locale drives the translated labels, while userLocale drives the date and time patterns.
        final Locale locale = renderContext.getLocale();
        final Locale userLocale = renderContext.getUserLocale();
        final Writer out = renderContext.getOut();

        final SimpleDateFormat dateFormat = TimeRangeUtils.getDateFormat(userLocale);
        final SimpleDateFormat timeFormat = TimeRangeUtils.getTimeFormat(userLocale);

        final TimeZone timeZone = renderContext.getTimeZone();
        // Both formats get the context's time zone so the text shown matches the zone that
        // TimeRangeUtils.parseDate is given through the component context.
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);

        // Reference comparison: a Date equal in value to a sentinel but a different object is
        // formatted as an ordinary date.
        final boolean startFromEarliest = startDate == TimeRange.EARLIEST_START_DATE;
        final boolean endAtNow = endDate == TimeRange.NOW;

        // Null or sentinel values become empty strings, and the same two flags are passed to the
        // layout methods to mark the checkboxes and the text inputs.
        final String startDateString = (startDate != null && !startFromEarliest) ? dateFormat.format(startDate) : "";
        final String startTimeString = (startDate != null && !startFromEarliest) ? timeFormat.format(startDate) : "";
        final String endDateString = (endDate != null && !endAtNow) ? dateFormat.format(endDate) : "";
        final String endTimeString = (endDate != null && !endAtNow) ? timeFormat.format(endDate) : "";

        if (generateDivParent)
        {
            out.append("<div id=\"").append(id).append("\">");
        }

        if (compactLayout)
        {
            renderCompactOrientation(renderContext, startDateString, startTimeString, endDateString, endTimeString, startFromEarliest, endAtNow);
        }
        else
        {
            renderNonCompactOrientation(renderContext, startDateString, startTimeString, endDateString, endTimeString, startFromEarliest, endAtNow);
        }

        // The granularity table follows either layout and is always emitted; only its style
        // changes with displayGranularityControls.
        out.append("<table style=\"margin-left: auto;");
        if (!displayGranularityControls)
        {
            out.append(" display: none;");
        }
        out.append("\"><tr><td>");

        RenderUtils.renderLabel(out, Constants.I18N, locale, "granularity");
        out.append("</td><td>");
        // The option list comes from TimeRangeUtils.GRANULARITY_OPTIONS, and the current
        // granularity is matched as a string.
        RenderUtils.renderSelect(out, locale, getFieldName(GRANULARITY_SELECT_NAME), String.valueOf(granularity), TimeRangeUtils.GRANULARITY_OPTIONS, false, null);
        out.append("</td></tr></table>");

        if (generateDivParent)
        {
            out.append("</div>");
        }
    }

    /**
     * Prefixes the field name with the component id when several calendars share one form.
     */
    public String getFieldName(String name)
    {
        // Example: id "tr1" and name "customStartDate" give "tr1_customStartDate"; with the flag
        // off the name is returned unchanged.
        if (allowMulipleCalendarsInForm)
        {
            name = id + '_' + name;
        }
        return name;
    }

    @NotNull
    public CustomTimeRange getValue(@NotNull final ComponentContext componentContext)
    {
        // All six parameters are read up front so the error log below can report the raw inputs.
        final String startDateStr = componentContext.getParameter(getFieldName(START_DATE_NAME));
        final String startTime = componentContext.getParameter(getFieldName(START_TIME_NAME));
        final String earliest = componentContext.getParameter(getFieldName(START_EARLIEST));

        final String endDateStr = componentContext.getParameter(getFieldName(END_DATE_NAME));
        final String endTime = componentContext.getParameter(getFieldName(END_TIME_NAME));
        final String now = componentContext.getParameter(getFieldName(END_NOW));

        final Date newStartDate;
        final Date newEndDate;
        try
        {
            // An unchecked box submits nothing, so an empty value means the fields must be parsed;
            // the asserts state that both fields are then expected, and they run only with
            // assertions enabled.
            if (StringUtils.isEmpty(earliest))
            {
                assert startDateStr != null;
                assert startTime != null;
                newStartDate = TimeRangeUtils.parseDate(startDateStr, startTime, componentContext);
            }
            else
            {
                newStartDate = TimeRange.EARLIEST_START_DATE;
            }

            if (StringUtils.isEmpty(now))
            {
                assert endDateStr != null;
                assert endTime != null;
                newEndDate = TimeRangeUtils.parseDate(endDateStr, endTime, componentContext);
            }
            else
            {
                newEndDate = TimeRange.NOW;
            }
        }
        catch (final ParseException e)
        {
            LOG.error("error saving custom time range: " + "startDate: " + startDateStr + " startTime: " + startTime + " endDate: " + endDateStr + " endTime: " + endTime, e);
            return CustomTimeRange.ALL_TIME_AUTO;
        }

        final long newGranularity;
        // Granularity is -1 when the controls are hidden or the parameter is absent.
        if (!displayGranularityControls)
        {
            newGranularity = -1L;
        }
        else
        {
            final String granularityParameter = componentContext.getParameter(getFieldName(GRANULARITY_SELECT_NAME));
            if (granularityParameter == null)
            {
                newGranularity = -1L;
            }
            else
            {
                // The value is parsed as an int and widened to long; a non-numeric or
                // out-of-int-range string throws NumberFormatException, which the ParseException
                // handler above does not catch.
                newGranularity = Integer.valueOf(granularityParameter);
            }
        }

        return new CustomTimeRange(newStartDate, newEndDate, newGranularity);
    }

    /**
     * Writes an outer table holding a "from" table and a "to" table, each with date and time
     * inputs and its checkbox, then a div holding two calendars that can start hidden.
     */
    private void renderNonCompactOrientation(final RenderContext renderContext,
                                             final String startDateString, final String startTime,
                                             final String endDateString, final String endTime,
                                             final boolean checkEarliest, final boolean checkNow) throws IOException
    {
        final Locale locale = renderContext.getLocale();
        final Writer out = renderContext.getOut();

        out.append("<table");
        if (useMarginCentring)
        {
            out.append(" class=\"centeredTable\"");
        }
        out.append("><tr>");
        out.append("<td>");
        out.append("<table style=\"");
        out.append("border-collapse: collapse;");
        out.append(" margin-bottom: 5px;");
        out.append("\">");
        out.append("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "from", "date_startDate");
        out.append("</td>");
        out.append("<td>");
        RenderUtils.renderTextInput(out, getFieldName(START_DATE_NAME), "12", startDateString, checkEarliest, null);
        out.append("</td>");
        out.append("<td>");
        RenderUtils.renderTextInput(out, getFieldName(START_TIME_NAME), "12", startTime, checkEarliest, null);
        out.append("</td></tr>");
        out.append("<tr><td colspan=\"3\">");
        final String earliestName = getFieldName(START_EARLIEST);
        RenderUtils.renderCheckbox(out, earliestName, earliestName, checkEarliest, false, null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "earliest", earliestName);
        out.append("</td></tr></table>");
        out.append("</td><td>");
        out.append("<table style=\"");
        out.append("border-collapse: collapse;");
        out.append(" margin-bottom: 5px;");
        out.append("\">");
        out.append("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "to", "date_endDate");
        out.append("</td>");
        out.append("<td>");
        RenderUtils.renderTextInput(out, getFieldName(END_DATE_NAME), "12", endDateString, checkNow, null);
        out.append("</td>");
        out.append("<td>");
        RenderUtils.renderTextInput(out, getFieldName(END_TIME_NAME), "12", endTime, checkNow, null);
        out.append("</td>");
        // Button and div ids are built from id directly, not through getFieldName, so they carry
        // the id prefix whatever allowMulipleCalendarsInForm is.
        out.append("<td><button id=\"").append(id).append("_toggleButton");
        out.append("\" type=\"button\" style=\"padding: 0px;\">...</button></td>");
        out.append("</tr><tr><td colspan=\"3\">");
        final String nowName = getFieldName(END_NOW);
        RenderUtils.renderCheckbox(out, nowName, nowName, checkNow, false, null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "currentTime", nowName);
        out.append("</td></tr></table>");
        out.append("</td></tr></table>");

        // The style starts with a space, so an expanded calendar gets style=" " rather than an
        // empty attribute.
        final StringBuilder style = new StringBuilder(" ");
        if (!calendarExpanded)
        {
            style.append("display: none;");
        }
        out.append("<div id=\"").append(id);
        out.append("_toggledElement").append("\" style=\"");
        out.append(style).append("\">");
        out.append("<div style=\"\"><table");
        if (useMarginCentring)
        {
            out.append(" class=\"centeredTable\"");
        }
        out.append("><tr><td>");
        // The calendars are named id + "_from_calendar" and id + "_to_calendar" and get the
        // centring attributes only when useMarginCentring is set.
        ComponentUtils.renderCalendar(renderContext, id + "_from_calendar", useMarginCentring ? CALENDAR_ATTRIBUTES : null);
        out.append("</td><td>");
        ComponentUtils.renderCalendar(renderContext, id + "_to_calendar", useMarginCentring ? CALENDAR_ATTRIBUTES : null);
        out.append("</td></tr></table></div></div>");
    }

    /**
     * Writes a single table in which a radio group named by getFieldName("customDate") has the
     * start and end date field names as its values, with start preselected, followed by one
     * calendar.
     */
    private void renderCompactOrientation(final RenderContext renderContext,
                                          final String startDateString, final String startTime,
                                          final String endDateString, final String endTime,
                                          final boolean checkEarliest, final boolean checkNow) throws IOException
    {
        final Locale locale = renderContext.getLocale();
        final Writer out = renderContext.getOut();

        out.append("<table");
        if (useMarginCentring)
        {
            out.append(" class=\"centeredTable\"");
        }
        out.append(" style=\"");
        out.append("border-collapse: collapse;");
        out.append(" margin-bottom: 5px;");
        out.append("\">");
        out.append("<tr><td>");
        final String dateName = getFieldName("customDate");
        final String startDateName = getFieldName(START_DATE_NAME);
        RenderUtils.renderRadio(out, dateName, startDateName, true, false, null);
        // The label target is built as group name, underscore, radio value, e.g.
        // "customDate_customStartDate" when no prefix applies.
        RenderUtils.renderLabel(out, Constants.I18N, locale, "from", dateName + "_" + startDateName);
        out.append("</td><td>");
        RenderUtils.renderTextInput(out, startDateName, "12", startDateString, checkEarliest, null);
        out.append("</td><td>");
        RenderUtils.renderTextInput(out, getFieldName(START_TIME_NAME), "12", startTime, checkEarliest, null);
        out.append("</td></tr>");
        out.append("<tr><td colspan=\"3\">");
        final String earliestName = getFieldName(START_EARLIEST);
        RenderUtils.renderCheckbox(out, earliestName, earliestName, checkEarliest, false, null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "earliest", earliestName);
        out.append("</td></tr><tr><td>");
        final String endDateName = getFieldName(END_DATE_NAME);
        RenderUtils.renderRadio(out, dateName, endDateName, false, false, null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "to", dateName + "_" + endDateName);
        out.append("</td><td>");
        RenderUtils.renderTextInput(out, endDateName, "12", endDateString, checkNow, null);
        out.append("</td><td>");
        RenderUtils.renderTextInput(out, getFieldName(END_TIME_NAME), "12", endTime, checkNow, null);
        out.append("</td></tr><tr><td colspan=\"3\">");
        final String nowName = getFieldName(END_NOW);
        RenderUtils.renderCheckbox(out, nowName, nowName, checkNow, false, null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "currentTime", nowName);
        out.append("</td></tr></table>");
        // Unlike the non-compact layout, this calendar always receives CALENDAR_ATTRIBUTES
        // regardless of useMarginCentring, and it is named id + "_calendar".
        ComponentUtils.renderCalendar(renderContext, id + "_calendar", CALENDAR_ATTRIBUTES);
    }
}
