/*
 * Commons Collections bidirectional map whose forward side is a TreeMap, keeping keys sorted, and
 * whose reverse side is a HashMap; lastKey returns the greatest key.
 */
package com.raldaro.forge.ui.views.atomic.table.treetable;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.AbstractDualBidiMap;

public class SortedKeysBidiMap extends AbstractDualBidiMap {

    @SuppressWarnings("unchecked")
    public SortedKeysBidiMap() {
        super(new TreeMap(), new HashMap());
    }

    protected SortedKeysBidiMap(Map<?, ?> normalMap, Map<?, ?> reverseMap, BidiMap inverseBidiMap) {
        super((Map) normalMap, (Map) reverseMap, inverseBidiMap);
    }

    /**
     * Inverse views are built as the same type.
     */
    protected BidiMap createBidiMap(Map normalMap, Map reverseMap, BidiMap inverseMap) {
        return new SortedKeysBidiMap(normalMap, reverseMap, inverseMap);
    }

    /**
     * Throws NoSuchElementException on an empty map, as TreeMap.lastKey does.
     */
    public Object lastKey() {
        return ((TreeMap) maps[0]).lastKey();
    }

}
