/*
 * Supplies a fixed set of table appearance defaults. The header and footer properties and the
 * column font are created in the constructor and never replaced, so their getters do not return
 * null. Width, alternate-row colouring and the column list can be changed through setters. Most
 * other getters return constants: null for colours, alignments, renderers and paging position; 0
 * for sizes and row limits; false for border, selectors and row-limit display; true for grid lines
 * and header rows. setVisualProperties reads no configuration.
 */
package com.raldaro.wcf.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.components.table.TableFont;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultTableVisualProperties implements TableVisualProperties {
    /**
     * Created in the constructor with no setter, so this reference lasts for the object's
     * lifetime.
     */
    private HeaderVisualProperties header;
    private HeaderVisualProperties footer;
    /**
     * Null until setWidth is called. The value is stored as given, with no parsing.
     */
    private String width;
    /**
     * Defaults to true in the constructor, so alternate-row colouring is on unless it is turned
     * off explicitly.
     */
    private boolean useAlternateColor;

    private TableFont columnFont;
    /**
     * Starts as an empty, mutable ArrayList. setColumns replaces the reference with the caller's
     * list, and it could be null.
     */
    private List<TableColumnVisualProperties> columns;

    public DefaultTableVisualProperties() {
        useAlternateColor = true;
        columns = new ArrayList<TableColumnVisualProperties>();
        header = new HeaderVisualProperties();
        footer = new HeaderVisualProperties();
        columnFont = new TableFont();
    }

    @Override
    public String getWidth() {
        return width;
    }

    @Override
    public void setWidth(String width) {
        this.width = width;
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
        // There is no highlight style here, unlike header and footer, which always return objects.
        return null;
    }

    @Override
    public Color getTextColor() {
        return null;
    }

    @Override
    public Color getSelectableTextColor() {
        return null;
    }

    @Override
    public String getColumnVerticalAlignment() {
        return null;
    }

    @Override
    public String getColumnHorizontalAlignment() {
        return null;
    }

    @Override
    public int getColumnWidth() {
        // 0 is returned in place of a column width. The same applies to height, row limits, rows
        // per page and minimum paging rows.
        return 0;
    }

    @Override
    public int getColumnHeight() {
        return 0;
    }

    @Override
    public boolean isShowBorder() {
        return false;
    }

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
        // Grid lines default to on, while borders and selectors default to off.
        return true;
    }

    @Override
    public Color getRowOddBackColor() {
        return null;
    }

    @Override
    public Color getRowEvenBackColor() {
        return null;
    }

    @Override
    public ErrorRenderer getCellErrorRenderer() {
        return null;
    }

    @Override
    public NullRenderer getCellNullRenderer() {
        return null;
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
    public List<TableColumnVisualProperties> getColumns() {
        // Returns the live list, so callers that change it change this object's columns.
        return columns;
    }

    public void setColumns(List<TableColumnVisualProperties> columns) {
        this.columns = columns;
    }

    @Override
    public void setVisualProperties(@Nullable ConfigDataObject root, @NotNull ComponentContext componentContext) throws RuntimeValueException {
        // Configuration is not applied. A non-null root triggers an AssertionError only when
        // assertions are enabled; otherwise the call does nothing.
        assert root == null;
    }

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
        return null;
    }

    @Override
    public NullRenderer getNullRenderer() {
        return null;
    }

    @Override
    public boolean hasHeaderRows() {
        // Reports header rows as present even though no header configuration is read.
        return true;
    }
}
