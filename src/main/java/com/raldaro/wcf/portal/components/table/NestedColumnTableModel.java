package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Column model whose columns form a tree: top-level elements may have child elements, and each
 * element has an id that maps back to it.
 */
public interface NestedColumnTableModel {

    /**
     * Returns a list of top level column-elements.
     *
     * @return list of column-elements
     */
    @NotNull
    List<?> getTopColumnElements();

    /**
     * Returns a list of all child column-elements on the given parent-column-element
     *
     * @param columnElement parent-column-element
     * @return list of child column-elements
     */
    @NotNull
    List<?> getChildColumnElements(@NotNull final Object columnElement);

    /**
     * Returns a column element for the given id
     *
     * @param id id that uniquely identifies a column-element
     * @return column-element for given id
     */
    @NotNull
    Object getColumnElement(@NotNull final String id);

    /**
     * Returns a unique id that identifies the given column element
     *
     * @param columnElement column-element
     * @return <b>unique</b> id that identifies column-element
     */
    @NotNull
    String getColumnElementId(@NotNull final Object columnElement);

    /**
     * Header and tooltip take the column element itself, not an index; either may return null.
     */
    @Nullable
    Object getHeaderTooltip(@NotNull final ComponentContext componentContext, @NotNull Object columnElement);

    @Nullable
    Object getHeader(@NotNull final ComponentContext componentContext, @NotNull Object columnElement);
}
