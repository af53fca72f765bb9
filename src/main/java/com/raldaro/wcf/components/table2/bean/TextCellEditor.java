/*
 * Text cell editor. render writes a script call that initialises the client editor by guid.
 * renderOptions lists an empty validator array together with the password, rows and cols settings
 * fixed at construction. getValue returns the posted "value" parameter unchanged, and the cell
 * render shows the value HTML-escaped, or masked when it is a password.
 */
package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableUtils;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An editor for text cells: a field, or an area of the given rows and columns; a password is
 * shown masked.
 */
public class TextCellEditor implements TableCellEditor {
    private final String guid;
    private final boolean password;
    private final int rows;
    private final int cols;

    public TextCellEditor(@NotNull String guid, boolean password, int rows, int cols) {
        this.guid = guid;
        this.password = password;
        this.rows = rows;
        this.cols = cols;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        renderContext.getOut().append("TableTextCellEditor.initialize('").append(guid).append("');\n");
    }

    @Override
    public void renderOptions(@NotNull Writer out, @NotNull ComponentContext componentContext) throws IOException {
        // With password false, rows 3 and cols 40, the output is "validators: [], password: false,
        // rows: 3, cols: 40".
        out.append("validators: ");
        renderValidators(out);
        out.append(", password: ").append(String.valueOf(password))
           .append(", rows: ").append(String.valueOf(rows))
           .append(", cols: ").append(String.valueOf(cols));
    }

    @Override
    public void renderValidators(@NotNull Writer out) throws IOException {
        out.append("[]");
    }

    @Override
    @Nullable
    public String getValue(@NotNull ComponentContext componentContext) {
        // The text is neither trimmed nor turned into null when blank, unlike the numeric editors,
        // so whitespace is returned as posted.
        return componentContext.getParameter("value");
    }

    @Override
    @Nullable
    public String getHorizontalAlignment() {
        // Always null, since no alignment is configured for text.
        return null;
    }

    @Override
    public void render(@NotNull Table table, @Nullable Object value, @NotNull Appendable out, @NotNull RenderContext renderContext,
                       int row, int column, @NotNull RenderConfig renderConfig) throws IOException {
        // A DataPoint is resolved first; if that fails, the error renderer replaces the cell and
        // nothing else is written.
        if (value instanceof DataPoint) {
            try {
                value = ((DataPoint) value).getRealValue(renderContext);
            } catch (RuntimeValueException e) {
                TableUtils.outputErrorRenderer(out, table, renderContext, e, column, null);
                return;
            }
        }
        if (value == null) {
            out.append("&nbsp;");
        } else if (password) {
            // The mask is always eight asterisks, so it does not show the value's length.
            out.append("********");
        } else {
            out.append(StringEscapeUtils.escapeHtml(value.toString()));
        }
    }
}
