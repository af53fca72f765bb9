/*
 * Event handed to a MessageListener, carrying the message; NotificationManager passes its own
 * class as the event source.
 */
package com.raldaro.wcf.core.notification;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

public class MessageEvent extends EventObject {

    private final Message message;

    public MessageEvent(@NotNull Object source,
                        @NotNull Message message) {
        super(source);
        this.message = message;
    }

    @NotNull
    public Message getMessage() {
        return message;
    }
}
