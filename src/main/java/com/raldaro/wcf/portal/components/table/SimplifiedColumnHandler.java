/*
 * Builds a flat, single-level column model from an array of header names, where each column is
 * addressed by its array position. The constructor fills an insertion-ordered map once, and every
 * other method reads from that map or casts an element object back to its private element type.
 * Element objects are handed out as plain Objects, and the id, header and tooltip accessors expect
 * those same objects back.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This implements a central handler for handling columns that all are top level columns with no children and with no dynamic headers
 */
public class SimplifiedColumnHandler
{
    /**
     * Immutable holder pairing a column id with its header text and tooltip.
     */
    private static class ColumnElement
    {
        private final String id;
        private final String text;
        private final String tooltip;

        private ColumnElement(final String id,
                              final String text,
                              final String tooltip)
        {
            this.id = id;
            this.text = text;
            this.tooltip = tooltip;
        }

        private String getId()
        {
            return id;
        }

        private String getHeaderText()
        {
            return text;
        }

        private String getHeaderTooltip()
        {
            return tooltip;
        }
    }

    /**
     * Keyed by id; LinkedHashMap keeps the map in constructor order, so top columns come back in
     * the order the names were given.
     */
    private final Map<String, ColumnElement> allColumnElements = new LinkedHashMap<String, ColumnElement>();

    /**
     * Ids are array positions as strings, so {"Name","Name"} yields ids "0" and "1" and duplicate
     * names do not overwrite each other. The name serves as both header text and tooltip.
     */
    public SimplifiedColumnHandler(@NotNull final String[] columnNames)
    {
        for (int i = 0; i < columnNames.length; i++)
        {
            String columnName = columnNames[i];
            ColumnElement column = new ColumnElement(String.valueOf(i), columnName, columnName);
            allColumnElements.put(column.getId(), column);
        }
    }

    @NotNull
    public List<?> getTopColumnElements()
    {
        // Returns a fresh list on each call, so callers changing it do not alter the map.
        return new ArrayList<ColumnElement>(allColumnElements.values());
    }

    @NotNull
    public List<?> getChildColumnElements(@NotNull final Object columnElement)
    {
        // No column has children, whatever element is passed.
        return Collections.emptyList();
    }

    @NotNull
    public Object getColumnElement(@NotNull final String id)
    {
        // Lookup uses the constructor's position string, e.g. "1" for the second name.
        return allColumnElements.get(id);
    }

    @NotNull
    public String getColumnElementId(@NotNull final Object columnElement)
    {
        // The argument must be an element returned by this handler; any other type throws
        // ClassCastException.
        return ((ColumnElement)columnElement).getId();
    }

    @Nullable
    public String getHeaderTooltip(@NotNull final ComponentContext componentContext,
                                   @NotNull final Object columnElement)
    {
        return ((ColumnElement)columnElement).getHeaderTooltip();
    }

    @Nullable
    public String getHeader(@NotNull final ComponentContext componentContext,
                            @NotNull final Object columnElement)
    {
        return ((ColumnElement)columnElement).getHeaderText();
    }
}
