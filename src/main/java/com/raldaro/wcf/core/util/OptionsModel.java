package com.raldaro.wcf.core.util;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes selectable options for the UI: getValue identifies an option, getText and getTooltip
 * display it.
 */
public interface OptionsModel<T> {
    /**
     * Determines the available options for this model.
     * 
     */
    @NotNull
    Collection<T> getOptions();

    /**
     * Return the value of the object. The value represents the object exactly in a UI environment.
     * 
     */
    @NotNull
    String getValue(T object);

    /**
     * Return the text of the object. The object can not be uniquely identified
     * from a UI view. In this case return something readable.
     * 
     */
    @NotNull
    String getText(@NotNull Locale locale, T obj);

    /**
     * Callers must handle null, meaning there is no tooltip for this option.
     */
    @Nullable
    String getTooltip(@NotNull Locale locale, T obj);
}
