package com.raldaro.forge.ui.core.module.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Class to handle individual nodes in a Quad-Tree structure.
 *
 * Nodes have references to the right or left of the quad they represent.  They also have values and the max/min's of their data elements.
 * Leaf nodes will have a data element and no child nodes.  Non-Leaf nodes will have no data and will have some child nodes.
 */
class MapElementTreeNode {
    private static final Log LOG = LogFactory.getLog(MapElementTreeNode.class);

    // The children of this node (left and right children).
    MapElementTreeNode lessThan;
    /**
     * Elements whose coordinate at this level is below pivot go under lessThan, the rest under
     * greaterThan. After constructTree either child may be null.
     */
    MapElementTreeNode greaterThan;

    // Split value along this node's coordinate.
    double pivot;

    // Leaf nodes will set this to true and not have any children - just a data element.
    private boolean isLeaf;

    // Reference to the data element that this leaf holds.  Doesn't exist if this is not a leaf node.
    private MapElement nodeValue;

    // Array of the coordinates for the box of the area this node is representing.
    double[] nodeExtents;

    // The level of the tree, which is also the index into the coordinate arrays.
    private int index;

    /**
     * Constructs a leaf node from a data element and its extents.
     */
    MapElementTreeNode(@NotNull MapElement value, double[] extent, int treeLevel) {
        this.nodeValue = value;
        // The array is stored as given. Every split hands each child its own copy.
        this.nodeExtents = extent;
        this.index = treeLevel;
        this.isLeaf = true;
    }

    /**
     * Constructs an empty node covering the given extents.
     */
    MapElementTreeNode(double[] extent, int treeLevel) {
        this.nodeExtents = extent;
        this.index = treeLevel;
    }

    /**
     * Inserts an element into the tree, splitting the leaf it arrives at into two leaves.
     */
    protected boolean addNode(@NotNull MapElement value, int levelOfTree) {
        assert levelOfTree == this.index : "Must be inserting at the level we are at.";

        // Prepare some intermediate variables.
        Double[] newValue = value.getBounds();

        // Levels cycle 0..3, so a level 3 node has level 0 children.
        int next_index = (levelOfTree + 1) % 4;

        // If we are at a leaf node, then need to convert to no longer leaf.
        if (this.isLeaf) {
            // Create temps to hold the left and right values.
            double leftValue;
            double rightValue;
            MapElement lessThan;
            MapElement greaterThan;

            // Put the values into the correct ordering of left and right.
            // TODO: Check to see if should be >=
            if (nodeValue.getBounds()[index] < newValue[index]) {
                lessThan = nodeValue;
                leftValue = nodeValue.getBounds()[index];
                greaterThan = value;
                rightValue = newValue[index];
            } else {
                lessThan = value;
                leftValue = newValue[index];
                greaterThan = nodeValue;
                rightValue = nodeValue.getBounds()[index];
            }

            // Keep the pivot between the two values; if the ideal split lies outside them, place it 1% in from the nearer one.
            double idealPivot = MapElementTree.BEHAVIOURS[index].computeOptimalSplit(this, levelOfTree);
            // Example: values 60 and 80 with an ideal of 50 give a pivot of 60 + 0.2 = 60.2.
            if (leftValue > idealPivot) {
                this.pivot = leftValue + ((rightValue - leftValue) / 100.0);
            } else if (rightValue < idealPivot) {
                this.pivot = rightValue - ((rightValue - leftValue) / 100.0);
            } else {
                this.pivot = idealPivot;
            }

            // Build the left node.
            double[] tempExtent = new double[8];
            // The copy keeps sibling boxes independent. The left child's max at this level becomes
            // the pivot.
            System.arraycopy(this.nodeExtents, 0, tempExtent, 0, 8);
            tempExtent[index + 4] = this.pivot;
            this.lessThan = new MapElementTreeNode(lessThan, tempExtent, next_index);

            // Build the right node.
            tempExtent = new double[8];
            System.arraycopy(this.nodeExtents, 0, tempExtent, 0, 8);
            // The right child's min at this level becomes the pivot.
            tempExtent[index] = this.pivot;
            this.greaterThan = new MapElementTreeNode(greaterThan, tempExtent, next_index);

            // Only leaves hold elements.
            this.nodeValue = null;
            this.isLeaf = false;

            return true;
        }

        // We aren't at a leaf node, so find the appropriate child node.
        if (newValue[index] < pivot) {
            if (this.lessThan == null) {
                double[] tempExtent = new double[8];
                System.arraycopy(this.nodeExtents, 0, tempExtent, 0, 8);
                tempExtent[index + 4] = this.pivot;
                this.lessThan = new MapElementTreeNode(value, tempExtent, next_index);
                return true;
            }
            return this.lessThan.addNode(value, next_index);
        } else {
            if (this.greaterThan == null) {
                double[] tempExtent = new double[8];
                System.arraycopy(this.nodeExtents, 0, tempExtent, 0, 8);
                tempExtent[index] = this.pivot;
                this.greaterThan = new MapElementTreeNode(value, tempExtent, next_index);
                return true;
            }
            return this.greaterThan.addNode(value, next_index);
        }
    }

    /**
     * Returns whether the element is held in the leaf its bounds lead to.
     */
    protected boolean containsNode(@NotNull MapElement value, Double[] valueBounds) {
        // If we are at a leaf node, we are only selected when we exactly match our children.
        if (this.isLeaf) {
            // The match is by equals, not by bounds.
            return value.equals(this.nodeValue);
        }

        // If we aren't at a leaf node, traverse down
        if (valueBounds[index] < this.pivot) {
            if (this.lessThan == null) {
                // Return false, as there is no node to search.
                return false;
            } else {
                return this.lessThan.containsNode(value, valueBounds);
            }
        } else {
            if (this.greaterThan != null && this.greaterThan.containsNode(value, valueBounds)) {
                return true;
            }
            // An element whose coordinate equals the pivot may also be held under lessThan.
            return isEqual(valueBounds[index], this.pivot) && this.lessThan != null
                    && this.lessThan.containsNode(value, valueBounds);
        }
    }

    protected boolean removeNode(@NotNull MapElement value) {
        // Removal is not implemented.
        return false;
    }

    /**
     * Collects the elements intersecting the search region for this Node (if its a leaf), or recurses into its children to continue the search.
     */
    protected int collectMatches(double[] search, int indexPosition, @NotNull List<MapElement> result) {
        if (isLeaf) {
            if (this.regionMatches(search)) {
                // Appends to the caller's list; the return value counts this leaf.
                result.add(nodeValue);
                return 1;
            } else {
                return 0;
            }
        }
        // Pruning depends on this node's level. indexPosition tracks the level for the next call.
        return MapElementTree.BEHAVIOURS[index].collectMatches(this, indexPosition, search, result);
    }

    private boolean regionMatches(double[] search) {
        if (nodeValue == null) {
            return false;
        }
        Double[] bounds = nodeValue.getBounds();
        // Closed boxes are used. Example: search (0, 0, 10, 10) matches bounds (10, 5, 20, 15)
        // because 10 >= 10.
        return search[0] <= bounds[2] && search[1] <= bounds[3] &&
                search[2] >= bounds[0] && search[3] >= bounds[1];
    }

    /**
     * Constructs the sub-tree that is this node, related to the list of nodes specified between firstIndex and lastIndex, relative to the passed in list.
     * This is a recursive method which uses the QuickSort paradigm within the terms of the Quad-Tree search behaviour.
     */
    protected void constructTree(@NotNull MapElement[] nodeValues, int firstIndex, int lastIndex, int levelOfTree) {
        assert levelOfTree == this.index : "Must be inserting at the level we are at.";

        // We use the modulo of index to determine the coordinate to evaluate.
        int next_index = (levelOfTree + 1) % 4;

        int mid;
        // The range is inclusive at both ends. A single value makes this node a leaf.
        if (firstIndex == lastIndex) {

            this.nodeValue = nodeValues[firstIndex];
            this.isLeaf = true;

            return;
        } else if (firstIndex + 1 == lastIndex) {

            this.isLeaf = false;

            // Find the best pivot line through.
            this.pivot = MapElementTree.BEHAVIOURS[levelOfTree].computeOptimalSplit(this, levelOfTree);

            // Compare the two values along the coordinate of this level.
            int compareResults = MapElementTree.BEHAVIOURS[levelOfTree].compare(nodeValues[firstIndex], nodeValues[lastIndex]);
            // compare treats differences under 0.00005 as a tie.
            if (compareResults < 0) {
                setLeftRight(nodeValues[firstIndex], nodeValues[lastIndex], levelOfTree);
            } else if (compareResults > 0) {
                setLeftRight(nodeValues[lastIndex], nodeValues[firstIndex], levelOfTree);
            } else {

                MapElement nodeS = nodeValues[firstIndex],
                        nodeE = nodeValues[lastIndex];
                Double[] boundsS = nodeS.getBounds(),
                        boundsE = nodeE.getBounds();
                // This checks whether all four bounds agree within 1e-5.
                if (isEqual(boundsS[0], boundsE[0]) && isEqual(boundsS[1], boundsE[1]) &&
                        isEqual(boundsS[2], boundsE[2]) && isEqual(boundsS[3], boundsE[3])) {
                    LOG.info("Warning:  2 nodes with identical bounds: (" + boundsS[0] + ", " + boundsS[1] + ") => (" + boundsS[2] + ", " + boundsS[3] + ")");

                    // This is the case where 2 nodes are exactly the same.  Break the tie by splitting them with a pivot at the node's edge.
                    if (levelOfTree == 0 || levelOfTree == 1) {
                        // Levels 0 and 1 take the box's lower edge, levels 2 and 3 the upper edge.
                        // setLeftRight recentres the pivot if it falls outside their values.
                        pivot = this.nodeExtents[levelOfTree];
                    } else {
                        pivot = this.nodeExtents[levelOfTree + 4];
                    }
                    setLeftRight(nodeS, nodeE, levelOfTree);
                } else {
                    // The values tie on this coordinate but differ elsewhere. Both go to one
                    // child, so a later level's coordinate separates them.
                    pivot = (this.nodeExtents[levelOfTree] + this.nodeExtents[levelOfTree + 4]) / 2.0;

                    // Set mid to just before the first index, because assuming we are going left.
                    mid = firstIndex - 1;
                    // mid = firstIndex - 1 leaves the left range empty and mid = lastIndex leaves
                    // the right range empty, so both values land in one child.
                    if (boundsS[levelOfTree] < (this.pivot)) {
                        // Object goes right, reset mid to the last index.
                        mid = lastIndex;
                    }

                    createLeftAndRightTrees(nodeValues, firstIndex, mid, lastIndex, next_index);
                }
            }

            return;
        }

        // Sort the values.
        Arrays.sort(nodeValues, firstIndex, lastIndex + 1, MapElementTree.BEHAVIOURS[levelOfTree]);

        // At least three values reach here, so mid + 1 never passes lastIndex.
        mid = (firstIndex + lastIndex) / 2;

        double mid_value = nodeValues[mid].getBounds()[levelOfTree];
        double next_value = nodeValues[mid + 1].getBounds()[levelOfTree];

        // Cycle through any identical mins to find the first one that is higher.
        while (isEqual(mid_value, next_value) && mid < lastIndex) {
            mid++;
            if (mid < lastIndex) next_value = nodeValues[mid + 1].getBounds()[levelOfTree];
        }

        // If whole array is equal, go down the middle.
        if (mid == lastIndex) {
            int tmp_mid = ((firstIndex + lastIndex) / 2) - 1;
            mid_value = nodeValues[tmp_mid].getBounds()[levelOfTree];
            next_value = nodeValues[tmp_mid + 1].getBounds()[levelOfTree];

            // Cycle through any identical mins to find the first one that is lower (to the left).
            while (isEqual(mid_value, next_value) && tmp_mid >= firstIndex) {
                tmp_mid--;
                if (tmp_mid >= firstIndex) mid_value = nodeValues[tmp_mid].getBounds()[levelOfTree];
            }

            mid = tmp_mid;
            if (mid < firstIndex && allBoundsEqual(nodeValues, firstIndex, lastIndex)) {
                // Identical boxes cannot be told apart on any level, so split them by position.
                mid = (firstIndex + lastIndex) / 2;
            }
        }

        // set node's partition line
        if (mid < firstIndex) {
            this.pivot = nodeValues[firstIndex].getBounds()[levelOfTree];
        } else {
            this.pivot = (nodeValues[mid].getBounds()[levelOfTree] + nodeValues[mid + 1].getBounds()[levelOfTree]) / 2.0;
        }

        // Not done sorting, so recursively go through children that have more than one item.
        createLeftAndRightTrees(nodeValues, firstIndex, mid, lastIndex, next_index);
    }

    /**
     * The tolerance is absolute: 2.000004 equals 2.0.
     */
    private static boolean isEqual(double x, double y) {
        return Math.abs(x - y) < 1e-5;
    }

    /**
     * Returns whether every element in the inclusive range has the same bounds as the first.
     */
    private static boolean allBoundsEqual(MapElement[] nodeValues, int firstIndex, int lastIndex) {
        Double[] first = nodeValues[firstIndex].getBounds();
        for (int i = firstIndex + 1; i <= lastIndex; i++) {
            Double[] other = nodeValues[i].getBounds();
            if (!isEqual(first[0], other[0]) || !isEqual(first[1], other[1]) ||
                    !isEqual(first[2], other[2]) || !isEqual(first[3], other[3])) {
                return false;
            }
        }
        return true;
    }

    /**
     * mid is the last index of the left range. An empty range on either side leaves that child
     * null.
     */
    private void createLeftAndRightTrees(@NotNull MapElement[] nodeValues, int firstIndex, int mid, int lastIndex, int next_index) {
        if (mid >= firstIndex) {
            double[] tempExtent = new double[8];
            System.arraycopy(this.nodeExtents, 0, tempExtent, 0, 8);
            // The left child's box ends at the pivot on this level; the right child's box starts
            // there.
            tempExtent[index + 4] = this.pivot;
            this.lessThan = new MapElementTreeNode(tempExtent, next_index);
            this.lessThan.constructTree(nodeValues, firstIndex, mid, next_index);
        }
        if (mid < lastIndex) {
            double[] tempExtent = new double[8];
            System.arraycopy(this.nodeExtents, 0, tempExtent, 0, 8);
            tempExtent[index] = this.pivot;
            this.greaterThan = new MapElementTreeNode(tempExtent, next_index);
            this.greaterThan.constructTree(nodeValues, mid + 1, lastIndex, next_index);
        }
    }

    /**
     * mElementLeft must not exceed mElementRight on this level's coordinate.
     */
    private void setLeftRight(MapElement mElementLeft, MapElement mElementRight, int levelOfTree) {
        // Make sure the pivot is inside the min and max of the items at this point.
        if (this.pivot < mElementLeft.getBounds()[levelOfTree] || this.pivot > mElementRight.getBounds()[levelOfTree]) {
            // Set the pivot to halfway between their values at this level.
            this.pivot = (mElementLeft.getBounds()[levelOfTree] + mElementRight.getBounds()[levelOfTree]) / 2.0;
        }

        int next_index = (levelOfTree + 1) % 4;

        // Setup the left node.
        double[] tempExtent = new double[8];
        System.arraycopy(this.nodeExtents, 0, tempExtent, 0, 8);
        tempExtent[index + 4] = this.pivot;
        this.lessThan = new MapElementTreeNode(mElementLeft, tempExtent, next_index);

        // Setup the right node.
        tempExtent = new double[8];
        System.arraycopy(this.nodeExtents, 0, tempExtent, 0, 8);
        tempExtent[index] = this.pivot;
        this.greaterThan = new MapElementTreeNode(mElementRight, tempExtent, next_index);
    }

    /**
     * Returns all elements held under this node.
     */
    public List<MapElement> getObjects() {
        // Each call builds a new list.
        List<MapElement> result = new ArrayList<>();
        this.listElements(result);
        return result;
    }

    /**
     * Appends all elements held under this node to the given list.
     */
    protected void listElements(List<MapElement> result) {
        if (this.isLeaf) {
            result.add(this.nodeValue);
        } else {
            // The left subtree is listed before the right, so order follows the splits.
            if (this.lessThan != null) this.lessThan.listElements(result);
            if (this.greaterThan != null) this.greaterThan.listElements(result);
        }
    }
}
