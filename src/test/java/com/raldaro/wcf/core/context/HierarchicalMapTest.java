/*
 * Checks HierarchicalMap over a SimpleContext parent: lookups fall back to the parent, puts stay
 * in the child, and keySet lists only the child's own keys.
 */
package com.raldaro.wcf.core.context;

import org.junit.Test;

import static org.junit.Assert.*;

public class HierarchicalMapTest {

    @Test
    public void looksUpTheParentForKeysItDoesNotHold() {
        SimpleContext parent = new SimpleContext();
        parent.put("host", "a");
        parent.put("port", 1);
        HierarchicalMap map = new HierarchicalMap(parent);
        // The key is stored as Host but found as host, so keys are expected to match regardless of
        // case.
        map.put("Host", "b");

        assertEquals("b", map.get("host"));
        assertEquals(1, map.get("port"));
        assertTrue(map.containsKey("port"));
        assertFalse(map.keySet().contains("port"));
        assertEquals("a", parent.get("host"));
    }
}
