/*
 * Tracks which table rows are selected, using a Swing DefaultListSelectionModel together with a
 * select-all flag that overrides it. selectAll empties the list model and raises the flag, so
 * every row reads as selected until setSelectionIndex, removeSelectionIndex or clearSelection
 * lowers it. The membership queries isSelectedIndex, getSelectionIndexes and isSelectionExist
 * check the flag before the list model. The model starts in single selection mode.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table selection model, it use simple DefaultListSelectionModel to store selection.
 *
 */
public class DefaultTableSelectionModel implements TableSelectionModel {

    private final DefaultListSelectionModel selectionModel;
    /**
     * When true, every index counts as selected while the list model itself stays empty.
     */
    private boolean selectAllSelection;

    public DefaultTableSelectionModel() {
        selectionModel = new DefaultListSelectionModel();
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public void setSelectionMode( @NotNull SelectionMode selectionMode ) {
        switch( selectionMode ) {
            case single:
                selectionModel.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
                break;
            case multi:
                selectionModel.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
                break;
            // Any other mode leaves the current Swing mode unchanged.
            default:
                break;
        }
    }

    /**
     * Maps the Swing mode back to a SelectionMode; any mode other than single or multiple-interval
     * reads as none.
     */
    public SelectionMode getSelectionMode() {
        int value = selectionModel.getSelectionMode();
        SelectionMode result;
        if( value== ListSelectionModel.SINGLE_SELECTION ) {
            result = SelectionMode.single;
        }
        else if( value == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION ) {
            result = SelectionMode.multi;
        }
        else {
            result = SelectionMode.none;
        }

        return result;
    }

    public void setSelectionIndex( int index, @NotNull ComponentContext componentContext ) {
        selectAllSelection = false;
        // Replaces the whole selection with this one row in either mode.
        selectionModel.setSelectionInterval( index, index );
    }

    public void addSelectionIndex( int index ) {
        // In SINGLE_SELECTION mode Swing treats this like a set, replacing the selection. It
        // leaves the select-all flag alone, so under select-all it changes nothing that the
        // membership queries report.
        selectionModel.addSelectionInterval( index, index );
    }

    public void removeSelectionIndex( int index, @NotNull ComponentContext componentContext ) {
        selectAllSelection = false;
        selectionModel.removeSelectionInterval( index, index );
    }

    @Nullable
    public Integer getSelectionIndex(ComponentContext context) {
        if (!selectionModel.isSelectionEmpty() ) {
            // Only the lead index, the one most recently set or added, is returned, so in multi
            // mode other selected rows are not reported; the select-all flag is not consulted, so
            // after selectAll this returns null.
            int selectionIndex = selectionModel.getLeadSelectionIndex();
            return ((selectionIndex == -1) ? null : selectionIndex);
        }
        else {
            return null;
        }
    }

    @NotNull
    public Set<Integer> getSelectionIndexes( int rowCount, @NotNull ComponentContext context ) {
        Set<Integer> s = new HashSet<Integer>();

        // rowCount bounds the result; for example, select-all with rowCount 3 gives {0, 1, 2}, and
        // rowCount 0 gives an empty set.
        if (selectAllSelection) {
            for( int i = 0; i < rowCount; ++i ) {
                s.add( i );
            }
        } else {
            for( int i = 0; i < rowCount; ++i ) {
                if( isSelectedIndex( i, context ) ) {
                    s.add( i );
                }
            }
        }

        return s;
    }

    public boolean isSelectedIndex( int index, @NotNull ComponentContext componentContext ) {
        if (selectAllSelection) {
            return true;
        }
        
        return selectionModel.isSelectedIndex(index);
    }

    public void clearSelection() {
        selectionModel.clearSelection();
        selectAllSelection = false;
    }

    public void resetSelection() {
        clearSelection();
    }

    public void selectAll() {
        // clearSelection lowers the flag, so it must run before the flag is raised.
        clearSelection();
        selectAllSelection = true;
    }

    public boolean isSelectionExist( @NotNull ComponentContext componentContext ) {
        // True after selectAll even when the table has no rows.
        return selectAllSelection || !selectionModel.isSelectionEmpty();
    }
}
