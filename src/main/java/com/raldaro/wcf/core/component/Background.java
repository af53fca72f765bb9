package com.raldaro.wcf.core.component;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

public interface Background
{

    /**
     * Returns a valid URL
     * @return The URL as a String
     */
    @Nullable
    String getUrl();

    /**
     * Returns the repeat value of the URL
     * @return The repeat value of the URL
     */
    @Nullable
    String getRepeat();

    /**
     * Returns the background color as a string
     * @return The color of this background, null if blank
     */
    @Nullable
    String getColorString();

    /**
     * May be null, so callers must check before use.
     */
    @Nullable
    Color getColor();

    /**
     * Also nullable.
     */
    @Nullable
    Color getMinusculeColor();
}
