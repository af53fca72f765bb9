package com.raldaro.forge.ui.core.serializers;

import org.jetbrains.annotations.NotNull;

/**
 * Exception thrown when an object clone fails.
 */
public class CloneException
        extends Exception {
    /**
     * Create exception with message.
     *
     * @param message the message
     */
    public CloneException(@NotNull final String message) {
        super(message);
    }

    /**
     * Create exception with message and cause.
     *
     * @param message the message
     * @param cause   the cause
     */
    public CloneException(@NotNull final String message, @NotNull final Throwable cause) {
        // Keeps the original failure, such as an error creating the clone instance, as the cause.
        super(message, cause);
    }
}
