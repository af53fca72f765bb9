package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A <code>TableCellRenderer</code> renders a specific value of a table cell.
 */
public interface TableCellRenderer {
	/**
	 * Renders the specified value for the cell at the given <code>row</code> and
	 * <code>column</code> in the table.
	 * 
	 * @param table
	 *            The <code>Table</code> that is rendering the cell.
	 * @param value
	 *            The value to render, may be <code>null</code>.
	 * @param out
	 *            The output to which to append HTML.
	 * @param row
	 *            The row.
	 * @param column
	 *            The column.
	 * @throws IOException
	 *            If appending to the output fails.
	 */
	void render(@NotNull Table table, @Nullable Object value, @NotNull Appendable out, @NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig renderConfig) throws IOException;
}
