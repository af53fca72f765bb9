/*
 * Routes each element's filter check either to the advanced condition tree or to the table text
 * search. Advanced mode applies only when the subclass supplies an advanced model with a non-empty
 * query, and that model must be an AbstractAdvancedTableFilterModel.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.components.filter2.AdvancedFilterModel;

import org.jetbrains.annotations.NotNull;

/**
 * Common implementation for gui filter for tables having a plain table as their model.
 *
 */
public abstract class BasePlainTableFilterModel extends AbstractTableFilterModel {
  protected BasePlainTableFilterModel(@NotNull TableState tableState) {
    super(tableState);
  }

  @NotNull
  public String getFilterJSClassName() {
    return "TableFilter.Filter";
  }

  public boolean accept(@NotNull ComponentContext componentContext, @NotNull Object element) {
    // The cancellation check runs for every element, so a long filtering pass can stop part way.
    componentContext.checkIfCancelled();
    boolean accepted;
    if (isAdvancedMode()) {
      final AdvancedFilterModel afModel = getAdvancedFilterModel();
      final AbstractAdvancedTableFilterModel advancedFilterModel;
      // isAdvancedMode already ensured afModel is non-null; any advanced model of another type
      // throws IllegalStateException.
      if (afModel instanceof AbstractAdvancedTableFilterModel) {
        advancedFilterModel = (AbstractAdvancedTableFilterModel) afModel;
      } else {
        assert afModel != null;
        throw new IllegalStateException("Don't know how to handle this type of AdvancedFilterModel: " + afModel.getClass().getName());
      }
      accepted = advancedFilterModel.accept(componentContext, element);
    } else {
      // The cast holds while textFilter still holds the TextFilter installed by the
      // AbstractTableFilterModel constructor.
      accepted = ((TextFilter) textFilter).accept(componentContext, element);
    }
    return accepted;
  }

  @NotNull
  public MatchingResult acceptFromDropDown(@NotNull ComponentContext componentContext, @NotNull Object element) {
    return ((TextFilter) textFilter).acceptFromDropDown(componentContext, element);
  }
}
