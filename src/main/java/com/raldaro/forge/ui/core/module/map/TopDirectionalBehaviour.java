/*
 * Orders map elements by their top edge (bounds index 1), splits a node midway between two of its
 * extents, and prunes a node's greaterThan branch during region searches.
 */
package com.raldaro.forge.ui.core.module.map;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Directional behaviour comparing map elements by their minimum Y coordinate (y0) in a map
 * element tree.
 */
public class TopDirectionalBehaviour implements DirectionalBehaviour {

    @Override
    public int collectMatches(@NotNull MapElementTreeNode node, int level, double[] intersectRegion, @NotNull List<MapElement> results) {
        // The level index cycles through 0 to 3 and is handed to the child nodes.
        final int level1 = (level + 1) % 4;
        int count = 0;
        if (node.lessThan != null) {
            count = node.lessThan.collectMatches(intersectRegion, level1, results);
        }
        // The greaterThan side is searched only when the query's maximum Y (index 3) reaches the
        // pivot; lessThan is always searched.
        if (intersectRegion[3] >= node.pivot) {
            if (node.greaterThan != null) {
                count += node.greaterThan.collectMatches(intersectRegion, level1, results);
            }
        }
        return count;
    }

    @Override
    public double computeOptimalSplit(@NotNull MapElementTreeNode node, int level) {
        return (node.nodeExtents[level] + node.nodeExtents[level + 4]) / 2D;
    }

    @Override
    public int compare(MapElement o1, MapElement o2) {
        // Same scaled truncation as the other behaviours: y0 differences under 1/20000 compare as
        // equal.
        return (int) ((o1.getBounds()[1] - o2.getBounds()[1]) * 20000D);
    }
}
