/*
 * Holds the two sort order constants, looked up by name from the registered SortOrder type when
 * the class loads; SortComparator compares them by identity.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.KeyedObject;

public class SortOrder {

    private static final Type TYPE = (Type) NameRegistry.getObject("forge.ui.core.SortOrder");

    public static final KeyedObject ASCENDING = (KeyedObject) TYPE.get("ASCENDING");
    public static final KeyedObject DESCENDING = (KeyedObject) TYPE.get("DESCENDING");

    private SortOrder() {
    }
}
