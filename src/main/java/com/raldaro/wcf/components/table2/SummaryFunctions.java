/*
 * Computes sum, maximum, minimum and average footer values for one column of a
 * TreeConfigTableModel, with the model and column index read from the FunctionHelper arguments and
 * the component context taken from ContextManager. Each method first checks the column's value
 * metadata with TableColumnsEditor.isSupportedAggregationType and returns null for any other type.
 * It then walks the rows. A NumberRenderer converts each cell after the raw value has been written
 * under the "value" key of the shared context map. DataObject cells are reduced over the current
 * specific time range by the matching DataObjectUtils period function, and cells that yield
 * nothing usable are skipped.
 */
package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.components.portal.components.TableColumnsEditor;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.ProviderFromView;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.NumberRenderer;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only static aggregation functions live here; the private constructor prevents instances.
 */
public class SummaryFunctions {
   private SummaryFunctions() {
   }

   /**
    * Adds the double value of every numeric cell, plus the period sum within the time range for
    * each DataObject cell; the result stays null until a cell contributes. Example: cells 2, a
    * metric whose period sum is 3.5, and a text value give 5.5.
    */
   @Nullable
   public static Double getTableColumnSum(@NotNull FunctionHelper helper) {
      // Both arguments are cast directly, so an entry of another type fails with
      // ClassCastException.
      TreeConfigTableModel tableModel = (TreeConfigTableModel) helper.getArguments().get("model");
      Integer columnIndex = (Integer) helper.getArguments().get("columnIndex");

      ComponentContext componentContext = ContextManager.getContext();
      View view = componentContext.getView();
      // The assertion only runs with assertions enabled; otherwise a null view would reach
      // ProviderFromView.
      assert view != null;
      ConfigDataObject column = tableModel.getColumns().get(columnIndex);
      RuntimeValue colValue = (RuntimeValue) column.get("value");
      assert colValue != null;
      // The metadata is resolved against the view so the column type can be checked before any row
      // is read.
      ValueMetaData metaData = colValue.getMetaData(componentContext, new ProviderFromView(view), false);
      Double result = null;
      // For an unsupported type no rows are read and null is returned.
      if (TableColumnsEditor.isSupportedAggregationType(metaData.getDataObjectType())) {
         int rowCount = tableModel.getRowCount(componentContext);

         // The time range is resolved once and reused for every DataObject cell.
         SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
         for (int i = 0; i < rowCount; i++) {
            DataPoint dp = tableModel.getValueAt(componentContext, i, columnIndex);
            Object value = dp.getValue(componentContext);
            DataRenderer renderer = dp.getRenderer(componentContext);
            if (renderer instanceof NumberRenderer) {
               // The raw value is stored in the context map before getNumberValue runs and is
               // never removed, so each row overwrites the previous row's entry.
               componentContext.getContext().put("value", value);
               value = ((NumberRenderer) renderer).getNumberValue(value, componentContext);
            }
            // A converted value that is neither a Number nor a DataObject adds nothing.
            if (value instanceof Number) {
               if (result != null) {
                  result += ((Number) value).doubleValue();
               } else {
                  result = ((Number) value).doubleValue();
               }
            } else if (value instanceof DataObject) {
               Double sum = DataObjectUtils.getPeriodSumFromMetric((DataObject) value, timeRange);
               // A null period sum is skipped rather than counted as zero, so a column of such
               // cells still returns null.
               if (sum != null) {
                  if (result != null) {
                     result += sum;
                  } else {
                     result = sum;
                  }
               }
            }
         }
      }
      return result;
   }

   /**
    * Uses the same row walk as getTableColumnSum but keeps the largest value, with DataObject
    * cells contributing their period maximum. Example: cells 4, 9 and a metric with a period
    * maximum of 7 give 9.
    */
   @Nullable
   public static Double getTableColumnMax(@NotNull FunctionHelper helper) {
      TreeConfigTableModel tableModel = (TreeConfigTableModel) helper.getArguments().get("model");
      Integer columnIndex = (Integer) helper.getArguments().get("columnIndex");

      ComponentContext componentContext = ContextManager.getContext();
      View view = componentContext.getView();
      assert view != null;
      ConfigDataObject column = tableModel.getColumns().get(columnIndex);
      RuntimeValue colValue = (RuntimeValue) column.get("value");
      assert colValue != null;
      ValueMetaData metaData = colValue.getMetaData(componentContext, new ProviderFromView(view), false);
      Double result = null;
      if (TableColumnsEditor.isSupportedAggregationType(metaData.getDataObjectType())) {
         SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
         int rowCount = tableModel.getRowCount(componentContext);
         for (int i = 0; i < rowCount; i++) {
            DataPoint dp = tableModel.getValueAt(componentContext, i, columnIndex);
            Object value = dp.getValue(componentContext);
            DataRenderer renderer = dp.getRenderer(componentContext);
            if (renderer instanceof NumberRenderer) {
               componentContext.getContext().put("value", value);
               value = ((NumberRenderer) renderer).getNumberValue(value, componentContext);
            }
            if (value instanceof Number) {
               if (result != null) {
                  // Math.max returns NaN if either argument is NaN, so a single NaN cell makes the
                  // result NaN.
                  result = Math.max((double) result, ((Number) value).doubleValue());
               } else {
                  result = ((Number) value).doubleValue();
               }
            } else if (value instanceof DataObject) {
               Double max = DataObjectUtils.getPeriodMaxFromMetric((DataObject) value, timeRange);
               if (max != null) {
                  // The first contributing metric seeds the result; later ones are compared
                  // against it.
                  result = result != null ? Math.max((double) result, max) : max;
               }
            }
         }
      }
      return result;
   }

   /**
    * Uses the same row walk but keeps the smallest value, with DataObject cells contributing their
    * period minimum. Example: cells 4, 9 and a metric with a period minimum of 2 give 2.
    */
   @Nullable
   public static Double getTableColumnMin(@NotNull FunctionHelper helper) {
      TreeConfigTableModel tableModel = (TreeConfigTableModel) helper.getArguments().get("model");
      Integer columnIndex = (Integer) helper.getArguments().get("columnIndex");

      ComponentContext componentContext = ContextManager.getContext();
      View view = componentContext.getView();
      assert view != null;
      ConfigDataObject column = tableModel.getColumns().get(columnIndex);
      RuntimeValue colValue = (RuntimeValue) column.get("value");
      assert colValue != null;
      ValueMetaData metaData = colValue.getMetaData(componentContext, new ProviderFromView(view), false);
      Double result = null;
      if (TableColumnsEditor.isSupportedAggregationType(metaData.getDataObjectType())) {
         int rowCount = tableModel.getRowCount(componentContext);
         SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
         for (int i = 0; i < rowCount; i++) {
            DataPoint dp = tableModel.getValueAt(componentContext, i, columnIndex);
            Object value = dp.getValue(componentContext);
            DataRenderer renderer = dp.getRenderer(componentContext);
            if (renderer instanceof NumberRenderer) {
               componentContext.getContext().put("value", value);
               value = ((NumberRenderer) renderer).getNumberValue(value, componentContext);
            }
            if (value instanceof Number) {
               if (result != null) {
                  // As with max, Math.min lets a NaN cell turn the result into NaN.
                  result = Math.min((double) result, ((Number) value).doubleValue());
               } else {
                  result = ((Number) value).doubleValue();
               }
            } else if (value instanceof DataObject) {
               Double min = DataObjectUtils.getPeriodMinFromMetric((DataObject) value, timeRange);
               if (min != null) {
                  result = result != null ? Math.min((double) result, min) : min;
               }
            }
         }
      }
      return result;
   }

   /**
    * Averages the contributing cells: each number counts once, and each DataObject cell counts
    * once with its period average, so the result is an unweighted average of those averages.
    * Example: 2, 4 and a metric averaging 9 give 15 / 3 = 5.0.
    */
   @Nullable
   public static Double getTableColumnAvg(@NotNull FunctionHelper helper) {
      TreeConfigTableModel tableModel = (TreeConfigTableModel) helper.getArguments().get("model");
      Integer columnIndex = (Integer) helper.getArguments().get("columnIndex");

      ComponentContext componentContext = ContextManager.getContext();
      View view = componentContext.getView();
      assert view != null;
      ConfigDataObject column = tableModel.getColumns().get(columnIndex);
      RuntimeValue colValue = (RuntimeValue) column.get("value");
      assert colValue != null;
      ValueMetaData metaData = colValue.getMetaData(componentContext, new ProviderFromView(view), false);
      Double result = null;
      if (TableColumnsEditor.isSupportedAggregationType(metaData.getDataObjectType())) {
         int rowCount = tableModel.getRowCount(componentContext);

         SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
         // Only cells that actually contribute are counted, so skipped cells do not lower the
         // average.
         int totalValues = 0;
         for (int i = 0; i < rowCount; i++) {
            DataPoint dp = tableModel.getValueAt(componentContext, i, columnIndex);
            Object value = dp.getValue(componentContext);
            DataRenderer renderer = dp.getRenderer(componentContext);
            if (renderer instanceof NumberRenderer) {
               componentContext.getContext().put("value", value);
               value = ((NumberRenderer) renderer).getNumberValue(value, componentContext);
            }
            if (value instanceof Number) {
               if (result != null) {
                  result += ((Number) value).doubleValue();
               } else {
                  result = ((Number) value).doubleValue();
               }
               totalValues++;
            } else if (value instanceof DataObject) {
               Double avg = DataObjectUtils.getPeriodAvgFromMetric((DataObject) value, timeRange);
               if (avg != null) {
                  if (result != null) {
                     result += avg;
                  } else {
                     result = avg;
                  }
                  totalValues++;
               }
            }
         }
         // A non-null result means at least one cell was counted, so totalValues is never zero
         // here.
         if (result != null) {
            return result / totalValues;
         }
      }
      // Reached for unsupported column types and for columns in which no cell contributed.
      return null;
   }
}
