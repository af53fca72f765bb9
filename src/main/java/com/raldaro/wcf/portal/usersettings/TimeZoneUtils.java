package com.raldaro.wcf.portal.usersettings;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.Date;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * The names of time zones, and the node ids that stand for them in the time zone selector.
 */
final class TimeZoneUtils {

    /** The prefix of the node id of a time zone. */
    static final String NODE_PREFIX = "tz:";

    private TimeZoneUtils() {
    }

    /** Returns the id of the time zone a node stands for. */
    @NotNull
    static String getTimeZoneId(@NotNull String nodeId) {
        return nodeId.startsWith(NODE_PREFIX) ? nodeId.substring(NODE_PREFIX.length()) : nodeId;
    }

    /** Returns the node id of a time zone. */
    @NotNull
    static String getNodeId(@NotNull String timeZoneId) {
        return NODE_PREFIX + timeZoneId;
    }

    /** Returns the offset of a time zone at a time, as "GMT+01:00". */
    @NotNull
    static String getOffset(@NotNull TimeZone timeZone, @NotNull Date date) {
        int minutes = timeZone.getOffset(date.getTime()) / 60000;
        int abs = Math.abs(minutes);
        return String.format("GMT%c%02d:%02d", minutes < 0 ? '-' : '+', abs / 60, abs % 60);
    }

    /** Returns the name of a time zone at a time, in the user's locale: "(GMT+01:00) Central European Time (Europe/Berlin)". */
    @NotNull
    static String getTZDisplayName(@NotNull ComponentContext componentContext, @NotNull TimeZone timeZone, @NotNull Date date) {
        return '(' + getOffset(timeZone, date) + ") " + timeZone.getDisplayName(timeZone.inDaylightTime(date), TimeZone.LONG,
                componentContext.getLocale()) + " (" + timeZone.getID() + ')';
    }
}
