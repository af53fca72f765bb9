/*
 * Holds a time window, made of a start, an end, a granularity and a point limit, together with the
 * moment it was created and a focus time, all in final fields. The shorter constructors chain down
 * to the six-argument one, filling the timestamp with the current clock and the focus time with
 * the end. The includes methods place that creation timestamp against the window bounds. toString
 * and valueOf carry the four main values through a delimited string, sharing one formatter under a
 * lock.
 */
package com.raldaro.wcf.data.wcfdo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * <p>A time range expressed as an absolute start and ending time with a specified horizontal
 * granularity.</p>
 */
public final class SpecificTimeRange {
    public static final long GRANULARITY_RAW = -1;
    public static final long GRANULARITY_AUTO = -2;

    /**
     * DateFormat instances are not thread-safe, so every use of this shared formatter in the class
     * is inside synchronized (DATE_FORMAT).
     */
    private static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

    private final Date start;
    private final Date end;
    private final long granularity;
    private final int  maxPoints;
    /**
     * Creation moment read by the includes methods; equals and hashCode ignore it, as they do
     * focusTime.
     */
    private final Date timestamp;
    private final Date focusTime;

    public SpecificTimeRange(@NotNull final Date start, @NotNull final Date end, final long granularity, final int maxPoints) {
        // Two ranges built at different moments with the same arguments differ in getTimestamp yet
        // still compare equal.
        this(start, end, granularity, maxPoints, new Date());
    }

    public SpecificTimeRange(@NotNull final Date start, @NotNull final Date end, final long granularity, final int maxPoints, @NotNull final Date timestamp) {
        this(start, end, granularity, maxPoints, timestamp, end);
    }

    public SpecificTimeRange(@NotNull final Date start, @NotNull final Date end, final long granularity, final int maxPoints, @NotNull final Date timestamp, @NotNull final Date focusTime) {
        this.start = start;
        this.end = end;
        this.granularity = granularity;
        this.maxPoints = maxPoints;
        this.timestamp = timestamp;
        this.focusTime = focusTime;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public long getGranularity() {
        return granularity;
    }

    /**
     * @deprecated use {@link #getMaxPoints()}
     */
    @Deprecated
    public int getMaxNumberOfPoints() {
        return maxPoints;
    }

    public int getMaxPoints() {
        return maxPoints;
    }

    @Override
    public String toString() {
        synchronized (DATE_FORMAT) {
            // Joins start, end, granularity and maxPoints with the separator that valueOf splits
            // on; the timestamp and the focus time are not written.
            return DATE_FORMAT.format(start) +
                    "^&%" + DATE_FORMAT.format(end) +
                    "^&%" + granularity +
                    "^&%" + maxPoints;
        }
    }

    @NotNull
    public Date getFocusTime() {
        return focusTime;
    }

    /**
     * @return true if this range contains the timestamp on which it was created
     */
    public boolean includesPresent() {
        // Example: a timestamp equal to end gives true directly, and a timestamp strictly between
        // start and end gives true through both includesPast and includesFuture.
        return timestamp.equals(start) || timestamp.equals(end) || (includesPast() && includesFuture());
    }

    /**
     * @return true if this range represents times before its creation
     */
    public boolean includesPast() {
        return timestamp.after(start);
    }

    /**
     * @return true if this range represents times after its creation
     */
    public boolean includesFuture() {
        return timestamp.before(end);
    }

    @NotNull
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * @return a default TimeRange with a useful start and end time
     */
    @NotNull
    public static SpecificTimeRange getInstance() {
        final Date end = new Date();
        // 5 * 60 * 1000 = 300000 milliseconds before now; the range gets granularity 60000, 500
        // points, and a timestamp equal to its end.
        final Date start = new Date(end.getTime() - 5 * 60 * 1000);
        return new SpecificTimeRange(start, end, 60 * 1000, 500, end);
    }

    /**
     * @deprecated use the main constructor
     */
    @Deprecated
    public static SpecificTimeRange valueOf(final String str) {
        // The caret is escaped because it is a regex anchor, so the split matches the literal
        // three-character separator.
        final String[] parts = str.split("\\^\\&%");

        // Input with any part count other than four or five is rejected; only the first four parts
        // are read below.
        if (parts.length != 4 && parts.length != 5)
            throw new IllegalStateException("Input to valueOf() was not a return from toString()");

        final Date start;
        final Date end;
        try {
            synchronized (DATE_FORMAT) {
                start = DATE_FORMAT.parse(parts[0]);
                end = DATE_FORMAT.parse(parts[1]);
            }
        }
        catch (final ParseException e) {
            throw new IllegalStateException("Cannot parse dates from " + str, e);
        }

        final long granularity;
        try {
            granularity = Long.parseLong(parts[2]);
        }
        catch (final NumberFormatException e) {
            throw new IllegalStateException("Cannot parse granularity from " + str, e);
        }

        final int maxPoints;
        try {
            maxPoints = Integer.parseInt(parts[3]);
        }
        catch (final NumberFormatException e) {
            throw new IllegalStateException("Cannot parse max number of points from " + str, e);
        }

        // Neither the timestamp nor the focus time is in the string, so the result gets the
        // current clock and a focus time equal to end.
        return new SpecificTimeRange(start, end, granularity, maxPoints, new Date());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        final SpecificTimeRange that = (SpecificTimeRange) o;

        if (granularity != that.granularity)
            return false;

        if (maxPoints != that.maxPoints)
            return false;

        if (!end.equals(that.end))
            return false;

        if (!start.equals(that.start))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = start.hashCode();
        result = 31 * result + end.hashCode();
        // Folds the high and low 32 bits of the long together before adding them, as Long.hashCode
        // does.
        result = 31 * result + (int) (granularity ^ (granularity >>> 32));
        result = 31 * result + maxPoints;
        return result;
    }
}
