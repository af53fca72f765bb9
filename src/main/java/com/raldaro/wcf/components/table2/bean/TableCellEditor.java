package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.components.table.TableCellRenderer;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Edits a table cell in place: renders the cell, sets up the client editor with its options and
 * validators, and reads the edited value back from the request ("value").
 */
public interface TableCellEditor extends TableCellRenderer {
    /** Writes the script that sets up the client editor. */
    void render(@NotNull RenderContext renderContext) throws IOException;

    /** Writes the editor's options (validators, alignment) as script object members. */
    void renderOptions(@NotNull Writer out, @NotNull ComponentContext componentContext) throws IOException;

    /** Writes the client validators of the value as a script array. */
    void renderValidators(@NotNull Writer out) throws IOException;

    /** The edited value posted by the client. */
    @Nullable
    Object getValue(@NotNull ComponentContext componentContext) throws ParseException;

    /** The alignment of the edited value, or null for the editor's own. */
    @Nullable
    String getHorizontalAlignment();
}
