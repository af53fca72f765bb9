package com.raldaro.wcf.core.timerange;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * A custom time range, the start and end dates are fixed, rather than relative to the current time,
 * such as CalendarAlignedTimeRange or LastNTimeRange.
 * Just like any TimeRange, they can be encoded into a string.
 */
public class CustomTimeRange extends BaseTimeRange implements IUnmarshallable, IMarshallable {
    /**
     * Metadata type handed to both BaseTimeRange constructors and returned by getMetaData.
     */
    public static final Type TYPE = Metadata2NamespaceLoader.getType("CustomTimeRange");

    private static final Log LOG = LogFactory.getLog(CustomTimeRange.class);

    // granularity -2 means automatic
    public static final CustomTimeRange ALL_TIME_AUTO =
            new CustomTimeRange(EARLIEST_START_DATE, NOW, -2L);

    /**
     * Shift used by checkDates when start is not before end. For example, an end of 10:00 moves
     * the start to 09:00.
     */
    private static final int ONE_HOUR = 3600 * 1000; // 60 minutes * 60 seconds * 1000 millis

    /**
     * start and end may hold the EARLIEST_START_DATE and NOW sentinels. These are always tested by
     * identity (==), so a separate Date with the same time is treated as a fixed date.
     */
    private Date start;
    private Date end;
    /**
     * Null when there is no focus. Live ranges always get null from the 4-argument constructor.
     */
    private Date focusTime;
    /**
     * -1 means unset. Any non-positive value is replaced by the default the first time
     * getMaxNumberOfPoints is read.
     */
    private int maxPoints = -1;
    /**
     * Sticky flag: postSet only ever turns it on. It survives getInstance replacing start with a
     * fixed date, and getStartTime then reports -1.
     */
    private boolean startsWithEarliestTime;

    /**
     * Binding factory class names, separated by pipes, with a pipe at both ends.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";

    /**
     * Object instantiation for JiBX.  Do not call directly.
     */
    protected CustomTimeRange() {
        // start and end stay null until the unmarshalling code sets them.
        super(TYPE);
    }

    /**
     * Creates a custom time range whose focus is the end date
     *
     * @param start       the start date of the time range
     * @param end         the end date of the time range
     * @param granularity the data point granularity
     */
    public CustomTimeRange(@NotNull Date start, @NotNull Date end, long granularity) {
        // The focus is the end date. For a live range (end == NOW) the delegated constructor drops
        // it to null.
        this(start, end, granularity, end);
    }

    /**
     * Creates a custom time range whose focus is the end date
     *
     * @param start       the start date of the time range
     * @param end         the end date of the time range
     * @param granularity the data point granularity
     * @param maxPoints   the maximum number of data points
     */
    public CustomTimeRange(@NotNull Date start, @NotNull Date end, long granularity, int maxPoints) {
        // The delegated constructor leaves maxPoints at -1, so it is set afterwards.
        this(start, end, granularity);
        this.maxPoints = maxPoints;
    }

    /**
     * Creates a custom time range where the focus is some arbitrary time
     *
     * @param start       the start date of the time range
     * @param end         the end date of the time range
     * @param granularity the data point granularity
     * @param focusTime   specifies the time to be the initial focus - the time that the user likely would want to know 
     *                    about first
     */
    public CustomTimeRange(@NotNull Date start, @NotNull Date end, long granularity, @NotNull Date focusTime) {
        super(TYPE, granularity);
        if (start == null || end == null) {
            throw new IllegalArgumentException("start or end is null");
        }
        // A range may start at EARLIEST_START_DATE or end at NOW, but never the other way round.
        if (start == NOW) {
            LOG.error("start may not be set to NOW");
            throw new IllegalArgumentException("start or end is invalid, see log");
        }
        if (end == EARLIEST_START_DATE) {
            LOG.error("end may not be set to EARLIEST_START_DATE");
            throw new IllegalArgumentException("start or end is invalid, see log");
        }
        // With a sentinel on either side, the order is checked later in createTimeRange against
        // the resolved end.
        if (start != EARLIEST_START_DATE && end != NOW) {
            // only fixed start and end dates are checked against each other
            start = checkDates(start, end);
        }
        this.start = start;
        this.end = end;
        // A live range keeps no focus. createTimeRange falls back to the "now" it is given.
        if (end == NOW) {
            this.focusTime = null;
        } else {
            this.focusTime = focusTime;
        }
        postSet();
    }

    private void postSet() {
        // OR rather than assignment, so a copied flag is kept when start is later replaced by a
        // fixed date.
        startsWithEarliestTime = startsWithEarliestTime || start == EARLIEST_START_DATE;
    }

    public boolean startsWithEarliestTime() {
        return startsWithEarliestTime;
    }

    /**
     * Creates an encoded string representation of the time range.
     *
     * @return an encoded string representation.
     */
    @NotNull
    public String encode() {
        // Format "custom:<start>;<end>;<granularity>", e.g. "custom:earliest;now;auto". The focus
        // and maxPoints are not encoded.
        StringBuilder builder = new StringBuilder(64);
        builder.append("custom:");
        if (start == EARLIEST_START_DATE) {
            builder.append("earliest");
        } else {
            synchronized (TimeRangeUtils.DATE_TIME_FORMAT) {
                builder.append(TimeRangeUtils.DATE_TIME_FORMAT.format(start));
            }
        }
        builder.append(";");
        if (end == NOW) {
            builder.append("now");
        } else {
            synchronized (TimeRangeUtils.DATE_TIME_FORMAT) {
                builder.append(TimeRangeUtils.DATE_TIME_FORMAT.format(end));
            }
        }
        builder.append(";");
        // -2 marks automatic granularity, -1 raw data
        if (granularity == -2L) {
            builder.append("auto");
        } else if (granularity == -1L) {
            builder.append("raw");
        } else {
            builder.append(granularity);
        }
        return builder.toString();
    }

    /**
     * Creates a specific time range given a Calendar.
     *
     * @param calendar the Calendar to use as "now"
     * @return the corresponding SpecificTimeRange
     */
    @NotNull
    public SpecificTimeRange createTimeRange(@NotNull Calendar calendar) {
        Date now = calendar.getTime();
        // Passes the stored start. The parameter of the two-argument overload shadows the field.
        return createTimeRange(now, start);
    }

    /**
     * Creates a specific time range for the given "now" and start date, using the assigned end.
     *
     * @param now   the Date to use as "now".
     * @param start the start date
     * @return the specific time range
     */
    @NotNull
    public SpecificTimeRange createTimeRange(@NotNull Date now, @NotNull Date start) {
        if (now == null) {
            throw new IllegalArgumentException("now may not be null");
        }
        // now becomes the end of a live range, hence the message about the end.
        if (now == EARLIEST_START_DATE) {
            LOG.error("end may not be set to EARLIEST_START_DATE");
            throw new IllegalArgumentException("start or end is invalid, see log");
        }
        Date focus = getFocus();
        // Fallback focus: the resolved end, which is now for live ranges.
        if (focus == null) {
            focus = end == NOW ? now : end;
        }
        Date end;
        // The local end shadows the field, so the sentinel test must go through this.end.
        if (this.end == NOW) {
            end = now;
        } else {
            end = this.end;
        }
        // A fixed start at or after the resolved end, such as a live range starting in the future,
        // is moved to one hour before it.
        if (start != EARLIEST_START_DATE) {
            //assume that start is active now only if it's the EARLIEST_START_DATE, i.e. goes back to the
            // earliest possible data.
            start = checkDates(start, end);
        }
        // Automatic granularity is computed over the resolved start and end, not the stored
        // sentinels.
        long gran = getGranularityValue(start, end);
        return new SpecificTimeRange(start, end, gran, getMaxNumberOfPoints(), now, focus);
    }

    @NotNull
    private static Date checkDates(@NotNull Date start, @NotNull Date end) {
        // Equal dates are adjusted too (>=), so the result always starts strictly before end.
        if (start.compareTo(end) >= 0) {
            LOG.warn("Start Date '" + start + "' is later than End Date '" + end + "', but it has been readjusted" +
                     " to one hour before the End Date. ");
            start = new Date(end.getTime() - ONE_HOUR);
        }
        return start;
    }

    /**
     * Only -2 (automatic) is resolved. -1 (raw) and fixed values pass through unchanged.
     */
    private long getGranularityValue(Date start, Date end) {
        long gran = granularity;
        if (gran == -2L) {
            gran = TimeRangeUtils.computeActualGranularity(start, end);
        }
        return gran;
    }

    /**
     * Gets a specific time range that goes all the way back to the earliest possible data.
     *
     * @return a specific time range that goes all the way back to the earliest possible data.
     */
    @NotNull
    public static SpecificTimeRange createAllTimeRangeAuto() {
        // Uses the shared static instance. getMaxNumberOfPoints stores the default into it on the
        // first call.
        return CustomTimeRange.ALL_TIME_AUTO.createTimeRange(Calendar.getInstance());
    }

    /**
     * Returns the name of this time range.
     *
     * @param locale the locale in which to return the text
     * @return the localized name of the time range
     */
    @NotNull
    public String getName(@NotNull Locale locale) {
        // Both getters return -1 only for an earliest-start, live-end range.
        if (getStartTime() == -1 && getEndTime() == -1) {
            return Constants.I18N.getString(locale, "allTime");
        }
        return Constants.I18N.getString(locale, "custom");
    }

    /**
     * Returns the short name of this time range.
     *
     * @param locale the locale in which to return the text
     * @return the localized short name of the time range
     */
    @NotNull
    public String getShortName(@NotNull Locale locale) {
        if (getStartTime() == -1 && getEndTime() == -1) {
            return Constants.I18N.getString(locale, "all");
        }
        return Constants.I18N.getString(locale, "custom");
    }

    /**
     * Get the start date of this time range.
     *
     * @return the start date of this time range.
     */
    @NotNull
    public Date getStart() {
        return start;
    }

    /**
     * Get the End date of this time range.
     *
     * @return the end date of this time range.
     */
    @NotNull
    public Date getEnd() {
        return end;
    }

    /**
     * Returns the focus of the time range, the time that makes the most sense for the user to see first.
     *
     * @return the focus time, otherwise null
     */
    @Nullable
    public Date getFocus() {
        return focusTime;
    }

    /**
     * Gets the max number of points, falling back to the default when none is set.
     */
    public int getMaxNumberOfPoints() {
        // The default is stored on first read, so later reads keep that value. equals and hashCode
        // call this, so they can write the field.
        if (maxPoints <= 0) {
            maxPoints = TimeRangeUtils.getDefaultMaxNumberOfPoints();
        }
        return maxPoints;
    }

    /**
     * focusTime is not compared. The NOW end is compared by identity: both must be NOW, or both
     * fixed and equal.
     */
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}

        CustomTimeRange that = (CustomTimeRange) o;

        if (startsWithEarliestTime != that.startsWithEarliestTime) {return false;}
        if (!start.equals(that.start)) {return false;}
        if (end != NOW && that.end != NOW) {
            if (!end.equals(that.end)) {return false;}
        } else if (end != NOW || that.end != NOW) {
            return false;
        }
        if (granularity != that.granularity) {return false;}
        if (getMaxNumberOfPoints() != that.getMaxNumberOfPoints()) {return false;}

        return true;
    }

    /**
     * Uses the same fields as equals, without focusTime. NOW is a single instance, so its hash is
     * stable.
     */
    public int hashCode() {
        int result = start.hashCode();
        result = 31 * result + end.hashCode();
        result = 31 * result + (int) (granularity ^ (granularity >>> 32));
        result = 31 * result + getMaxNumberOfPoints();
        result = 31 * result + (startsWithEarliestTime ? 1 : 0);
        return result;
    }

    /**
     * A fixed start with the earliest flag set prints as "<date> (earliest)".
     */
    public String toString() {
        return "start: " + (!startsWithEarliestTime ? start : start ==
                                                               EARLIEST_START_DATE ? "EARLIEST_START_DATE" : start
                                                                                                             +
                                                                                                             " " +
                                                                                                             "(earliest)") +
               " end: " + (end == NOW ? "NOW" : end) + " granularity: " + granularity + " max # of points: "
               + getMaxNumberOfPoints();
    }

    /**
     * Returns a short summary of this time range.
     *
     * @param locale the locale in which to render the summary
     * @return the summary text
     */
    @NotNull
    public String getShortSummary(@NotNull Locale locale) {
        StringBuilder sb = new StringBuilder(64);
        getSummary(locale, sb);
        return sb.toString();
    }

    private void getSummary(Locale locale, StringBuilder sb) {
        DateFormat format = TimeRangeUtils.getDateTimeFormat(locale);

        sb.append(Constants.I18N.getString(locale, "start")).append(": ");
        // Same rule as toString: a fixed start under the earliest flag is shown with an "earliest"
        // note.
        if (startsWithEarliestTime) {
            if (start == EARLIEST_START_DATE) {
                sb.append(Constants.I18N.getString(locale, "earliest"));
            } else {
                sb.append(format.format(start));
                sb.append(" (");
                sb.append(Constants.I18N.getString(locale, "earliest"));
                sb.append(")");
            }
        } else {
            sb.append(format.format(start));
        }
        sb.append(' ');
        sb.append(Constants.I18N.getString(locale, "end")).append(": ");
        if (end == NOW) {
            sb.append(Constants.I18N.getString(locale, "currentDate"));
        } else {
            sb.append(format.format(end));
        }
        sb.append(' ');
        TimeRangeUtils.renderGranularity(granularity, sb, locale);
        sb.append(' ');
        sb.append(Constants.I18N.getString(locale, "maxPoints")).append(": ").append(getMaxNumberOfPoints());
    }

    /**
     * Returns a long summary of this time range.
     *
     * @param locale the locale in which to render the summary
     * @return the summary text
     */
    @NotNull
    public String getLongSummary(@NotNull Locale locale) {
        StringBuilder sb = new StringBuilder(Constants.I18N.getString(locale, "customTR"));
        sb.append(" (");
        getSummary(locale, sb);
        sb.append(')');
        return sb.toString();
    }

    /**
     * -1 stands for the earliest flag, not for start == EARLIEST_START_DATE. A fixed start under
     * the flag is therefore written as -1 and read back as the sentinel.
     */
    private long getStartTime() {
        if (startsWithEarliestTime) {
            return -1;
        }
        return start.getTime();
    }

    /**
     * -1 maps back to the sentinel instance itself, so the identity checks keep working after
     * unmarshalling.
     */
    private void setStartTime(long time) {
        if (time == -1) {
            start = EARLIEST_START_DATE;
        } else {
            start = new Date(time);
        }
    }

    private long getEndTime() {
        if (end == NOW) {
            return -1;
        }
        return end.getTime();
    }

    /**
     * -1 maps back to the NOW instance, making the unmarshalled range live again.
     */
    private void setEndTime(long time) {
        if (time == -1) {
            end = NOW;
        } else {
            end = new Date(time);
        }
    }


    /**
     * A null focus is written as -1 and read back as null.
     */
    private long getFocusTime() {
        if (focusTime == null) {
            return -1;
        }
        return focusTime.getTime();
    }

    private void setFocusTime(long time) {
        if (time == -1) {
            focusTime = null;
        } else {
            focusTime = new Date(time);
        }
    }

    /**
     * Indicates if this is a "live" view, i.e. one that is always counting now.
     *
     * @return true if this time range is always live
     */
    public boolean endsWithNow() {
        return end == NOW;
    }

    /**
     * Indicates if this time range includes "now" in its range.
     *
     * @param calendar the calendar to use as "now"
     * @return true if this time range includes "now"
     */
    public boolean includesNow(@NotNull Calendar calendar) {
        // && binds tighter than ||. Live ranges always include now; fixed ranges need start
        // strictly before it and end strictly after it.
        return endsWithNow() || start.before(calendar.getTime()) && end.after(calendar.getTime());
    }

    /**
     * The new start skips checkDates. postSet keeps any copied earliest flag.
     */
    @NotNull
    public CustomTimeRange getInstance(@NotNull Date start, @Nullable Long granularity, @Nullable Integer maxPoints) {
        CustomTimeRange instance = getInstance(granularity, maxPoints);
        instance.start = start;
        instance.postSet();
        return instance;
    }

    @NotNull
    public CustomTimeRange getInstance(@Nullable Long newGranularity, @Nullable Integer newMaxPoints) {
        // Goes through the constructor checks. The focus is reset to end, or null for a live
        // range, rather than copied.
        CustomTimeRange instance = new CustomTimeRange(start, end, granularity);
        instance.startsWithEarliestTime = startsWithEarliestTime;
        instance.maxPoints = maxPoints;
        if (newGranularity != null) {
            instance.granularity = newGranularity;
        }
        if (newMaxPoints != null) {
            instance.maxPoints = newMaxPoints;
        }
        return instance;
    }

    @NotNull
    public CustomTimeRange getInstanceForCharting(@NotNull Calendar now) {
        // Passes the raw maxPoints field, so -1 still means the default is resolved later.
        return new CustomTimeRange(TimeRangeUtils.getAdjustedStartForCharting(start, end, now.getTime(), granularity),
                                   end, granularity, maxPoints);
    }

    @NotNull
    public ValueMetaData getMetaData(@NotNull ComponentContext componentContext,
                                     @NotNull ContextKeyMetaDataProvider contextKeyMetaDataProvider) {
        return new ValueMetaDataImpl(TYPE);
    }

    /**
     * Exposes start, end and focus as properties. All other names are handled by BaseTimeRange.
     */
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange specific) {
        String name = property.getName();
        if ("start".equals(name)) {
            return start;
        } else if ("end".equals(name)) {
            return end;
        } else if ("focus".equals(name)) {
            return getFocus();
        }
        return super.get(property, locale, specific);
    }

    public static CustomTimeRange JiBX_configTypes_newinstance_3_0(CustomTimeRange range, UnmarshallingContext ctx)
            throws JiBXException {
        // Reuses a caller-supplied instance; otherwise it uses the protected constructor.
        if (range == null) {
            range = new CustomTimeRange();
        }
        return range;
    }

    public static CustomTimeRange JiBX_configTypes_unmarshalAttr_3_0(CustomTimeRange range, UnmarshallingContext ctx)
            throws JiBXException {
        // start, end and granularity are read without a default. A missing focus reads as 0, which
        // becomes the epoch date, not null. maxPoints is not read, so it stays -1.
        ctx.pushTrackedObject(range);
        range.setStartTime(ctx.attributeLong(null, "start"));
        range.setEndTime(ctx.attributeLong(null, "end"));
        range.setFocusTime(ctx.attributeLong(null, "focus", 0L));
        range.granularity = ctx.attributeLong(null, "granularity");
        ctx.popObject();
        // Fields are set directly, bypassing the constructor checks. The flag is derived after
        // start is known.
        range.postSet();
        return range;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.timerange.CustomTimeRange";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.timerange.CustomTimeRange").unmarshal(this, ctx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.timerange.CustomTimeRange";
    }

    /**
     * maxPoints is not written, so it does not survive a round trip.
     */
    public static void JiBX_module_marshalAttr_3_0(CustomTimeRange range, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(range);
        MarshallingContext context = ctx.attribute(0, "start", Utility.serializeLong(range.getStartTime()))
                .attribute(0, "end", Utility.serializeLong(range.getEndTime()));
        long focusTime = range.getFocusTime();
        // a focus of 0 is the unmarshalling default and is left out
        if (focusTime != 0L) {
            context = context.attribute(0, "focus", Utility.serializeLong(focusTime));
        }
        context.attribute(0, "granularity", Utility.serializeLong(range.granularity));
        ctx.popObject();
    }

    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.timerange.CustomTimeRange").marshal(this, ctx);
    }

}
