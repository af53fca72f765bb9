/*
 * Checks how a sort key resolves its column number against a list of columns: by matching id, to
 * -1 when no id matches, and to the index it is given when it has no id of its own.
 */
package com.raldaro.wcf.components.table.array;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class ColumnComparisonTest {

    private static ArrayTableDataBindingColumn column(String id) {
        ArrayTableDataBindingColumn column = new ArrayTableDataBindingColumn();
        column.id = id;
        return column;
    }

    @Test
    public void aSortKeyFindsItsColumnByIdOrMarksItUnsortable() {
        ColumnComparison byName = new ColumnComparison("b", true);
        ColumnComparison unknown = new ColumnComparison("x", false);
        ColumnComparison own = new ColumnComparison(null, false);

        // The null entry at position 1 does not stop the search, and "b" resolves to its list
        // position 2.
        byName.resolveColumnNumber(Arrays.asList(column("a"), null, column("b")), 0);
        unknown.resolveColumnNumber(Arrays.asList(column("a")), 0);
        // A key with a null id takes the index passed in, here 1, whatever the columns' ids.
        own.resolveColumnNumber(Arrays.asList(column("a"), column("b")), 1);

        assertEquals(2, byName.columnNum);
        assertEquals(-1, unknown.columnNum);
        assertEquals(1, own.columnNum);
    }
}
