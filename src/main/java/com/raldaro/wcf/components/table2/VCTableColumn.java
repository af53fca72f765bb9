package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.portal.components.table.ConfigColumnContainer;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * View component table column extended by selectable and dwellable properties
 *
 */
public class VCTableColumn extends TableColumn {

    /**
     * if this column is selectable
     */
    private boolean isSelectable = true;

    /**
     * if there exists dwellable value on this column
     */
    private boolean isDwellable = true;

    /**
     * Only narrows pdf output; it never shows a column that the superclass hides.
     */
    private boolean pdfVisible = true;

    private BaseRowTable viewComponent;

    public VCTableColumn(@NotNull String id, int dataIndex, @Nullable ConfigColumnContainer parentColumn, @NotNull BaseRowTable viewComponent, @NotNull TableState tableState) {
        super(id, dataIndex, parentColumn, tableState);
        this.viewComponent = viewComponent;
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
    }

    public boolean isDwellable() {
        return isDwellable;
    }

    public void setDwellable(boolean dwellable) {
        isDwellable = dwellable;
    }

    @Nullable
    public String getOriginalWidth(@NotNull ComponentContext componentContext) {
        return super.getWidth(componentContext);
    }

    public void setPdfVisible(boolean pdfVisible) {
        this.pdfVisible = pdfVisible;
    }

    @Override
    public boolean isVisible(@NotNull OutputType mode, @NotNull ComponentContext componentContext) {
        boolean tmpVisible = super.isVisible(mode, componentContext);
        if(tmpVisible && mode == OutputType.pdf) {
            //pdf visibility check
            tmpVisible = pdfVisible;
        }
        return tmpVisible;
    }

    /**
     * Overridden from component layout model. Get the width of the column. <br>
     * If this column is sorting column, the width should add width of bar area. <br>
     *
     * @return String - The width string of the column
     */
    @Nullable
    public String getWidth(@NotNull ComponentContext componentContext) {
        String columnWidth = getOriginalWidth(componentContext);
        // Only the sorted column is widened, and only when both the bar width and the column width
        // are known.
        if (viewComponent.getTableState().getSortColumn() == getIndex()) {
            Integer barWidth = viewComponent.getBarAreaWidth(componentContext);
            if (barWidth != null && columnWidth != null) {
                // The width must be an integer followed by a two-character unit, or
                // Integer.valueOf throws. For example, "120px" with a bar of 30 gives "150px".
                String width = columnWidth.substring(0, columnWidth.length() - 2);
                columnWidth = Integer.valueOf(width).intValue() + barWidth + "px";
            }
        }
        return columnWidth;
    }
}
