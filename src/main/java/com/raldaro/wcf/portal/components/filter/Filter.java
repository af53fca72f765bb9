package com.raldaro.wcf.portal.components.filter;

import com.raldaro.wcf.core.filter.FilterValue;

import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One filter of a filter view: the value a property of the filtered objects is matched against, and the words of the text filter.
 */
public interface Filter {

    /**
     * Sets whether the words of the text filter are regular expressions.
     *
     * @param useRegex Set to <code>true</code> for regular expressions.
     */
    void setUseRegex(boolean useRegex);

    /**
     * Sets the words of the text filter.
     *
     * @param strings The words, upper case, or <code>null</code> for none.
     * @param patterns The words compiled as patterns, or <code>null</code> when no regular expressions are used.
     */
    void populateFilter(@Nullable List<String> strings, @Nullable List<Pattern> patterns);

    /**
     * Clears the words and the value of the filter.
     */
    void clearFilter();

    /**
     * Returns the value the property is matched against.
     *
     * @return The value.
     */
    @NotNull
    FilterValue getValue();
}
