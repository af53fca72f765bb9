package com.raldaro.wcf.portal.components.filter;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.QuotedStringTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state of a filter form that outlives a request: the words of the text filter and whether they are regular expressions. It
 * hands them to the filters, and applies or clears what the form sends.
 */
public class FilterSupport {

    private static final Log LOG = LogFactory.getLog(FilterSupport.class);

    /** The name of the text field of the form. */
    static final String TEXT_FIELD = "matchValues";

    /** The name of the check box that makes the words regular expressions. */
    static final String REGEX_FIELD = "useRegex";

    @NotNull
    private final FilterModel model;

    /** The text the user filters by, or <code>null</code>. */
    @Nullable
    private String matchValues;

    /** Set to <code>true</code> when the words are regular expressions. */
    private boolean useRegex;

    public FilterSupport(@NotNull FilterModel model) {
        this.model = model;
    }

    @NotNull
    public FilterModel getModel() {
        return model;
    }

    @Nullable
    public String getMatchValues() {
        return matchValues;
    }

    public void setMatchValues(@Nullable String matchValues) {
        this.matchValues = matchValues;
    }

    public boolean isUseRegex() {
        return useRegex;
    }

    public void setUseRegex(boolean useRegex) {
        this.useRegex = useRegex;
    }

    /**
     * Returns whether a filter's value is set, beside the text.
     *
     * @return <code>true</code> when a value is set.
     */
    public boolean hasAdvancedSet() {
        for (Filter filter : model.getFilters()) {
            if (filter.getValue().isConfigured()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the words of the text to each filter: in upper case, and compiled as patterns when they are regular expressions.
     *
     * @param componentContext The context of the request.
     */
    public void initFilters(@NotNull ComponentContext componentContext) {
        Locale locale = componentContext.getLocale();
        List<String> tokens = null;
        List<Pattern> patterns = null;
        if (!StringUtils.isBlank(matchValues)) {
            tokens = new ArrayList<String>();
            for (String token : QuotedStringTokenizer.split(matchValues)) {
                tokens.add(token.toUpperCase(locale));
            }
            if (useRegex) {
                patterns = new ArrayList<Pattern>();
                try {
                    for (String token : QuotedStringTokenizer.split(matchValues)) {
                        patterns.add(Pattern.compile(token, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
                    }
                } catch (PatternSyntaxException e) {
                    LOG.warn("Invalid regular expression: " + matchValues, e);
                    patterns = null;
                }
            }
        }
        for (Filter filter : model.getFilters()) {
            filter.setUseRegex(useRegex);
            filter.populateFilter(tokens, patterns);
        }
    }

    /**
     * Takes the text and the values the form sent, hands them to the filters and puts the filters' state into the context.
     *
     * @param actionContext The context of the request.
     */
    public void applyFilter(@NotNull ActionContext actionContext) {
        if (model.isTextFieldFilter()) {
            matchValues = StringUtils.trimToNull(actionContext.getParameter(TEXT_FIELD));
            if (model.isAllowRegex()) {
                useRegex = actionContext.getParameter(REGEX_FIELD) != null;
            }
        }
        for (FilterValueEditor editor : model.getEditors()) {
            editor.populateFilter(actionContext);
        }
        initFilters(actionContext);
        model.adjustContext(actionContext);
    }

    /**
     * Clears the text and the values of all filters, and puts the filters' state into the context.
     *
     * @param actionContext The context of the request.
     */
    public void clearFilters(@NotNull ActionContext actionContext) {
        matchValues = null;
        for (Filter filter : model.getFilters()) {
            filter.clearFilter();
        }
        model.adjustContext(actionContext);
    }
}
