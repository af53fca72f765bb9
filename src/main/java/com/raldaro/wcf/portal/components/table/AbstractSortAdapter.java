/*
 * Keeps a sort permutation of row indexes for a table model, computed once and reused for both
 * ascending and descending display. sort fills indices with 0..n-1, orders it with the given
 * RowComparator applied to rows built by createComparableRow, then builds reverseIndices as its
 * inverse. getUnsortedRow maps a displayed position to a model row and getSortedRow maps a model
 * row to its displayed position; descending order mirrors the ascending permutation instead of
 * sorting again. resetSortIndexes clears both arrays so the next sort recomputes them.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.lang.ArrayUtils;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractSortAdapter implements TableExtendedModel {
  /**
   * indices[position] is the model row at that ascending position; reverseIndices[modelRow] is
   * that row's ascending position.
   */
  private int[] indices;
  private int[] reverseIndices;

  public void resetSortIndexes() {
    indices = null;
    reverseIndices = null;
  }

  public boolean isSorted() {
    return indices != null;
  }

  public int getSortedRow(int row, @NotNull SortOrder currentSortOrder) {
    if (reverseIndices == null) {
      return row;
    }
    if (currentSortOrder == SortOrder.ASCENDING) {
      return reverseIndices[row];
    } else {
      // Descending mirrors the position: with 5 rows, a row at ascending position 1 is shown at 5
      // - 1 - 1 = 3.
      return reverseIndices.length - reverseIndices[row] - 1;
    }
  }

  public int getUnsortedRow(int sortedRow, @NotNull SortOrder currentSortOrder) {
    if (indices == null) {
      return sortedRow;
    }
    if (currentSortOrder == SortOrder.ASCENDING) {
      return indices[sortedRow];
    } else {
      return indices[indices.length - sortedRow - 1];
    }
  }

  public void sort(@NotNull RowComparator comp, @NotNull ComponentContext componentContext) {
    // A cached permutation is kept, so calling sort with another comparator changes nothing until
    // resetSortIndexes is called.
    if (indices == null) {
      indices = createSortIndexes(componentContext);
      Comparator<Integer> javaIntegerComp = new ComparableItemComparator(comp, componentContext);
      // Arrays.sort with a Comparator needs boxed values, so the indexes are boxed, sorted, then
      // copied back into the int array.
      Integer[] ints = ArrayUtils.toObject(indices);
      Arrays.sort(ints, javaIntegerComp);
      //save all modified index information
      for (int i = 0; i < ints.length; i++) {
        indices[i] = ints[i];
      }
      createReverseSortIndexes(componentContext);
    }
  }

  @NotNull
  protected abstract ComparableItem createComparableRow(@NotNull Integer index);

  @NotNull
  private int[] createSortIndexes(@NotNull ComponentContext componentContext) {
    final int n = getRowCount(componentContext);
    // sort calls this only when indices is null, so a fresh identity array 0..n-1 is built each
    // time.
    if (indices == null || indices.length != n) {
      indices = new int[n];
      for (int i = 0; i < n; i++) {
        indices[i] = i;
      }
    }
    return indices;
  }

  @NotNull
  private int[] createReverseSortIndexes(@NotNull ComponentContext componentContext) {
    final int n = getRowCount(componentContext);
    reverseIndices = new int[n];
    for (int i = 0; i < n; i++) {
      // Inverts the permutation: indices [2,0,1] gives reverseIndices [1,2,0]. The row count must
      // match the one used to build indices.
      reverseIndices[indices[i]] = i;
    }
    return reverseIndices;
  }

  private class ComparableItemComparator implements Comparator<Integer> {
    private final ComponentContext componentContext;
    private final RowComparator comparator;

    private ComparableItemComparator(@NotNull RowComparator comparator, @NotNull ComponentContext componentContext) {
      this.comparator = comparator;
      this.componentContext = componentContext;
    }

    /**
     * Each comparison builds two new ComparableItems from the boxed row indexes.
     */
    public int compare(@NotNull Integer index1, @NotNull Integer index2) {
      ComparableItem row1 = createComparableRow(index1);
      ComparableItem row2 = createComparableRow(index2);
      return comparator.compare(componentContext, row1, row2);
    }
  }
}
