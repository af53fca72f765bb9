/*
 * Runs the model's filtering for a large-data table as an asynchronous process and passes the
 * drop-down search flag through to filterInProcess. Removal from the table sits in a finally
 * block, so the process is taken off the table even when filtering throws. Unlike the sort
 * process, no table lock is taken here.
 */
package com.raldaro.wcf.portal.components.table.largedata;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.async.AsyncProcess;
import com.raldaro.wcf.portal.components.table.FilterableTableModel;

import org.jetbrains.annotations.NotNull;

public class SearchProcess extends AsyncProcess {
  protected final LargeDataTable table;

  private final FilterableTableModel model;

  private final boolean dropDownSearch;

  public SearchProcess(@NotNull final ComponentContext componentContext,
                       @NotNull final LargeDataTable table,
                       @NotNull final FilterableTableModel model,
                       final boolean dropDownSearch) {
    super(componentContext);

    this.dropDownSearch = dropDownSearch;
    this.table = table;
    this.model = model;
  }

  @Override
  protected void execute(@NotNull final ComponentContext componentContext) {
    try {
      model.filterInProcess(componentContext, dropDownSearch);
    } finally {
      table.removeProcess(this);
    }
  }

}
