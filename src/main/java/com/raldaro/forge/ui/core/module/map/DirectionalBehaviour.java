/*
 * Per-axis strategy for one tree level: it decides which children a region search visits, picks a
 * split value and orders elements by one bound.
 */
package com.raldaro.forge.ui.core.module.map;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

interface DirectionalBehaviour extends Comparator<MapElement> {
    int collectMatches(@NotNull final MapElementTreeNode node, int index,  double[] search, @NotNull List<MapElement> result);
    double computeOptimalSplit(@NotNull final MapElementTreeNode node, int index);
}
