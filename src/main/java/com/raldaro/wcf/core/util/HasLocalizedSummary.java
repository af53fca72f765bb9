package com.raldaro.wcf.core.util;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * An interface for objects that have simple localized summary methods that can
 * be implemented. It returns two types of representation of the summary for clients to use.
 *
 */
public interface HasLocalizedSummary {
    /**
     * Returns the compact version of the summary text.
     *
     * @param locale The locale of the user we're returning that the text is intended for.
     * @return The localized short summary of the content.
     */
    @NotNull
    String getShortSummary(@NotNull Locale locale);

    /**
     * Returns the long version of the summary text.
     *
     * @param locale The locale of the user we're returning that the text is intended for.
     * @return The localized long summary of the content.
     */
    @NotNull
    String getLongSummary(@NotNull Locale locale);
}
