package com.raldaro.wcf.core.timerange;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Arrays;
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
 * CalendarAlignedTimeRange. Defines a time range where the endpoints snap to year, month, week, day, hour, minute or second boundaries.
 * 
 */
public class CalendarAlignedTimeRange extends BaseTimeRange implements IUnmarshallable, IMarshallable {

    /**
     * TYPE and LOG must stay declared above TODAY_TIMERANGE, because static fields initialise in
     * textual order and that constructor passes TYPE to super and may log.
     */
    public static final Type TYPE = Metadata2NamespaceLoader.getType("CalendarTimeRange");
    private static final Log LOG = LogFactory.getLog(CalendarAlignedTimeRange.class);

    /**
     * Unit length of the time range.
     */
    public enum Unit {
        /* Declaration order matters: units from day on are handled as day or lesser units */
        year(Calendar.YEAR, TimeRangeUtils.YEAR_DURATION, "thisYear", "lastYear", "otherYears"),
        month(Calendar.MONTH, TimeRangeUtils.MONTH_DURATION, "thisMonth", "lastMonth", "otherMonths"),
        week(Calendar.WEEK_OF_YEAR, 604800000L, "thisWeek", "lastWeek", "otherWeeks"),
        workWeek(-1, 432000000L, "thisWorkWeek", "lastWorkWeek", "otherWorkWeeks"),
        day(Calendar.DAY_OF_YEAR, 86400000L, "today", "yesterday", "otherDays"),
        hour(Calendar.HOUR_OF_DAY, 3600000L, "thisHour", "lastHour", "otherHours"),
        minute(Calendar.MINUTE, 60000L, "thisMinute", "lastMinute", "otherMinutes"),
        second(Calendar.SECOND, 1000L, "thisSecond", "lastSecond", "otherSeconds");

        private final int calendarField;
        private final long duration;

        private final String thisKey, lastKey, othersKey;

        /**
         * Constructor.
         * 
         * @param calendarField The calendar field corresponding to this unit.
         * @param duration The duration in milliseconds.
         * @param thisKey The I18N key for "this unit".
         * @param lastKey The I18N key for "this previous unit".
         * @param othersKey The I18N key for "this many of this unit"
         */
        Unit(int calendarField, final long duration, String thisKey, String lastKey, String othersKey) {
            this.calendarField = calendarField;
            this.duration = duration;
            this.thisKey = thisKey;
            this.lastKey = lastKey;
            this.othersKey = othersKey;
        }

        private long getDuration() {
            return duration;
        }

        public String getThisKey() {
            return thisKey;
        }

        public String getLastKey() {
            return lastKey;
        }

        public String getOthersKey() {
            return othersKey;
        }
    }

    /**
     * The Calendar constants for Day, Hour, Minute, Second, MilliSecond. Ordered by decreasing granularity
     */
    static final int[] LESSER_DAY_UNITS = {Unit.day.calendarField, Unit.hour.calendarField, Unit.minute.calendarField, Unit.second.calendarField,
        Calendar.MILLISECOND};

    /**
     * Static timerange for today. No offset.
     */
    private static final CalendarAlignedTimeRange TODAY_TIMERANGE = new CalendarAlignedTimeRange(Unit.day, 0, 300000L);

    /**
     * A {@link CalendarAlignedTimeRange} type time range is a time range where we snap to a particular boundary. The boundary is aligned in local time
     * on: years, months, weeks, days, hours, minutes and seconds.
     */
    private Unit unit;
    /**
     * A non-negative integer indicating the snap to boundary of <i>offset</i> <i>boundaries</i> ago.
     */
    private int offset;

    /**
     * The maximum number of points that can be sent to client side widget
     */
    private int maxPoints = -1;

    /**
     * Package constructor, used by the JiBX binding. Use {@link #getToday()} for today's range.
     */
    CalendarAlignedTimeRange() {
        // unit stays null until the JiBX unmarshal step sets it; validate then rejects a missing
        // unit.
        super(TYPE);
        unit = null;
        offset = 0;
    }

    /**
     * Construct a time range for the given <i>offset</i> <i>units</i> ago, with the start and end dates snapped to the boundary.
     * 
     * @param unit the unit of the time range.
     * @param offset the integer indicating the number of <i>units</i> ago to the endpoint; 0 ending at now.
     * @param granularity the value for the granularity. Valid values are -2, -1 and &gt; 0: <ul> <li> -2 implies automatic granularity based on the
     * time range <li> -1 implies no aggregation (i.e., raw data) <li> &gt; 0 is a specific granularity in milliseconds. </ul>
     * 
     * @throws IllegalArgumentException if <i>offset</i> is negative or <i>unit</i> is null.
     */
    public CalendarAlignedTimeRange(Unit unit, int offset, long granularity) {
        super(TYPE, granularity);
        if (!validateAttributes(offset, unit)) {
            throw new IllegalArgumentException("offset or Unit is invalid, see log");
        }
        this.offset = offset;
        this.unit = unit;
    }

    /**
     * Get the timerange for today.
     * 
     * @return the timerange for today.
     */
    @NotNull
    public static SpecificTimeRange getToday() {
        // Each call aligns to the current time; the shared instance itself holds no dates, only
        // day, offset 0 and a 300000 ms (5 minute) granularity.
        return TODAY_TIMERANGE.createTimeRange(Calendar.getInstance());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public String getName(@NotNull Locale locale) {
        // Offset 0 uses the "this" key and offset 1 the "last" key; any other offset is passed as
        // an argument to the "others" key.
        return offset == 0 ? Constants.I18N.getString(locale, unit.getThisKey()) :
               offset == 1 ? Constants.I18N.getString(locale, unit.getLastKey()) :
               Constants.I18N.getString(locale, unit.getOthersKey(), offset);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public String getShortName(@NotNull Locale locale) {
        return getName(locale);
    }

    /**
     * Get the {@link Unit} of the time range.
     * 
     * @return {@link Unit} of the time range. May be null (refuses to unmarshal).
     */
    public Unit getUnit() {
        return unit;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public String encode() {
        StringBuilder builder = new StringBuilder(64);
        builder.append("calendar:");
        if (unit == Unit.day && offset == 0) {
            builder.append("today");
        } else if (unit == Unit.day && offset == 1) {
            builder.append("yesterday");
        } else {
            if (offset == 0) {
                builder.append("this");
            } else if (offset == 1) {
                builder.append("previous");
            } else {
                // Offsets above 1 are written negated, so three months back encodes as
                // "calendar:-3.month;auto" when granularity is -2.
                builder.append(-offset);
            }
            builder.append(".").append(unit);
        }
        builder.append(";");

        // -2 encodes as "auto" and -1 as "raw"; any other value is written as milliseconds.
        if (granularity == -2L) {
            builder.append("auto");
        } else if (granularity == -1L) {
            builder.append("raw");
        } else {
            builder.append(granularity);
        }

        return builder.toString();
    }

    @Override
    public int getMaxNumberOfPoints() {
      // Filled in lazily on first read, so a non-positive value set through getInstance is also
      // replaced by the default.
      if (maxPoints <= 0) {
        maxPoints = TimeRangeUtils.getDefaultMaxNumberOfPoints();
      }
      return maxPoints;
    }

    /**
     * Get the offset of the time range. A non-negative integer indicating the snap to boundary of <i>n</i> <i>units</i> ago.
     * 
     * @return An offset of the time range.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public SpecificTimeRange createTimeRange(@NotNull Calendar now) {
        if (now == null) {
            throw new IllegalArgumentException("now may not be null");
        }
        
        // Copies into fresh calendars in the caller's time zone so the caller's Calendar is not
        // changed and boundaries fall on that zone's local midnight.
        Calendar startCal = Calendar.getInstance(now.getTimeZone());
        Calendar endCal = Calendar.getInstance(now.getTimeZone());
        Date date = now.getTime();
        startCal.setTime(date);
        endCal.setTime(date);
        

        // A granularity of -2 is resolved here from the unit's duration; the stored field keeps
        // -2.
        return createTimeRange(startCal, endCal, unit, offset, getGranularityValue(), getMaxNumberOfPoints(), false, date);
    }

    /**
     * Create a {@link SpecificTimeRange} for the given start/end time. The time range snaps the start downward to the nearest granularity, and the end
     * up to their nearest granularity. The date associated with each snapped value is used as the start/end of the time range.
     * 
     * @param startCal The time to snap the start down to. May not be null.
     * @param endCal The time to snap the end up to. May not be null.
     * @param unit The desired granularity to snap to. May not be null.
     * @param maxPoints The current max number of points available for this time range
     * @param timeStamp The time stamp where the time range was created. May not be null.
     * 
     * @return A {@link SpecificTimeRange} for the given values. Will not be null.
     * 
     * @throws IllegalArgumentException If a calendar to align is not on a weekday and unit is {@link Unit#workWeek}.
     */
    public static SpecificTimeRange createTimeRange(@NotNull Calendar startCal, @NotNull Calendar endCal, Unit unit, int maxPoints, @NotNull Date timeStamp) {
      // Uses offset 0 and sets the granularity to one unit's duration, so a work week range has a
      // granularity of 432000000 ms (5 days).
      return createTimeRange(startCal, endCal, unit, 0, getGranularityValueFromUnit(unit), maxPoints, true, timeStamp);
    }
    
    @NotNull
    private static SpecificTimeRange createTimeRange(@NotNull Calendar startCal, @NotNull Calendar endCal, Unit unit, int offset,
                                         long granularity, int maxPoints, boolean custom, @NotNull Date timeStamp) {
        Pair<Calendar, Calendar> alignedPair = getAlignedStartEnd(startCal, endCal, unit, offset, custom);

        return new SpecificTimeRange(alignedPair.getFirst().getTime(), alignedPair.getSecond().getTime(), granularity, maxPoints, timeStamp);
    }

    /**
     * Mutates both calendars in place and returns them as the pair. Units declared from day onward
     * (day, hour, minute, second) take the generic path; workWeek is declared before day, so its
     * calendarField of -1 never reaches the lookup in LESSER_DAY_UNITS. When custom is true, an
     * end already on the unit boundary is left as is, so a custom range ending at midnight is not
     * pushed out by another unit.
     */
    private static Pair<Calendar, Calendar> getAlignedStartEnd(Calendar startCal, Calendar endCal, Unit unit, int offset, boolean custom) {
        /*
         * Subtract the desired number of units to get to the appropriate boundary. Then zero out all the values we aren't interested in. I.e., on a
         * month boundary we zero out hour/min/etc.
         */

        if (unit.compareTo(Unit.day) >= 0) {
            setRangeDayOrLesser(startCal, endCal, unit.calendarField, offset, custom);
        } else if (unit == Unit.workWeek) {
            int dayOfWeek =  getDayOfWorkWeek(startCal);
            // Goes back to Monday of the week offset weeks earlier. On a Wednesday (4) with offset
            // 0 it adds -(4 - 2) = -2 days. A Saturday or Sunday throws IllegalArgumentException.
            startCal.add(Calendar.DAY_OF_YEAR, (-7*offset) - (dayOfWeek - Calendar.MONDAY));
            if (!custom || !onBoundary(endCal, unit)) {
              dayOfWeek =  getDayOfWorkWeek(endCal);
              // The end is the Saturday 00:00 after that Friday. On a Wednesday it adds 7 - 4 = 3
              // days. A custom end already on Saturday 00:00 is kept before getDayOfWorkWeek can
              // reject it.
              endCal.add(Calendar.DAY_OF_YEAR, (-7*offset) + (7 - dayOfWeek));
            }
            zeroOutHourAndLesserFields(startCal, endCal);
        } else if (unit == Unit.week) {
            int dayOfWeek =  startCal.get(Calendar.DAY_OF_WEEK);
            // Weeks start on Sunday regardless of locale. On a Thursday (5) with offset 0 it adds
            // -(5 - 1) = -4 days.
            startCal.add(Calendar.DAY_OF_YEAR, (-7*offset) - (dayOfWeek - Calendar.SUNDAY));
            if (!custom || !onBoundary(endCal, unit)) {
              dayOfWeek =  endCal.get(Calendar.DAY_OF_WEEK);
              // The end is the following Sunday 00:00. On a Thursday it adds 8 - 5 = 3 days, so a
              // Sunday start day adds 7.
              endCal.add(Calendar.DAY_OF_YEAR, (-7*offset) + (8 - dayOfWeek));
            }
            zeroOutHourAndLesserFields(startCal, endCal);
        } else if (unit == Unit.month) {
            startCal.add(Calendar.MONTH, -offset);
            startCal.set(Calendar.DAY_OF_MONTH, 1);
            if (!custom || !onBoundary(endCal, unit)) {
              // The end is the first day of the month after the target month; the start and the
              // end both step back by offset months.
              endCal.add(Calendar.MONTH, (-offset) + 1);
              endCal.set(Calendar.DAY_OF_MONTH, 1);
            }
            zeroOutHourAndLesserFields(startCal, endCal);
        } else {
            startCal.add(Calendar.YEAR, -offset);
            startCal.set(Calendar.MONTH, Calendar.JANUARY);
            startCal.set(Calendar.DAY_OF_MONTH, 1);
            if (!custom || !onBoundary(endCal, unit)) {
              endCal.add(Calendar.YEAR, (-offset) + 1);
              endCal.set(Calendar.MONTH, Calendar.JANUARY);
              endCal.set(Calendar.DAY_OF_MONTH, 1);
            }
            zeroOutHourAndLesserFields(startCal, endCal);
        }
        return new Pair<Calendar, Calendar>(startCal, endCal);
    }

    private long getGranularityValue() {
      if (granularity == -2L) {
        return TimeRangeUtils.getGranularity(unit.getDuration());
      }
      return granularity;
    }
    
    private static long getGranularityValueFromUnit(Unit unit) {
        switch (unit) {
        case year:
            return TimeRangeUtils.YEAR_DURATION;
        case month:
            return TimeRangeUtils.MONTH_DURATION;
        // The durations match the ones declared on the Unit constants and must be kept in step
        // with them.
        case workWeek:
            return 432000000L;
        case week:
            return 604800000L;
        case day:
            return 86400000L;
        case hour:
            return 3600000L;
        case minute:
            return 60000L;
        case second:
            return 1000L;
        default:
            return -1L;
        }
    }
    
    private static boolean validateAttributes(int offset, Unit unit) {
        if (offset < 0) {
            LOG.error("offset may not be a negative integer");
            return false;
        }
        if (unit == null) {
            LOG.error("unit may not be null");
            return false;
        }
        return true;
    }

    private static int getDayOfWorkWeek(Calendar cal) {
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY)
            throw new IllegalArgumentException("unit is WORK_WEEK but now is not a weekday");
        return dayOfWeek;
    }

    /**
     * Sets endpoints on and after Day.
     * 
     * @param startCal The calendar for the beginning of the range. Will be updated on return.
     * @param endCal The calendar for the end of the range. Will be updated on return.
     * @param calendarField The field that defines the boundary for the time range.
     * @param offset The offset for the endpoint.
     */
    private static void setRangeDayOrLesser(@NotNull Calendar startCal, @NotNull Calendar endCal, int calendarField, int offset, boolean custom) {
        // Binary search works only because the Calendar constants DAY_OF_YEAR, HOUR_OF_DAY,
        // MINUTE, SECOND and MILLISECOND (6, 11, 12, 13, 14) are in ascending order in
        // LESSER_DAY_UNITS; the array order must stay that way. Only day through second reach
        // here, so idx is never negative.
        int idx = Arrays.binarySearch(LESSER_DAY_UNITS, calendarField);
        int calField = LESSER_DAY_UNITS[idx];
        startCal.add(calField, -offset);
        if (!custom || !onDayOrLesserBoundary(endCal, calField)) {
         // The end is the start of the next unit, so it is exclusive: day with offset 0 gives
         // today 00:00 to tomorrow 00:00, and offset 1 gives yesterday 00:00 to today 00:00.
         endCal.add(calField, (-offset) + 1);
        }
        // Only fields finer than the unit are cleared: for day, idx + 1 = 1 starts at the hour;
        // for second, only milliseconds are cleared.
        zeroOutLesserFields(idx + 1, startCal, endCal);
    }

    /**
     * True only when the calendar sits exactly at the start of the unit: a year needs January 1, a
     * month needs day 1, a week needs Sunday and a work week needs Saturday, all at 00:00:00.000.
     * The checks cascade year to month to day of month, and end with the time-of-day check on
     * DAY_OF_YEAR.
     */
    private static boolean onBoundary(Calendar cal, Unit unit) {
        int workingCalField;

        if (unit == Unit.year) {
          workingCalField = Calendar.YEAR;
        } else if (unit == Unit.month) {
          workingCalField = Calendar.MONTH;
        } else if(unit == Unit.week) {
          if(cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            return false;
          }
          workingCalField = Calendar.DAY_OF_YEAR;
        } else if(unit == Unit.workWeek) {
          if(cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
            return false;
          }
          workingCalField = Calendar.DAY_OF_YEAR;
        } else {
          //it's a day
          workingCalField = Calendar.DAY_OF_YEAR;
        }
        
        if (workingCalField == Calendar.YEAR) {
          workingCalField = Calendar.MONTH;
          if (cal.get(Calendar.MONTH) != Calendar.JANUARY) {
              return false;
          }
        }
        
        if (workingCalField == Calendar.MONTH) {
          workingCalField = Calendar.DAY_OF_MONTH;
          if (cal.get(Calendar.DAY_OF_MONTH) != 1) {
              return false;
          }
        }

        if (workingCalField == Calendar.DAY_OF_MONTH) {
          workingCalField = Calendar.DAY_OF_YEAR;
        }
        return onDayOrLesserBoundary(cal, workingCalField);
    }

    /**
     * Checks whether all lesser day units after the given field are zero.
     * 
     * @param cal The calendar to check.
     * @param calendarField The field whose lesser units are checked.
     * @return <code>true</code> if the calendar lies on the boundary of the field.
     */
    private static boolean onDayOrLesserBoundary(Calendar cal, int calendarField) {
      // Checks only the fields finer than the given one; a field outside LESSER_DAY_UNITS gives a
      // negative index and counts as on a boundary.
      int idx = Arrays.binarySearch(LESSER_DAY_UNITS, calendarField);
      if (idx >= 0) {
        for (int f = idx + 1; f < LESSER_DAY_UNITS.length; f++) {
          if (cal.get(LESSER_DAY_UNITS[f]) != 0) {
            return false;
          }
        }
      }
      return true;
    }  
    /**
     * Zero out hour and lesser units. Also sets millisecond to zero.
     * 
     * @param startCal The start calendar. Modified in place.
     * @param endCal The end calendar. Modified in place.
     */
    private static void zeroOutHourAndLesserFields(@NotNull Calendar startCal, @NotNull Calendar endCal) {
        // Starts at HOUR_OF_DAY, so the date fields set above stay unchanged.
        int idx = Arrays.binarySearch(LESSER_DAY_UNITS, Unit.hour.calendarField);
        zeroOutLesserFields(idx, startCal, endCal);
    }

    /**
     * Zero out lesser units.
     * 
     * @param startIndex The index into the lesser day units to start at. Must be a valid value.
     * @param startCal The start calendar. Modified in place.
     * @param endCal The end calendar. Modified in place.
     */
    private static void zeroOutLesserFields(int startIndex, @NotNull Calendar startCal, @NotNull Calendar endCal) {
        for (int idx = startIndex; idx < LESSER_DAY_UNITS.length; idx++) {
            int calField = LESSER_DAY_UNITS[idx];
            startCal.set(calField, 0);
            endCal.set(calField, 0);
        }
    }

    /**
     * Two Calendar time ranges are equal if they have the same unit, offset, granularity and maximum number of points.
     * 
     * @param o the other time range.
     * @return <code>true</code> for equality test.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CalendarAlignedTimeRange that = (CalendarAlignedTimeRange) o;

        if (granularity != that.granularity) {
            return false;
        }
        // Uses the getter so that an unset maxPoints compares as the default on both sides;
        // hashCode does the same, which keeps the two consistent.
        if (getMaxNumberOfPoints() != that.getMaxNumberOfPoints()) {
            return false;
        }
        
        if (offset != that.offset) {
            return false;
        }
        if (unit != that.unit) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int result = (unit != null ? unit.hashCode() : 0);
        result = 31 * result + offset;
        result = 31 * result + (int) (granularity ^ (granularity >>> 32));
        result = 31 * result + getMaxNumberOfPoints();
        return result;
    }

    @Override
    public String toString() {
        return "unit: " + unit + " offset: " + offset + " granularity: " + granularity + " max # of points: " + getMaxNumberOfPoints();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public String getShortSummary(@NotNull Locale locale) {
        return getName(locale);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public String getLongSummary(@NotNull Locale locale) {
        return Constants.I18N.getString(locale, "calendarTR", getName(locale));
    }

    private void validate() throws JiBXException {
      if (!validateAttributes(offset, unit)) {
        throw new JiBXException("offset or Unit is invalid, see log");
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean startsWithEarliestTime() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean endsWithNow() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean includesNow(@NotNull Calendar now) {
        // The range contains now only when offset is 0; the calendar argument is not consulted.
        return offset == 0;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public CalendarAlignedTimeRange getInstance(@Nullable Long newGranularity, @Nullable Integer newMaxPoints) {
        // The constructor validates unit and offset again; the overriding granularity and
        // maxPoints are not checked.
        CalendarAlignedTimeRange newTimeRange = new CalendarAlignedTimeRange(unit, offset, granularity);
        newTimeRange.maxPoints = maxPoints;
        if (newGranularity != null) {
            newTimeRange.granularity = newGranularity;
        }
        if (newMaxPoints != null) {
          newTimeRange.maxPoints = newMaxPoints;
        }
        return newTimeRange;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public ValueMetaData  getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
      return new ValueMetaDataImpl(TYPE);
    }

    @Override
    @NotNull
    public CustomTimeRange getInstanceForCharting(@NotNull Calendar now) {
      Calendar startCal = Calendar.getInstance(now.getTimeZone());
      Calendar endCal = Calendar.getInstance(now.getTimeZone());
      Date date = now.getTime();
      startCal.setTime(date);
      endCal.setTime(date);

      // Always aligns as a non-custom range, and passes the stored granularity, which may still be
      // -2.
      Pair<Calendar, Calendar> alignedPair = getAlignedStartEnd(startCal, endCal, unit, offset, false);
      
      return new CustomTimeRange(alignedPair.getFirst().getTime(), alignedPair.getSecond().getTime(), granularity);
    }
    
    @Override
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
      String propertyName = property.getName();
      
      if ("unit".equals(propertyName)) {
        // Returns the same constant name that marshalling writes.
        return unit.name();
      } else if ("offset".equals(propertyName)) {
        return offset;
      }
      return super.get(property, locale, timeRange);
    }
	
	// JiBX generated binding follows

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory" +
            "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory" +
            "|com.raldaro.wcf.core.util.JiBX_reportFactory" +
            "|com.raldaro.wcf.core.settings.JiBX_settingsFactory" +
            "|com.raldaro.wcf.core.settings.JiBX_stateFactory" +
            "|com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";
    
    public static CalendarAlignedTimeRange JiBX_configTypes_newinstance_3_0(CalendarAlignedTimeRange instance, UnmarshallingContext ictx)
            throws JiBXException {
        if (instance == null) {
            instance = new CalendarAlignedTimeRange();
        }
        return instance;
    }

    public static CalendarAlignedTimeRange JiBX_configTypes_unmarshalAttr_3_0(CalendarAlignedTimeRange instance, UnmarshallingContext ictx)
            throws JiBXException {
        ictx.pushTrackedObject(instance);
        String aValue = ictx.attributeText(null, "unit");
          // A missing attribute leaves unit null, which validate turns into a JiBXException; an
          // unknown name fails the parse with a JiBXException as well.
          try {
            instance.unit = aValue==null ? null : Unit.valueOf(aValue);
          } catch (IllegalArgumentException e) {
            throw new JiBXException("unknown unit: " + aValue, e);
          }

        instance.offset = ictx.attributeInt(null, "offset");
        instance.granularity = ictx.attributeLong(null, "granularity");
         ictx.popObject();
      // Runs after popObject, so a negative offset or a null unit fails only after all the fields
      // are read.
      instance.validate();
        return instance;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange";
    }

    public void unmarshal(IUnmarshallingContext context) throws JiBXException {
        context.getUnmarshaller("com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange").unmarshal(this, context);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange";
    }

    public static void JiBX_module_marshalAttr_3_0(CalendarAlignedTimeRange instance, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(instance);
            // Writes the enum constant name, which Unit.valueOf reads back. maxPoints is not
            // written, so an unmarshalled range falls back to the default.
            ctx.attribute(0, "unit", instance.unit.toString());
            ctx.attribute(0, "offset", Utility.serializeInt(instance.offset));
            ctx.attribute(0, "granularity", Utility.serializeLong(instance.granularity));
         ctx.popObject();
    }

    public void marshal(IMarshallingContext context) throws JiBXException {
        context.getMarshaller("com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange").marshal(this, context);
    }

}
