package com.raldaro.wcf.servicelayer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface that is implemented by the notification service.
 */
public interface NotificationService {

    /**
     * Send a notification to one or more clients.  The manner in which the
     * notification is displayed within the client will depend on the situation.
     *
     * @param recipientType the type of recipient for this notification.
     * @param recipientName the name of the recipient of the notification message.  This is
     * not used to send to the site (so will be null) and in the case of role notifications
     * the recipient name is not important since by default all users assigned to the role
     * will receive the notification.
     * @param message the notification message.
     * @param expirationMode the mode to use for determine when the notification expires.
     * @param expiration the expiration time (typically the time at which a notification
     * is automatically dismissed).
     * @param parameters the optional parameters to pass into the notification
     * to represent some additional context.  This map can contain primitive objects
     * as well as DataObjects.
     */
    void sendNotification(@NotNull final RecipientType recipientType, @Nullable final String recipientName,
        @NotNull final String message, @NotNull final ExpirationMode expirationMode, long expiration,
        @Nullable final Map<String, Object> parameters);
}
