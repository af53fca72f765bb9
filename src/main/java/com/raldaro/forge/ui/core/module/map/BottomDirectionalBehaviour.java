/*
 * Strategy for tree levels that split on an element's upper y bound (bounds index 3). It prunes
 * region searches, picks split values and orders elements for sorting.
 */
package com.raldaro.forge.ui.core.module.map;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BottomDirectionalBehaviour implements DirectionalBehaviour {
    @Override
    public int collectMatches(@NotNull MapElementTreeNode node, int index, double[] search, @NotNull List<MapElement> result) {
        int next_index = (index + 1) % 4;
        int matches = 0;
        // Elements under the pivot end below it in y, so they can only touch a search box whose
        // lower y (search[1]) is under the pivot.
        if (search[1] < node.pivot) {
            if (node.lessThan != null) {
                matches += node.lessThan.collectMatches(search, next_index, result);
            }
        }
        if (node.greaterThan != null) {
            matches += node.greaterThan.collectMatches(search, next_index, result);
        }
        return matches;
    }

    @Override
    public double computeOptimalSplit(@NotNull MapElementTreeNode node, int index) {
        return (node.nodeExtents[index] + node.nodeExtents[index + 4]) / 2.0;
    }

    @Override
    public int compare(MapElement node1, MapElement node2) {
        return (int) ((node1.getBounds()[3] - node2.getBounds()[3]) * 20000.0);
    }
}
