/*
 * Edits a TimeRange value as one of three kinds: last N units, calendar-aligned, or a custom start
 * and end. Rendering writes a table that holds a type select and three tbody sections whose ids
 * equal the type keys. Only the section that matches the current value is visible, and a script
 * call tied to the editor's guid is emitted alongside. On submit, validate checks the numeric
 * field of the chosen kind, and getValue reads the hidden timeRangeType field to choose which
 * parser builds the result. The custom kind is handled by a TimeRangeForm field that is loaded
 * with data before each render and read again in getValue.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.StringOptionsModel;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.timerange.TimeRangeForm;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Time range type editor.
 */
public class TimeRangeEditor extends AbstractTypeEditor<TimeRange> {

    private static final Log LOG = LogFactory.getLog(TimeRangeEditor.class);

    /**
     * Parameter name of the hidden field that carries the chosen kind; the same string is also the
     * label key for the type select.
     */
    private static final String TIME_RANGE_TYPE_NAME                 = "timeRangeType";

    private static final String TYPE_LAST_N                          = "lastN";
    private static final String TYPE_CALENDAR_ALIGNED                = "calendarAligned";
    private static final String TYPE_CUSTOM                          = "custom";

    private static final String CAL_ALIGN_GRANULARITY_SELECT_NAME    = "calAlignGranularitySelect";
    private static final String CAL_ALIGN_UNIT_NAME                  = "calAlignUnit";
    private static final String CAL_ALIGN_OFFSET_NAME                = "calAlignOffset";

    private static final String LASTN_GRANULARITY_SELECT_NAME        = "lastNGranularitySelect";
    private static final String LASTN_NUM_UNITS_NAME                 = "lastNNumUnits";
    private static final String LASTN_UNIT_NAME                      = "lastNUnit";

    /**
     * Option keys for the type select, in display order; the same strings serve as tbody ids and
     * as the values compared in getValue and validate.
     */
    private static final OptionsModel<String> TYPES = (OptionsModel) new StringOptionsModel(Constants.I18N,
            new String[]{TYPE_LAST_N, TYPE_CALENDAR_ALIGNED, TYPE_CUSTOM});

    /**
     * Shared between renderCustomTimeRangeBody, which loads it with data, and getValue, which
     * reads the custom range back from it, so the same instance serves both the render and the
     * later submit.
     */
    private final TimeRangeForm timeRangeForm = new TimeRangeForm("timeRangeEditor");

    public TimeRangeEditor() {
        super("timeRange");
        timeRangeForm.setGenerateParent(true);
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        renderContext.getScriptOut().append("new TimeRangeEditor('").append(guid).append("');\n");

        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();

        // A null value is treated as last-N, so a new editor opens on that kind. A TimeRange of
        // any other class is logged and leaves the id empty, which hides all three sections and
        // sends an empty type.
        String selectedTypeId = "";
        if (valueToRender == null || valueToRender instanceof LastNTimeRange) {
            selectedTypeId = TYPE_LAST_N;

        } else if (valueToRender instanceof CalendarAlignedTimeRange) {
            selectedTypeId = TYPE_CALENDAR_ALIGNED;

        } else if (valueToRender instanceof CustomTimeRange) {
            selectedTypeId = TYPE_CUSTOM;

        } else {
            LOG.error("unknown type of time range: " + valueToRender.getClass().getName());
        }

        // The submitted kind is read from this hidden field, not from the select named type that
        // is rendered below.
        RenderUtils.renderHidden(out, TIME_RANGE_TYPE_NAME, selectedTypeId);

        out.write("<table><tbody>");
        out.write("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, TIME_RANGE_TYPE_NAME);
        out.write("</td><td>");
        RenderUtils.renderSelect(out, locale, "type", selectedTypeId, TYPES, false, null);
        out.write("</td></tr></tbody>");
        // All three sections are always written and each decides its own visibility from the
        // value, so exactly one is shown unless the value is of an unknown class.
        renderLastNTimeRangeBody(out, locale, valueToRender);
        renderCalendarAlignedTimeRangeBody(out, locale, valueToRender);
        renderCustomTimeRangeBody(renderContext, valueToRender);
        out.write("</table>");
    }

    private static void renderLastNTimeRangeBody(Writer out, Locale locale, TimeRange timeRange) throws IOException {
        boolean display = false;

        // Defaults for a null value are the hour unit with empty number and granularity fields.
        // For a LastNTimeRange with unit day, 7 units and granularity 60, the fields become day,
        // "7" and "60".
        LastNTimeRange.Unit unit = LastNTimeRange.Unit.hour;
        String numUnits = null;
        String granularity = null;

        if (timeRange == null) {
            display = true;
        } else if (timeRange instanceof LastNTimeRange) {
            final LastNTimeRange lastN = (LastNTimeRange) timeRange;
            display = true;
            unit = lastN.getUnit();
            numUnits = String.valueOf(lastN.getNumUnits());
            granularity = String.valueOf(lastN.getGranularity());
        }

        out.append("<tbody id=\"").append(TYPE_LAST_N).append("\"");

        if (!display) {
            out.append(" style=\"display: none\"");
        }

        out.append("><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "unit");
        out.append("</td><td>");
        RenderUtils.renderSelect(out, Constants.I18N, locale, LASTN_UNIT_NAME, "", unit, LastNTimeRange.Unit.values(), false, null);
        out.append("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "number");
        out.append("</td><td>");
        RenderUtils.renderTextInput(out, LASTN_NUM_UNITS_NAME, "10", numUnits, false, null);
        out.append("</td></tr>");

        out.append("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "granularity");
        out.append("</td><td>");

        RenderUtils.renderSelect(out, locale, LASTN_GRANULARITY_SELECT_NAME, granularity,
                                TimeRangeUtils.GRANULARITY_OPTIONS, false, null);

        out.append("</td></tr></tbody>");
    }


    private static void renderCalendarAlignedTimeRangeBody(Writer out, Locale locale, TimeRange timeRange) throws IOException {
        boolean display = false;

        CalendarAlignedTimeRange.Unit unit = CalendarAlignedTimeRange.Unit.hour;
        String numUnits = null;
        String granularity = null;

        // Unlike last-N, a null value leaves this section hidden. Only a CalendarAlignedTimeRange
        // shows it and fills unit, offset and granularity, with the offset going into the field
        // named calAlignOffset.
        if (timeRange instanceof CalendarAlignedTimeRange) {
            final CalendarAlignedTimeRange caTR = (CalendarAlignedTimeRange) timeRange;
            display = true;
            unit = caTR.getUnit();
            numUnits = String.valueOf(caTR.getOffset());
            granularity = String.valueOf(caTR.getGranularity());
        }

        out.append("<tbody id=\"").append(TYPE_CALENDAR_ALIGNED).append("\"");

        if (!display) {
            out.append(" style=\"display: none\"");
        }

        out.append("><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "unit");
        out.append("</td><td>");
        RenderUtils.renderSelect(out, Constants.I18N, locale, CAL_ALIGN_UNIT_NAME, "", unit, CalendarAlignedTimeRange.Unit.values(), false, null);
        out.append("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "offset");
        out.append("</td><td>");
        RenderUtils.renderTextInput(out, CAL_ALIGN_OFFSET_NAME, "10", numUnits, false, null);
        out.append("</td></tr>");

        out.append("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "granularity");
        out.append("</td><td>");

        RenderUtils.renderSelect(out, locale, CAL_ALIGN_GRANULARITY_SELECT_NAME, granularity,
                                TimeRangeUtils.GRANULARITY_OPTIONS, false, null);

        out.append("</td></tr></tbody>");
    }

    private void renderCustomTimeRangeBody(RenderContext renderContext, TimeRange timeRange) throws IOException {
        boolean display = false;

        // The default custom window ends now and starts four hours earlier, so rendering at 14:00
        // yields 10:00 to 14:00. Granularity -1 is passed when there is no custom value.
        Date endDate = new Date();
        final Calendar cal = new GregorianCalendar();
        cal.setTime(endDate);
        cal.add(Calendar.HOUR_OF_DAY, -4);
        Date startDate = cal.getTime();

        long granularity = -1;

        if (timeRange instanceof CustomTimeRange) {
            final CustomTimeRange customTR = (CustomTimeRange) timeRange;

            display = true;
            granularity = customTR.getGranularity();
            endDate = customTR.getEnd();
            // An open-ended start is shown as TimeRange.EARLIEST_START_DATE rather than the
            // range's own start value.
            if (customTR.startsWithEarliestTime()) {
                startDate = TimeRange.EARLIEST_START_DATE;
            } else {
                startDate = customTR.getStart();
            }
        }

        // Data must be set before render so the form shows these dates; it is set even when the
        // section is hidden.
        timeRangeForm.setData(startDate, endDate, granularity);

        final Writer out = renderContext.getOut();

        out.write("<tbody id=\"");
        out.write(TYPE_CUSTOM);
        out.write("\"");

        if (!display) {
            out.write(" style=\"display: none\"");
        }

        out.write(">");
        out.write("<tr><td colspan=\"2\" style=\"border: solid 1px\">");
        timeRangeForm.render(renderContext);
        out.write("</td></tr>");
        out.write("</tbody>");
    }

    @Override
    public TimeRange getValue(ComponentContext componentContext) {
        // Any type other than the two named ones, including a missing or empty parameter, falls
        // through to the custom form. The assert fires only when assertions are enabled.
        final String timeRangeType = componentContext.getParameter(TIME_RANGE_TYPE_NAME);

        if (TYPE_LAST_N.equals(timeRangeType)) {
            return getLastNValue(componentContext);

        } else if (TYPE_CALENDAR_ALIGNED.equals(timeRangeType)) {
            return getCalAlignedValue(componentContext);
        } else {
            assert TYPE_CUSTOM.equals(timeRangeType) : "expected time range type: " + TYPE_CUSTOM + " found: " + timeRangeType;
            return timeRangeForm.getValue(componentContext);
        }
    }


    @Override
    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
        final String timeRangeType = actionContext.getParameter(TIME_RANGE_TYPE_NAME);
        // Only the last-N and calendar-aligned kinds are checked here; the custom kind gets no
        // validation in this method.
        if (TYPE_LAST_N.equals(timeRangeType)) {
            final String value = actionContext.getParameter(LASTN_NUM_UNITS_NAME);
            int numUnits;
            boolean errorExists = false;

            // Missing, non-numeric, zero and negative values all give the same message. Null or
            // "abc" throw NumberFormatException, and "0" or "-3" fail the sign check, while "5"
            // passes.
            try {
                numUnits = Integer.parseInt(value);
                if (numUnits <= 0) {
                    errorExists = true;
                }
            } catch (NumberFormatException e) {
                errorExists = true;
            }

            if (errorExists) {
                log.error(Constants.I18N.getString(actionContext.getLocale(), "valueIsNotPositiveInteger"));
            }
        } else if (TYPE_CALENDAR_ALIGNED.equals(timeRangeType)) {
            // The offset only has to parse as an int, so zero and negative offsets such as "-2"
            // are accepted. A missing parameter also fails parseInt and is reported with a null
            // message argument.
            final String offset = actionContext.getParameter(CAL_ALIGN_OFFSET_NAME);
            try {
                Integer.parseInt(offset);
            } catch (NumberFormatException e) {
                log.error(Constants.I18N.getString(actionContext.getLocale(), "invalidInteger", new Object[]{offset}));
            }
        }
    }

    /**
     * Parses without checks: the unit must name a LastNTimeRange.Unit constant exactly and the
     * number must parse, so this depends on validate having passed for the same request.
     */
    private static LastNTimeRange getLastNValue(ComponentContext componentContext) {
        final LastNTimeRange.Unit unit = LastNTimeRange.Unit.valueOf(componentContext.getParameter(LASTN_UNIT_NAME));
        final int numUnits = Integer.parseInt(componentContext.getParameter(LASTN_NUM_UNITS_NAME));
        final String granParam = componentContext.getParameter(LASTN_GRANULARITY_SELECT_NAME);

        // Granularity parses as an int and widens to long. An absent select leaves -1, the same
        // value the custom form gets by default.
        long granularity = -1;
        if (granParam != null) {
            granularity = Integer.valueOf(granParam);
        }

        return new LastNTimeRange(unit, numUnits, granularity);
    }

    private static CalendarAlignedTimeRange getCalAlignedValue(ComponentContext componentContext) {
        // The unit must be an exact CalendarAlignedTimeRange.Unit constant name. The offset is
        // parsed unchecked, so this relies on validate having passed.
        final CalendarAlignedTimeRange.Unit unit = CalendarAlignedTimeRange.Unit.valueOf(componentContext.getParameter(CAL_ALIGN_UNIT_NAME));
        final int offset = Integer.parseInt(componentContext.getParameter(CAL_ALIGN_OFFSET_NAME));
        final String granParam = componentContext.getParameter(CAL_ALIGN_GRANULARITY_SELECT_NAME);

        // As in getLastNValue, a missing granularity parameter yields -1, while a present but
        // non-numeric one throws NumberFormatException.
        long granularity = -1;
        if (granParam != null) {
            granularity = Integer.valueOf(granParam);
        }

        return new CalendarAlignedTimeRange(unit, offset, granularity);
    }
}
