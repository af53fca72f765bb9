/*
 * Orders map elements by their right edge (bounds index 2), splits a node midway between two of
 * its extents, and prunes a node's lessThan branch during region searches.
 */
package com.raldaro.forge.ui.core.module.map;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Directional behaviour comparing map elements by their right edge (x1) in a map element tree.
 */
public class RightDirectionalBehaviour implements DirectionalBehaviour {

    @Override
    public int collectMatches(@NotNull MapElementTreeNode node, int level, double[] intersectRegion, @NotNull List<MapElement> results) {
        final int level1 = (level + 1) % 4;
        int count = 0;
        // The lessThan side is visited only when the query's minimum X (index 0) lies below the
        // pivot; greaterThan is always searched.
        if (intersectRegion[0] < node.pivot && node.lessThan != null) {
            count = node.lessThan.collectMatches(intersectRegion, level1, results);
        }
        if (node.greaterThan != null) {
            count += node.greaterThan.collectMatches(intersectRegion, level1, results);
        }
        return count;
    }

    @Override
    public double computeOptimalSplit(@NotNull MapElementTreeNode node, int level) {
        return (node.nodeExtents[level] + node.nodeExtents[level + 4]) / 2D;
    }

    @Override
    public int compare(MapElement o1, MapElement o2) {
        // Scaling by 20000 before the int cast keeps fractions: 10.5 versus 10.4 gives 2000, while
        // gaps under 1/20000 truncate to 0 and compare equal.
        return (int) ((o1.getBounds()[2] - o2.getBounds()[2]) * 20000D);
    }
}
