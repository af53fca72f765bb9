package com.raldaro.wcf.portal.components.filter;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * What a filter form shows and changes: the filters of a filter view, each with its value editor, and the style of the form.
 */
public interface FilterModel {

    /** @return The editors of the filters' values. */
    @NotNull
    Collection<FilterValueEditor> getEditors();

    /**
     * @param id The identifier of the filter.
     * @return The editor of the filter's value.
     */
    @NotNull
    FilterValueEditor getEditor(@NotNull String id);

    /** @return The filters. */
    @NotNull
    Collection<? extends Filter> getFilters();

    /**
     * @param id The identifier of the filter.
     * @return The filter.
     */
    @NotNull
    Filter getFilter(@NotNull String id);

    /** @return <code>true</code> when the form offers a button that opens the filters' editors. */
    boolean isShowAdvancedButton();

    /** @return <code>true</code> when the form shows a text field that filters by words. */
    boolean isTextFieldFilter();

    /** @return <code>true</code> when the words may be regular expressions. */
    boolean isAllowRegex();

    /** @return The name of the script class of the form. */
    @NotNull
    String getJSClassName();

    /**
     * Writes the options of the form's script object, each as <code>, name: value</code>.
     *
     * @param out The script written to.
     *
     * @throws IOException An error occurred writing.
     */
    void renderJSOptions(Writer out) throws IOException;

    /**
     * Puts the state of the filters into the context, once they changed.
     *
     * @param componentContext The context of the request.
     */
    void adjustContext(@NotNull ComponentContext componentContext);

    /**
     * @param componentContext The context of the request.
     * @param id The identifier of the filter.
     * @return The label shown with the filter.
     */
    @NotNull
    DataPoint getFilterLabel(@NotNull ComponentContext componentContext, @NotNull String id);
}
