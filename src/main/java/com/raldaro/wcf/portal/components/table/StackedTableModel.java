package com.raldaro.wcf.portal.components.table;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Table model whose columns split into top stack columns and additional stack columns; both lists
 * are non-null.
 */
public interface StackedTableModel extends TableModel
{
    @NotNull
    public List<?> getTopStackColumns();

    @NotNull
    public List<?> getAdditionalStackColumns();

    public int getStackSwitchWidth();

    @NotNull
    public StackModePolicy getStackModePolicy();

    /**
     * This method is used to ask if a leading space shall be reserved for the additional columns or if they are rendered to a
     * full row.
     *
     * @return Returns true if additional rows shall reserve a leading space. This space can be filled with a table action button
     */
    public boolean reserveLeadingSpaceInAdditionalRows();
}
