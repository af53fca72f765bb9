/*
 * Holds a date range as a forge structure whose reads answer the start, end and focus properties
 * by name. The two-argument constructor stamps the current time as the timestamp. Equality and
 * hashing use start, end and focus but not the timestamp.
 */
package com.raldaro.forge.data;

import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A time range from a start to an end date. Its focus is the time it is about, its end unless
 * given; its timestamp is when it was made, now unless given. Its properties (forge.lang.TimeRange)
 * are start, end and focus.
 */
public class TimeRange implements Structure {
    private final Date start;
    private final Date end;
    private final Date timestamp;
    /**
     * Both constructors set this to end, and none of them takes a separate focus.
     */
    private final Date focus;

    public TimeRange(@NotNull Date start, @NotNull Date end) {
        // The timestamp is taken here, so it marks when this range object was made.
        this(start, end, new Date());
    }

    public TimeRange(@NotNull Date start, @NotNull Date end, @NotNull Date timestamp) {
        this.start = start;
        this.end = end;
        this.timestamp = timestamp;
        this.focus = end;
    }

    @NotNull
    public Date getStart() {
        return start;
    }

    @NotNull
    public Date getEnd() {
        return end;
    }

    @NotNull
    public Date getTimestamp() {
        return timestamp;
    }

    @NotNull
    public Date getFocus() {
        return focus;
    }

    @NotNull
    public Type getType() {
        // The type is looked up in the registry on each call, which may load the standard types on
        // first use.
        return NameRegistry.getObject("forge.lang.TimeRange");
    }

    @SuppressWarnings("unchecked")
    public <T> T get(@NotNull String propertyName) {
        if ("start".equals(propertyName)) {
            return (T) start;
        }
        if ("end".equals(propertyName)) {
            return (T) end;
        }
        if ("focus".equals(propertyName)) {
            return (T) focus;
        }
        // Any other name, timestamp included, throws rather than returning null.
        throw new IllegalArgumentException("Property '" + propertyName + "' is not defined in type 'forge.lang.TimeRange'");
    }

    public <T> T get(@NotNull Property property) {
        return get(property.getName());
    }

    public <T> T get(@NotNull String propertyName, @NotNull Locale locale) {
        // The locale is ignored, so dates read the same in every locale.
        return get(propertyName);
    }

    public <T> T get(@NotNull Property property, @NotNull Locale locale) {
        return get(property.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeRange)) return false;
        TimeRange that = (TimeRange) o;
        // The timestamp is left out, so two ranges made at different moments with the same dates
        // are equal.
        return start.equals(that.start) && end.equals(that.end) && focus.equals(that.focus);
    }

    @Override
    public int hashCode() {
        // This uses the same three fields as equals, so equal ranges get equal hash codes.
        return 31 * (31 * start.hashCode() + end.hashCode()) + focus.hashCode();
    }

    @Override
    public String toString() {
        return start + " - " + end;
    }
}
