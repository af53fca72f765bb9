package com.raldaro.wcf.servicelayer;

/**
 * Enumeration of the different types of recipient which a notification can target.
 * This enumeration is used when sending a notification to the notification service.
 *
 */
public enum RecipientType {

    /**
     * Target the notification at a specific user, so long as that user is currently
     * logged into the client, he will receive the notification.
     */
    user,

    /**
     * a notification sent to users assigned to the specified role so that the user will
     * be able to maintain the notification across any connections until the
     * notification expires.
     */
    role,

    /**
     * A notification sent to all users so that each undismissed notification will be
     * available in the users' notification collection.
     */
    site,
}
