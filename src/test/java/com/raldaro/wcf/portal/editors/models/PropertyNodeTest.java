/*
 * Checks how PropertyNode.getIsManyIndices reads instance positions from node ids whose segments
 * are joined by "@|^".
 */
package com.raldaro.wcf.portal.editors.models;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The positions of many-valued configuration instances, read from a configuration tree node id.
 */
public class PropertyNodeTest {
    @Test
    public void instancePositionsComeFromTheNodeId() {
        // A many-valued segment is followed by its name with a position appended: columns then
        // columns2 gives 2, and renderers then renderers0 gives 0, in path order; an id with no
        // such segment, or null, gives an empty list.
        assertEquals(Arrays.asList(2, 0),
                PropertyNode.getIsManyIndices("root@|^columns@|^columns2@|^renderers@|^renderers0@|^style"));
        assertEquals(Collections.<Integer>emptyList(), PropertyNode.getIsManyIndices("root@|^title"));
        assertEquals(Collections.<Integer>emptyList(), PropertyNode.getIsManyIndices(null));
    }
}
