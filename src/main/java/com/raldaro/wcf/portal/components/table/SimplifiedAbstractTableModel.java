/*
 * Base table model with named columns that answers most TableModel queries with fixed defaults and
 * leaves row data to subclasses. Column elements, ids and header texts come from a
 * SimplifiedColumnHandler built from the column names, and headers are translated through the
 * optional I18n when present. Every cell is ready, selectable and not draggable, and has no styles
 * or progress; sorting values and tooltips both reuse the displayed value from getValueAt.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SimplifiedAbstractTableModel implements TableModel {
    
    /**
     * Optional; when null, header texts are returned untranslated.
     */
    protected final I18n i18n;
    /**
     * Built from the constructor's column names and used for every column-element lookup.
     */
    protected final SimplifiedColumnHandler columnHandler;
    
    protected SimplifiedAbstractTableModel(@NotNull final String columnNames[], @Nullable final I18n i18n) {
        this.columnHandler = new SimplifiedColumnHandler(columnNames);
        this.i18n = i18n;
    }
    
    /**
     * Has no effect here.
     */
    @Override
    public void reset() {
        // do nothing
    }
        
    @Override
    public boolean isCellDataReady(@NotNull final ComponentContext componentContext, final int row, final int column) {
        return true;
    }

    @Override
    public ProgressTracker getCellProgressTracker(final int row, final int column, @NotNull final ComponentContext componentContext) {
        return null;
    }

    @Override
    public String getCellProgressText(@NotNull final ComponentContext componentContext, final int row, final int col) {
        return null;
    }
    
    /**
     * Rows have no drop-down label unless a subclass overrides this.
     */
    @Override
    @NotNull
    public String getDropDownLabel(@NotNull final ComponentContext componentContext, final int row) {
        return "";
    }
    
    @Override
    @NotNull
    public List<?> getTopColumnElements() {
        return columnHandler.getTopColumnElements();
    }
    
    @Override
    @NotNull
    public List<?> getChildColumnElements(@NotNull final Object columnElement) {
        return columnHandler.getChildColumnElements(columnElement);
    }
    
    @Override
    public boolean isSelectable(@NotNull final ComponentContext componentContext, final int row) {
        return true;
    }
    
    @Override
    public boolean isDraggable(@NotNull final ComponentContext componentContext, final int row) {
        return false;
    }
    
    @Override
    @NotNull
    public Object getColumnElement(@NotNull final String id) {
        return columnHandler.getColumnElement(id);
    }
    
    @Override
    @NotNull
    public String getColumnElementId(@NotNull final Object columnElement) {
        return columnHandler.getColumnElementId(columnElement);
    }    
    
    /**
     * Sorting uses the displayed value, so a subclass only has to implement getValueAt for both.
     */
    @Override
    @Nullable
    public Object getValueForSortingAt(@NotNull final ComponentContext componentContext, final int row, final int column) {
        return getValueAt(componentContext, row, column);
    }
    
    @Override
    @Nullable
    public String getHeaderTooltip(@NotNull final ComponentContext componentContext, @NotNull final Object columnElement) {
        return null;
    }
    
    /**
     * The handler's text is treated as a message key only when it is not blank; e.g. a null or
     * whitespace-only header is returned as is instead of being looked up.
     */
    @Override
    @Nullable
    public String getHeader(@NotNull final ComponentContext componentContext, @NotNull final Object columnElement) {
        String text = columnHandler.getHeader(componentContext, columnElement);
        if (i18n != null && StringUtils.isNotBlank(text)) {
            assert text != null;
            text = i18n.getString(componentContext.getLocale(), text);
        }
        return text;
    }
    
    /**
     * The tooltip repeats the cell value.
     */
    @Override
    public Object getTooltip(@NotNull final ComponentContext componentContext, final int row, final int column) {
        return getValueAt(componentContext, row, column);
    }
    
    @Override
    @NotNull
    public Set<String> getStyles(@NotNull final ComponentContext componentContext, final int row, final int column) {
        return Collections.emptySet();
    }
    
    @Override
    @Nullable
    public String getEmptyMessage(@NotNull final ComponentContext componentContext) {
        return null;
    }
    
    @Override
    @Nullable
    public Object getSummaryRowValue(@NotNull final ComponentContext componentContext, final int column) {
        return null;
    }
    
    /**
     * Summary tooltips follow getSummaryRowValue, so overriding that one method sets both.
     */
    @Override
    @Nullable
    public Object getSummaryRowTooltip(@NotNull final ComponentContext componentContext, final int column) {
        return getSummaryRowValue(componentContext, column);
    }

}
