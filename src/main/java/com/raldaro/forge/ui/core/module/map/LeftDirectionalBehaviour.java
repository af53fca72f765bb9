/*
 * Strategy for tree levels that split on an element's lower x bound (bounds index 0). It prunes
 * region searches, picks split values and orders elements for sorting.
 */
package com.raldaro.forge.ui.core.module.map;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LeftDirectionalBehaviour implements DirectionalBehaviour {
    @Override
    public int collectMatches(@NotNull MapElementTreeNode node, int index, double[] search, @NotNull List<MapElement> result) {
        int next_index = (index + 1) % 4;
        int matches = 0;
        if (node.lessThan != null) {
            matches += node.lessThan.collectMatches(search, next_index, result);
        }
        // Elements at or past the pivot start at or beyond it in x, so only a search box reaching
        // that far right (search[2]) can touch them.
        if (search[2] >= node.pivot) {
            if (node.greaterThan != null) {
                matches += node.greaterThan.collectMatches(search, next_index, result);
            }
        }
        return matches;
    }

    @Override
    public double computeOptimalSplit(@NotNull MapElementTreeNode node, int index) {
        return (node.nodeExtents[index] + node.nodeExtents[index + 4]) / 2.0;
    }

    @Override
    public int compare(MapElement node1, MapElement node2) {
        return (int) ((node1.getBounds()[0] - node2.getBounds()[0]) * 20000.0);
    }
}
