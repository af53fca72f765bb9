/*
 * Describes one notification: whom it is for, which template renders it, how it expires and an
 * optional context map. Each message is stamped with a random UUID id and its creation time in
 * milliseconds. Apart from those final fields, the only changing part is the set of users who
 * dismissed it, which NotificationManager updates and checks through the package-private methods.
 */
package com.raldaro.wcf.core.notification;

import com.raldaro.wcf.servicelayer.ExpirationMode;
import com.raldaro.wcf.servicelayer.RecipientType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Message {

    private final String id;
    private final long timestamp;
    private final RecipientType recipientType;
    private final String recipient;
    private final String templateId;
    private final ExpirationMode expirationMode;
    /**
     * Milliseconds since the epoch; NotificationManager compares it with System.currentTimeMillis
     * only when the mode is time.
     */
    private final long expirationTime;
    private final Map<String, Object> context;
    /**
     * Names of users who removed this message for themselves, while the message itself stays in
     * place for other recipients.
     */
    private final Set<String> removed = new HashSet<String>();

    public Message(@NotNull RecipientType recipientType,
                   @Nullable String recipient,
                   @NotNull String templateId,
                   @NotNull ExpirationMode expirationMode,
                   long expirationTime,
                   @Nullable Map<String, Object> context) {
        this.recipientType = recipientType;
        this.recipient = recipient;
        this.templateId = templateId;
        this.expirationMode = expirationMode;
        this.expirationTime = expirationTime;
        // Stored as given and may be null.
        this.context = context;
        // A random UUID keeps two messages with identical content apart as keys in
        // NotificationManager's id index.
        this.id = UUID.randomUUID().toString();
        this.timestamp = System.currentTimeMillis();
    }

    @NotNull
    public String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NotNull
    public RecipientType getRecipientType() {
        return recipientType;
    }

    @Nullable
    public String getRecipient() {
        return recipient;
    }

    @NotNull
    public String getTemplateId() {
        return templateId;
    }

    @NotNull
    public ExpirationMode getExpirationMode() {
        return expirationMode;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    @Nullable
    public Map<String, Object> getContext() {
        return this.context;
    }

    /**
     * Adding the same user twice has no further effect, since a set is used.
     */
    void removeFor(final @NotNull String user) {
        removed.add(user);
    }

    boolean isRemovedFor(final @NotNull String user) {
        return removed.contains(user);
    }

    public String toString() {
        StringBuilder b = new StringBuilder(64);
        // Produces text such as "Message: <id>, to: role admins"; the recipient is left off when
        // null, as it may be for site messages.
        b.append("Message: ").append(id).append(", to: ").append(recipientType);
        if (recipient != null) {
            b.append(' ').append(recipient);
        }
        return b.toString();
    }
}
