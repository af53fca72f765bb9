/*
 * Decides whether a table row element passes an advanced filter by walking the condition tree held
 * in the inherited filterQuery. accept lets every element through when there is no condition;
 * otherwise evaluate recurses through OR and AND nodes and hands comparison and in-range leaves to
 * the library evaluators. Each leaf's left side is a Path naming a column id, which the shared
 * TableState turns into a column index, and subclasses supply that cell's value through
 * getAdvancedFilterValue. A leaf whose column id is no longer in the table state passes, and a
 * leaf whose evaluator throws is logged and fails.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConditionComparison;
import com.raldaro.wcf.data.query.ConditionInRange;
import com.raldaro.wcf.data.query.ConditionsAnd;
import com.raldaro.wcf.data.query.ConditionsOr;
import com.raldaro.wcf.datasupport.query.ComparisonEvaluator;
import com.raldaro.wcf.datasupport.query.InRangeEvaluator;
import com.raldaro.wcf.portal.components.filter2.BaseAdvancedFilterModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base abstract advanced filter model for tables
 *
 */
public abstract class AbstractAdvancedTableFilterModel extends BaseAdvancedFilterModel {
  private static final Log LOG = LogFactory.getLog(AbstractAdvancedTableFilterModel.class);

  /**
   * Column layout used to turn a condition's column id into the index passed to
   * getAdvancedFilterValue.
   */
  private final TableState tableState;

  protected AbstractAdvancedTableFilterModel(TableState tableState) {
    this.tableState = tableState;
  }

  public boolean accept(@NotNull ComponentContext componentContext, @NotNull Object element) {
    // A null condition means no advanced filter is set, so every element is accepted.
    Condition c = filterQuery.getCondition();
    if (c != null) {
      return evaluate(componentContext, c, element);
    } else {
      return true;
    }
  }

  /**
   * OR stops at the first child that matches, so an OR with no children gives false; AND stops at
   * the first child that fails, so an AND with no children gives true. Any other condition type
   * throws IllegalStateException.
   */
  private boolean evaluate(@NotNull ComponentContext componentContext, @NotNull Condition c, @NotNull Object element) {
    if (c instanceof ConditionsOr) {
      for (Condition aCondition : ((ConditionsOr) c).getConditions()) {
        if (this.evaluate(componentContext, aCondition, element)) {
          return true;
        }
      }
      return false;
    } else if (c instanceof ConditionsAnd) {
      for (Condition aCondition : ((ConditionsAnd) c).getConditions()) {
        if (!this.evaluate(componentContext, aCondition, element)) {
          return false;
        }
      }
      return true;
    } else if (c instanceof ConditionComparison) {
      return evaluateConditionComparison(componentContext, (ConditionComparison) c, element);
    } else if (c instanceof ConditionInRange) {
      return evaluateConditionInRange(componentContext, (ConditionInRange) c, element);
    } else {
      throw new IllegalStateException("not supported condition: " + c.getClass());
    }
  }

  private boolean evaluateConditionInRange(@NotNull ComponentContext componentContext, @NotNull ConditionInRange c, @NotNull Object element) {
    // The range condition's value is cast to Path, and its path string is the column id.
    Path lhs = (Path) c.getValue();
    String colId = lhs.getPath();
    int col = tableState.getColumnIndex(colId);
    if (col == -1) {
      // this column doesn't make sense any more. Advanced filtering on it is removed
      return true;
    }
    // A DataPoint is replaced by its real value; if that lookup throws, the error is logged and
    // the DataPoint itself goes on to be tested.
    Object dataValue = getAdvancedFilterValue(componentContext, element, col);
    if (dataValue instanceof DataPoint) {
      try {
        dataValue = ((DataPoint) dataValue).getRealValue(componentContext);
      } catch (RuntimeValueException e) {
        LOG.error("something is not right", e);
      }
    }
    // The null check comes after unwrapping, so a DataPoint whose real value is null fails the
    // range test.
    if (dataValue == null) {
      return (false);
    }
    try {
      // Range bounds come from the condition; an evaluator failure is logged and rejects the
      // element instead of propagating.
      return InRangeEvaluator.evaluate(dataValue, c.getStart(), c.getEnd());
    } catch (DataSourceException e) {
      LOG.error(e);
      return false;
    }
  }

  private boolean evaluateConditionComparison(@NotNull ComponentContext componentContext, @NotNull ConditionComparison c, @NotNull Object element) {
    Path lhs = (Path) c.getLHS();
    String colId = lhs.getPath();
    int col = tableState.getColumnIndex(colId);
    if (col == -1) {
      // this column doesn't make sense any more. Advanced filtering on it is removed
      return true;
    }
    Object dataValue = getAdvancedFilterValue(componentContext, element, col);
    // Here null is checked before unwrapping, so a DataPoint whose real value is null still
    // reaches ComparisonEvaluator.
    if (dataValue == null) {
      return (false);
    }
    if (dataValue instanceof DataPoint) {
      try {
        dataValue = ((DataPoint) dataValue).getRealValue(componentContext);
      } catch (RuntimeValueException e) {
        LOG.error("something is not right", e);
      }
    }
    try {
      // Operator, right-hand value and case-insensitivity flag all come from the condition.
      return ComparisonEvaluator.evaluate(c.getOperator(), dataValue, c.getRHS(), c.isCaseInsensitive());
    } catch (DataSourceException e) {
      LOG.error(e);
      return false;
    }
  }

  /**
   * The object to be compared with the advanced filter.
   *
   * @param componentContext context the component
   * @param element item to be compared
   * @param col column to be compared
   * @return object to be compared with the advanced filter.
   */
  @Nullable
  public abstract Object getAdvancedFilterValue(@NotNull ComponentContext componentContext, @NotNull Object element, int col);
}
