/*
 * Callbacks NotificationManager invokes when a message is sent to, or removed for, a user.
 */
package com.raldaro.wcf.core.notification;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

public interface MessageListener extends EventListener {

    void messageSent(@NotNull MessageEvent event);

    void messageRemoved(@NotNull MessageEvent event);
}
