package com.raldaro.wcf.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.components.table.TableFont;

import java.awt.Color;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Display settings for a table component. Per-column settings come from getColumns, and
 * setVisualProperties resolves bound values against the component context.
 */
public interface TableVisualProperties
{
    /**
     * Must implement getter for width as a visual property of table element
     *
     * @return the element width.
     */
    public String getWidth();

    /**
     * Must implement setter for width as a visual property of table element
     *
     * @param width the element width.
     */
    public void setWidth(String width);

    /**
     * Get the column visual property descriptors, which may include DPBV-bound renderers.
     *
     * @return the (possibly empty) list of table columns
     */
    public List<? extends TableColumnVisualProperties> getColumns();

    /**
     * Must implement vp setter - this is where bound DPBVs should be
     * resolved and static VP values initialized.
     *
     * @param vpdo   - visual properties data object retrieved via VisualPropertiesDataObjectRetriever
     * @param cContext - component context/page context to resolve DPBV
     * @throws RuntimeValueException
     */
    public void setVisualProperties(@Nullable ConfigDataObject vpdo,
                                    @NotNull ComponentContext cContext)
            throws RuntimeValueException;

    /* Page Table */
    public boolean isShowRowsLimit();

    /**
     * Paging and row-limit settings are read as plain values. No ranges are checked anywhere in
     * this interface.
     */
    public int getInitialRowsLimit();

    public HeaderVisualProperties getHeader();

    public HeaderVisualProperties getFooter();

    public HeaderVisualProperties getHighlight();

    /* Column VisualProperties */
    public Color getTextColor();

    public Color getSelectableTextColor();

    public String getColumnVerticalAlignment();

    public String getColumnHorizontalAlignment();

    public int getColumnWidth();

    public int getColumnHeight();

    public boolean isShowBorder();

    public boolean isShowSelectors();

    public TableFont getColumnFont();

    public boolean isColumnShowGrid();

    /**
     * Odd and even row colors are paired with getUseAlternateColor, which has a setter so the flag
     * can change after setVisualProperties.
     */
    public Color getRowOddBackColor();

    public Color getRowEvenBackColor();

    /**
     * Cell renderers are separate from the table-level error and null renderers declared below.
     */
    public ErrorRenderer getCellErrorRenderer();

    public NullRenderer getCellNullRenderer();

    public boolean getUseAlternateColor();

    public void setUseAlternateColor(boolean useAlternateColor);

    public int getRowsPerPage();

    public int getMinPagingRows();

    public String getPagingControlsPosition();

    public ErrorRenderer getErrorRenderer();

    public NullRenderer getNullRenderer();

    public boolean hasHeaderRows();
}
