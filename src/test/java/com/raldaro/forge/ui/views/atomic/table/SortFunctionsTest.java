/*
 * Tests SortFunctions.sortData with two sort keys, each a structure with a value closure and a
 * sort order, against a null and a descending requested order, and checks that the input list
 * keeps its order.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.ForgeTestTypes;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.SimpleWritable;
import com.raldaro.forge.ui.core.data.StandardType;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

import static org.junit.Assert.*;

public class SortFunctionsTest {
    @Test
    public void sortsByKeysInTurnAndInvertsEachKeyAgainstTheRequestedOrder() {
        ForgeTestTypes.install();
        // Each row is an array: column 0 a text or null, column 1 a number.
        Object[] b1 = {"b", 1}, a2 = {"A", 2}, a5 = {"a", 5}, none = {null, 3};
        DataList<Object> rows = new ArrayDataList<Object>(StandardType.OBJECT_LIST);
        rows.addAll(Arrays.asList(b1, a2, a5, none));
        DataList<Writable> keys = new ArrayDataList<Writable>(StandardType.OBJECT_LIST);
        Type keyType = ForgeTestTypes.type(ForgeTestTypes.namespace(StandardType.ROOT, "sorttest"), "SortKey", "valueClosure", "sortOrder");
        // Column 0 is the first key, ascending; column 1 breaks ties, descending.
        keys.add(key(keyType, 0, SortOrder.ASCENDING));
        keys.add(key(keyType, 1, SortOrder.DESCENDING));

        // With no requested order each key keeps its own direction, and the null row sorts first.
        assertEquals(Arrays.asList(none, a5, a2, b1), SortFunctions.sortData(null, rows, keys, null, Locale.ENGLISH));
        // DESCENDING inverts each key, so the result is the earlier one reversed.
        assertEquals(Arrays.asList(b1, a2, a5, none), SortFunctions.sortData(null, rows, keys, SortOrder.DESCENDING, Locale.ENGLISH));
        // rows keeps its order, so sortData returns a new list instead of sorting rows.
        assertEquals(Arrays.asList(b1, a2, a5, none), rows);
    }

    /**
     * Builds a sort key whose value closure picks the given column out of a row array.
     */
    private static Writable key(Type type, final int column, KeyedObject order) {
        Writable key = new SimpleWritable(type);
        key.set("valueClosure", new Function() {
            public Object invoke(Object... arguments) {
                return ((Object[]) arguments[0])[column];
            }
        });
        key.set("sortOrder", order);
        return key;
    }
}
