package com.raldaro.wcf.portal.components.filter2;

import com.raldaro.wcf.core.util.QuotedStringTokenizer;
import com.raldaro.wcf.data.datasource.search.SearchCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The text a user filters by: its words (a quoted phrase counts as one), matched case-insensitively as parts of a value, or, with
 * regular expressions on, its words as patterns found in a value.
 */
public class BaseTextFilter implements SearchCriteria {

    /** The words searched for, as the user typed them; empty when the filter is off. */
    @NotNull
    protected List<String> matchTokens = Collections.emptyList();

    /** The words compiled as patterns, when regular expressions are used. */
    @NotNull
    protected List<Pattern> matchPatterns = Collections.emptyList();

    /** Set to <code>true</code> when the words are regular expressions. */
    protected boolean useRegex;

    /** The text the user typed, or <code>null</code>. */
    @Nullable
    private String inputText;

    /** The locale the text is in, when the filter is handed to a data source search. */
    private Locale locale = Locale.getDefault();

    /**
     * Sets the text filtered by.
     *
     * @param text The text, or <code>null</code> to turn the filter off.
     * @param regex Set to <code>true</code> when the words are regular expressions.
     *
     * @throws PatternSyntaxException A word is not a valid regular expression; the filter is left unchanged.
     */
    public void setTextCondition(@Nullable String text, boolean regex) throws PatternSyntaxException {
        List<String> tokens = StringUtils.isBlank(text) ? Collections.<String>emptyList() : QuotedStringTokenizer.split(text);
        List<Pattern> patterns = new ArrayList<Pattern>(tokens.size());
        if (regex) {
            for (String token : tokens) {
                patterns.add(Pattern.compile(token, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            }
        }
        inputText = text;
        matchTokens = tokens;
        matchPatterns = patterns;
        useRegex = regex;
    }

    public void setLocale(@NotNull Locale locale) {
        this.locale = locale;
    }

    @NotNull
    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the text the user typed.
     *
     * @return The text, or <code>null</code>.
     */
    @Nullable
    public String getInputText() {
        return inputText;
    }

    /**
     * Returns whether the words are regular expressions.
     *
     * @return <code>true</code> when the words are regular expressions.
     */
    public boolean isRegexUsed() {
        return useRegex;
    }

    /**
     * Returns the words searched for.
     *
     * @return The words, empty when the filter is off.
     */
    @NotNull
    public List<String> getSearchTokens() {
        return matchTokens;
    }

    /**
     * Returns whether the filter is on.
     *
     * @return <code>true</code> when there is a word to search for.
     */
    public boolean isSet() {
        return !matchTokens.isEmpty();
    }

    /**
     * Turns the filter off.
     */
    public void clear() {
        inputText = null;
        matchTokens = Collections.emptyList();
        matchPatterns = Collections.emptyList();
    }

    /**
     * Returns whether a value matches: with the filter off every value does; otherwise the value's text must hold one of the words
     * (ignoring case), or, with regular expressions, one of the patterns must be found in it.
     *
     * @param value The value, or <code>null</code>.
     * @param locale The locale the case is ignored in.
     *
     * @return <code>true</code> when the value matches.
     */
    public boolean accept(@Nullable Object value, @NotNull Locale locale) {
        if (matchTokens.isEmpty()) {
            return true;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString();
        if (useRegex) {
            for (Pattern pattern : matchPatterns) {
                if (pattern.matcher(text).find()) {
                    return true;
                }
            }
            return false;
        }
        String upper = text.toUpperCase(locale);
        for (String token : matchTokens) {
            if (upper.contains(token.toUpperCase(locale))) {
                return true;
            }
        }
        return false;
    }
}
