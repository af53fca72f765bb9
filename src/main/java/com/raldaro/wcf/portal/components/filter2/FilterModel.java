package com.raldaro.wcf.portal.components.filter2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.collections.Pair;

import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data model needed to render and handle the filter.
 */
public interface FilterModel {

    /**
     * How FilterForm uses the style: property renders only the advanced form, text renders the
     * field with no popup menu, and only textWithProperty lets the client switch to advanced mode.
     * getAdvancedFilterModel must then be non-null, and the advanced form also needs it whenever
     * it is built. With the property style, a missing searchField parameter sends an apply to the
     * advanced form. setSimpleCondition may throw PatternSyntaxException, which FilterForm shows
     * as an invalid-regex hint. A null getInputText falls back to the search-context hint.
     * addJSOptions values are emitted verbatim into JavaScript.
     */
    enum FilterStyle {
        /** the drop out can manipulate only the text filter */
        property,
        /** only the text filter is used */
        text,
        /** the client has both a text filter and properties */
        textWithProperty
    }

    // attributes of the model

    /** The width of the text input (a number of emm). */
    @NotNull
    String getSearchFieldWidth();

    /**
     * Returns a short context string which describes why the filter is used.
     *
     * @param renderContext can be used to fetch data about the current table or view
     * @return a short description why the filter is used or applied
     */
    @NotNull
    String getSearchContext(@NotNull ComponentContext renderContext);

    /**
     * Set the simple (text) condition of the filter. The text can be empty.
     * The model should allow an empty text without raising an error.
     *
     * @param text  the input
     * @param regex if <code>true</code> a regular expression is searched
     * @throws PatternSyntaxException in case the text is illegal regular expression
     * @see #getInputText()
     */
    void setSimpleCondition(@Nullable String text, boolean regex) throws PatternSyntaxException;

    /**
     * Returns the current text condition. If an advanced condition is set it should return
     * the hint "Advanced Filter is on" in the client's locale (scripting problem).
     * It should not change the current state, especially not from advanced condition to text if all subconditions
     * of the advanced condition have no value.
     * Invoked only if the actual condition is currently the text condition or no condition at all.
     *
     * @return the text condition if set, or empty
     * @see #setSimpleCondition(String, boolean)
     */
    String getInputText();

    /**
     * Defines if the current filter expression is a regular expression or not.
     *
     * @return <code>true</code> for regular expression
     * @see #setSimpleCondition(String, boolean)
     */
    boolean isRegexUsed();

    /** Results in the changes of the filter model on the persistent storage. */
    void saveFilterState();

    /**
     * Defines the used kind of filter by the client view.
     *
     * @return the styles of the filter
     */
    @NotNull
    FilterStyle getFilterStyle();

    // dynamic configuration

    /**
     * Returns if the last created undo filter command was advanced or not. Hint: An empty advanced condition is not
     * an advanced one.
     *
     * @return <code>true</code> if the current filter is already advanced
     */
    boolean isAdvancedMode();

    /**
     * Returns if the drop out should assume that the text is currently the same as in search. The client should use
     * this to defined the scope entry ("In search results").
     *
     * @return <code>true</code> if the text is the search text
     */
    boolean isSearchMode();

    /**
     * Defines if the client should display the option "regular expression". Only works for the property filter not
     * within the advanced dialog.
     *
     * @return <code>true</code> if the regular expression option should be in the drop out
     */
    boolean isRegexAllowed();

    /** Removes all filter expressions including simple text conditions. */
    void clearFilter();

    /**
     * Defines if a filter is set
     *
     * @return true if a filter is set
     */
    boolean isSet();

    // JavaScript support

    /**
     * Returns JavaScript class of the drop out script. This script class is instantiated by the client view, it must
     * have the parameters <code>(id of search field, path to containing forms)</code>.
     *
     * @return the name of the JavaScript class of the drop out JavaScript
     */
    @NotNull
    String getFilterJSClassName();


    /**
     * Format the options of the JavaScript object according to Prototype's <code>Class.create</code>. I.e.:
     * <tt> , <i>"\n\t" name=value&hellip;&hellip;"\n"</i> </tt>
     *
     * @param options the filter is added here
     */
    void addJSOptions(@NotNull List<Pair<String, String>> options);

    /**
     * Return the filter object which contains the advanced filter settings. It must not return a <code>null</code>
     * value if the style of {@link #getFilterStyle()} is
     * {@link FilterModel.FilterStyle#textWithProperty}.
     *
     * @return the advanced search object
     */
    @Nullable
    AdvancedFilterModel getAdvancedFilterModel();
}
