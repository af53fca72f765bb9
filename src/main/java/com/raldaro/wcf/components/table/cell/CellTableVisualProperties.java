/*
 * Collects the look of a cell table from configuration and exposes it through getters for
 * rendering. setVisualProperties reads border, width, header and highlight formats, shared column
 * format, per-column settings, row colours, text colours and four renderers from the config tree.
 * Values are resolved through PropertyAccessor with the component context. Fields not covered by
 * the config keep their initial defaults. Paging, row limits, selectors and header rows are fixed
 * off by constant getters rather than read from config.
 */
package com.raldaro.wcf.components.table.cell;

import com.raldaro.wcf.components.table.HeaderVisualProperties;
import com.raldaro.wcf.components.table.TableColumnVisualProperties;
import com.raldaro.wcf.components.table.TableVisualProperties;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.ErrorRendererReference;
import com.raldaro.wcf.core.module.renderer.NullRendererReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.components.table.TableFont;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CellTableVisualProperties implements TableVisualProperties {

    /**
     * setVisualProperties fills header and highlight from config. footer is handed out as its
     * initially constructed object.
     */
    protected HeaderVisualProperties header = new HeaderVisualProperties();
    protected HeaderVisualProperties footer = new HeaderVisualProperties();
    protected HeaderVisualProperties highlight = new HeaderVisualProperties();

    private String width;

    protected Color textColor;
    protected Color selectableTextColor;
    protected String columnVerticalAlignment;
    protected String columnHorizontalAlignment;
    protected int columnWidth;
    protected int columnHeight;
    /**
     * showBorder is reassigned on every call with a non-null root. columnShowGrid keeps true
     * unless a columns-format block is present.
     */
    protected boolean showBorder = false;
    protected TableFont columnFont = new TableFont();
    protected boolean columnShowGrid = true;
    protected Color rowOddBackColor;
    protected Color rowEvenBackColor;
    protected boolean useAlternateColor;
    /**
     * nullRenderer and errorRenderer come from the "nullRenderer" and "errorRenderer" keys. The
     * cell pair below comes from separate "cellNullRenderer" and "cellErrorRenderer" keys, so
     * table-level and cell-level handling can differ.
     */
    private NullRenderer nullRenderer;
    private ErrorRenderer errorRenderer;

    private ErrorRenderer cellErrorRenderer;
    private NullRenderer cellNullRenderer;

    /**
     * Entries are appended in config order. A repeated setVisualProperties call adds another set
     * rather than replacing the earlier one.
     */
    private List<TableColumnVisualProperties> columns = new ArrayList<TableColumnVisualProperties>();

    @Override
    public String getWidth() {
        return width;
    }

    @Override
    public ErrorRenderer getCellErrorRenderer() {
        return cellErrorRenderer;
    }

    @Override
    public NullRenderer getCellNullRenderer() {
        return cellNullRenderer;
    }

    @Override
    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * Returns the live list, so callers see and affect its contents directly.
     */
    @Override
    public List<TableColumnVisualProperties> getColumns() {
        return columns;
    }

    @Override
    public HeaderVisualProperties getHeader() {
        return header;
    }

    @Override
    public HeaderVisualProperties getFooter() {
        return footer;
    }

    @Override
    public HeaderVisualProperties getHighlight() {
        return highlight;
    }

    @Override
    public Color getTextColor() {
        return textColor;
    }

    @Override
    public Color getSelectableTextColor() {
        return selectableTextColor;
    }

    @Override
    public String getColumnVerticalAlignment() {
        return columnVerticalAlignment;
    }

    @Override
    public String getColumnHorizontalAlignment() {
        return columnHorizontalAlignment;
    }

    @Override
    public int getColumnWidth() {
        return columnWidth;
    }

    @Override
    public int getColumnHeight() {
        return columnHeight;
    }

    @Override
    public boolean isShowBorder() {
        return showBorder;
    }

    /**
     * Always false, so this table never asks for row selectors regardless of config.
     */
    @Override
    public boolean isShowSelectors() {
        return false;
    }

    @Override
    public TableFont getColumnFont() {
        return columnFont;
    }

    @Override
    public boolean isColumnShowGrid() {
        return columnShowGrid;
    }

    @Override
    public Color getRowOddBackColor() {
        return rowOddBackColor;
    }

    @Override
    public Color getRowEvenBackColor() {
        return rowEvenBackColor;
    }

    @Override
    public boolean getUseAlternateColor() {
        return useAlternateColor;
    }

    @Override
    public void setUseAlternateColor(boolean useAlternateColor) {
        this.useAlternateColor = useAlternateColor;
    }

    @Override
    public void setVisualProperties(@Nullable ConfigDataObject root, @NotNull ComponentContext componentContext) throws RuntimeValueException {
        // A null root leaves every field at its current value, including defaults such as
        // showBorder false and columnShowGrid true.
        if (root == null) return;

        showBorder = PropertyAccessor.getBoolean(componentContext, root, "show-border");

        width = PropertyAccessor.getString(componentContext, root, "width");

        header.setHeaderFooter(componentContext, root, "header-format");
        highlight.setHeaderFooter(componentContext, root, "highlight-format");

        // The alignment, size, font and grid settings change only when a columns-format block
        // exists. Without it, columnWidth and columnHeight stay 0 and the alignments stay null.
        // Alignment additionally needs a nested align block.
        ConfigDataObject columnsFormat = root.getDataObject("columns-format");
        if (columnsFormat != null) {
            ConfigDataObject align = columnsFormat.getDataObject("align");
            if (align != null) {
                this.columnVerticalAlignment = align.getEnumValue("vertical");
                this.columnHorizontalAlignment = align.getEnumValue("horizontal");
            }

            this.columnWidth = PropertyAccessor.getInt(componentContext, columnsFormat, "width");
            this.columnHeight = PropertyAccessor.getInt(componentContext, columnsFormat, "height");

            this.columnFont.setProperties(columnsFormat.getDataObject("font"));

            this.columnShowGrid = PropertyAccessor.getBoolean(componentContext, columnsFormat, "show-grid");
        }

        if (root.isSet("columns")) {
            List<ConfigDataObject> list = root.getList("columns");
            for (ConfigDataObject columnDO : list) {
                // Each config entry gets its own CellTableColumnVisualProperties, configured from
                // that entry before it is added.
                TableColumnVisualProperties binding = new CellTableColumnVisualProperties();
                binding.setProperties(componentContext, columnDO);
                this.columns.add(binding);
            }
        }

        // Row colours and the alternate-colour flag change only when row-format is present.
        // Otherwise the previous values, or null and false, remain.
        ConfigDataObject rowFormat = root.getDataObject("row-format");
        if (rowFormat != null) {
            this.rowOddBackColor = PropertyAccessor.getColor(componentContext, rowFormat, "odd-back-color");
            this.rowEvenBackColor = PropertyAccessor.getColor(componentContext, rowFormat, "even-back-color");
            this.useAlternateColor = PropertyAccessor.getBoolean(componentContext, rowFormat, "use-alternate-color");
        }


        this.textColor = PropertyAccessor.getColor(componentContext, root, "data-color");
        this.selectableTextColor = PropertyAccessor.getColor(componentContext, root, "selectable-text-color");

        // A missing reference yields a null renderer. Otherwise the renderer is resolved through
        // the reference using the component context. The same pattern repeats for all four
        // renderers.
        ErrorRendererReference errorRef = (ErrorRendererReference) PropertyAccessor.get(componentContext, root, "errorRenderer");
        errorRenderer = errorRef == null ? null : errorRef.getRenderer(componentContext);

        NullRendererReference nullRef = (NullRendererReference) PropertyAccessor.get(componentContext, root, "nullRenderer");
        nullRenderer = nullRef == null ? null : nullRef.getRenderer(componentContext);

        ErrorRendererReference cellErrorRef = (ErrorRendererReference) PropertyAccessor.get(componentContext, root, "cellErrorRenderer");
        cellErrorRenderer = cellErrorRef == null ? null : cellErrorRef.getRenderer(componentContext);

        NullRendererReference cellNullRef = (NullRendererReference) PropertyAccessor.get(componentContext, root, "cellNullRenderer");
        cellNullRenderer = cellNullRef == null ? null : cellNullRef.getRenderer(componentContext);
    }
    
    /**
     * The paging and row-limit getters return fixed values, so this table is never limited or
     * paged, whatever the config holds.
     */
    @Override
    public boolean isShowRowsLimit() {
        return false;
    }

    @Override
    public int getInitialRowsLimit() {
        return 0;
    }

    @Override
    public int getRowsPerPage() {
        return 0;
    }

    @Override
    public int getMinPagingRows() {
        return 0;
    }

    @Override
    public String getPagingControlsPosition() {
        return null;
    }

    @Override
    public ErrorRenderer getErrorRenderer() {
        return this.errorRenderer;
    }

    /**
     * This setter and setNullRenderer allow replacing renderers after loading, but a later
     * setVisualProperties call with a non-null root overwrites them again.
     */
    public void setErrorRenderer(ErrorRenderer errorRenderer) {
        this.errorRenderer = errorRenderer;
    }

    @Override
    public NullRenderer getNullRenderer() {
        return this.nullRenderer;
    }

    public void setNullRenderer(NullRenderer nullRenderer) {
        this.nullRenderer = nullRenderer;
    }

    /**
     * Always false: this table reports no header rows.
     */
    @Override
    public boolean hasHeaderRows() {
        return false;
    }

}
