/*
 * Sorts a large-data table's extended model with a given row comparator as an asynchronous
 * process. The sort runs while holding the table's lock object, so other code that synchronizes on
 * that object cannot interleave with it. The process then removes itself from the table in a
 * finally block, after the lock is released, whether or not sorting threw.
 */
package com.raldaro.wcf.portal.components.table.largedata;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.async.AsyncProcess;
import com.raldaro.wcf.portal.components.table.RowComparator;
import com.raldaro.wcf.portal.components.table.TableExtendedModel;

import org.jetbrains.annotations.NotNull;

public class SortProcess extends AsyncProcess {
  private final LargeDataTable table;

  private final RowComparator comparator;

  private final TableExtendedModel extendedModel;

  public SortProcess(@NotNull final ComponentContext componentContext,
                     @NotNull final LargeDataTable table,
                     @NotNull final RowComparator comparator,
                     @NotNull final TableExtendedModel extendedModel) {
    super(componentContext);

    this.table = table;
    this.extendedModel = extendedModel;
    this.comparator = comparator;
  }

  @Override
  protected void execute(@NotNull final ComponentContext componentContext) {
    try {
      synchronized (table.getLockObject()) {
        extendedModel.sort(comparator, componentContext);
      }
    } finally {
      table.removeProcess(this);
    }
  }

}
