package com.raldaro.wcf.servicelayer;

/**
 * Enumeration of the different modes that can be used to determine how a
 * notification expires.
 *
 */
public enum ExpirationMode {

    /**
     * Use the user settings to determine the notification expiration.  Typically
     * this means that the notification will stay around until the user dismisses
     * it. This is the default.
     */
    user,

    /**
     * Specify that the notification should expire after a specified amount of time.
     */
    time,

    /**
     * Specify that the notification should never expire. This implies that the
     * notification should only be toast elements in the user interface and that
     * when the user dismisses them, they should remain dismissed for the duration
     * of the running local client session. This value is invalid for notification
     * recipients of type 'site' and 'role' since these notifications persist longer
     * than the duration of the local client session.
     */
    never,
}
