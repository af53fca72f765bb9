package com.raldaro.wcf.services.branding;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Describes a generic link to be described in the footer or menu.
 */
public interface Link {

    /**
     * Gets the text to display the link.
     *
     * @param locale The locale.
     * @return The text to display the link.
     */
    @NotNull
    String getText(@NotNull Locale locale);

    /**
     * The actual URL to visit when the link has been clicked.
     *
     * @param locale The locale.
     * @return The full URL for the link.
     */
    @NotNull
    String getURL(@NotNull Locale locale);
}
