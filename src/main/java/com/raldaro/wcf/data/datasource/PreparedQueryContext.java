/*
 * Carries per-request settings for prepared queries: two locales, theme name and size, the current
 * time, a resource bundle, user and module names, an error list and the query. All fields are
 * final and set once in the constructor. The getters return the stored objects themselves, not
 * copies.
 */
package com.raldaro.wcf.data.datasource;

import com.raldaro.wcf.data.query.Query;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

public class PreparedQueryContext
{
    /**
     * Kept apart from locale. Callers choose between getUserLocale and getLocale and must not
     * assume the two are equal.
     */
    private final Locale userLocale;
    private final Locale locale;
    private final String themeName;
    private final String themeSize;
    /**
     * Calendar is mutable, and this same instance comes back from getNow, so changing it changes
     * the time every holder of this context sees.
     */
    private final Calendar now;
    private final ResourceBundle resourceBundle;
    private final String user;
    private final String userModuleName;
    /**
     * Stored by reference without copying, so messages added through getErrors land in the list
     * the caller passed to the constructor.
     */
    private final List<String> errors;
    private final Query query;

    public PreparedQueryContext(@NotNull Locale userLocale, @NotNull Locale locale, @NotNull String themeName,
                                @NotNull String themeSize, @NotNull Calendar now, @NotNull ResourceBundle resourceBundle,
                                @NotNull String user, @NotNull String userModuleName, @NotNull List<String> errors,
                                @NotNull Query query)
    {
        this.userLocale = userLocale;
        this.locale = locale;
        this.themeName = themeName;
        this.themeSize = themeSize;
        this.now = now;
        this.resourceBundle = resourceBundle;
        this.user = user;
        this.userModuleName = userModuleName;
        this.errors = errors;
        this.query = query;
    }

    @NotNull
    public Query getQuery()
    {
        return query;
    }

    @NotNull
    public Locale getLocale()
    {
        return locale;
    }

    @NotNull
    public Locale getUserLocale()
    {
        return userLocale;
    }

    @NotNull
    public String getThemeName()
    {
        return themeName;
    }

    @NotNull
    public String getThemeSize()
    {
        return themeSize;
    }

    @NotNull
    public Calendar getNow()
    {
        return now;
    }

    @NotNull
    public ResourceBundle getResourceBundle()
    {
        return resourceBundle;
    }

    @NotNull
    public String getUser()
    {
        return user;
    }

    @NotNull
    public String getUserModuleName()
    {
        return userModuleName;
    }

    @NotNull
    public List<String> getErrors()
    {
        // Returns the shared list itself, so adding to it reports an error back to whoever created
        // this context.
        return errors;
    }
}
