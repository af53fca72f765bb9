/*
 * Maps TriState enum values to the matching TriState data objects. The three objects are looked up
 * once from the metadata namespace when the class initialises.
 */
package com.raldaro.wcf.core.util;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;

public class TriStateUtils {
    public static final DataObject TS_TRUE;
    public static final DataObject TS_FALSE;
    public static final DataObject TS_INDETERMINATE;

    static {
        Type triStateType = Metadata2NamespaceLoader.getType("TriState");
        TS_TRUE = triStateType.getInstance("true");
        TS_FALSE = triStateType.getInstance("false");
        TS_INDETERMINATE = triStateType.getInstance("indeterminate");
    }

    private TriStateUtils() {
    }

    @NotNull
    public static DataObject getTriStateDataObject(@NotNull TriState triState) {
        // Any value other than TRUE or FALSE, null included, yields TS_INDETERMINATE.
        return triState == TriState.TRUE ? TS_TRUE : (triState == TriState.FALSE ? TS_FALSE : TS_INDETERMINATE);
    }
}
