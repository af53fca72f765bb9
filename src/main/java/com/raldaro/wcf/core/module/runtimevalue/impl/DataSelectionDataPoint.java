/*
 * Data point for one value of a data selection, holding the runtime value that produced it, its
 * return type, a ResultsMetadata and a working-data index. Index-based accessors read from the
 * metadata, using the stored index in place of the caller's whenever the stored index is not
 * RuntimeValue.NO_INDEX. Unit and label come from the metadata first. When the metadata yields
 * null, they fall back to the property found by asking the runtime value for its metadata against
 * the context's view.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.ProviderFromView;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.runtimevalue.ReturnType;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.BaseDataPoint;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DataSelectionDataPoint extends BaseDataPoint<Object> {
   private final RuntimeValue runtimeValue;
   private final ReturnType returnType;
   private final ResultsMetadata metadata;
   /**
    * Row of the working data this point belongs to, or RuntimeValue.NO_INDEX when the caller's
    * result index should be used instead.
    */
   private final int wdIndex;

   public DataSelectionDataPoint(@Nullable Object value, @Nullable DataRenderer renderer, @Nullable RuntimeValueException exception, @NotNull RuntimeValue runtimeValue,
         @NotNull ReturnType returnType, @NotNull ResultsMetadata metadata, int wdIndex) {
      super(value, renderer, exception);
      this.runtimeValue = runtimeValue;
      this.returnType = returnType;
      this.metadata = metadata;
      this.wdIndex = wdIndex;
   }

   @Nullable
   @Override
   public DataObject getResultsUnit(@NotNull ComponentContext context) {
      // The stored row is passed as the row number, so the unit lookup does not depend on any
      // caller index.
      return getLastUnit(context, runtimeValue, metadata, returnType, wdIndex);
   }

   @Nullable
   @Override
   public String getResultsLabel(@NotNull ComponentContext context) {
      String label = metadata.getLabel();
      // Only a null label from the metadata triggers the fallback; an empty string is returned as
      // is.
      if (label == null) {
         Property property = findPropertyFromMetaData(context, runtimeValue);
         if (property != null) {
            label = property.getName(context.getLocale());
         }
      }
      return label;
   }

   @Nullable
   @Override
   public Property getResultsProperty(int resultIndex) {
      // For example, with wdIndex 2 a request for result 0 reads property 2; with NO_INDEX it
      // reads property 0.
      return metadata.getProperty(wdIndex != RuntimeValue.NO_INDEX ? wdIndex : resultIndex);
   }

   @Nullable
   @Override
   public DataObject getResultsParent(int resultIndex) {
      return metadata.getParent(wdIndex != RuntimeValue.NO_INDEX ? wdIndex : resultIndex);
   }

   @Nullable
   @Override
   public DataObject getResultsMetricObject(int resultIndex) {
      return metadata.getMetricObject(wdIndex != RuntimeValue.NO_INDEX ? wdIndex : resultIndex);
   }

   @Nullable
   @Override
   public Property getResultsMetricProperty(int resultIndex) {
      return metadata.getMetricProperty(wdIndex != RuntimeValue.NO_INDEX ? wdIndex : resultIndex);
   }

   @Nullable
   @Override
   public Property getResultsMetricParentProperty(int resultIndex) {
      return metadata.getMetricParentProperty(wdIndex != RuntimeValue.NO_INDEX ? wdIndex : resultIndex);
   }

   /*
    * Helper method to find the metadata for the given runtime value.
    */
   @Nullable
   private static Property findPropertyFromMetaData(@NotNull ComponentContext context, @NotNull RuntimeValue runtimeValue) {
      Property property = null;
      View view = context.getView();
      // Without a view there is no provider to resolve metadata against, so the result stays null.
      if (view != null) {
         ValueMetaData metaData = runtimeValue.getMetaData(context, new ProviderFromView(view), false);
         property = metaData.getProperty();
      }
      return property;
   }

   @Nullable
   protected static DataObject getLastUnit(@NotNull ComponentContext context, @NotNull RuntimeValue runtimeValue, @NotNull ResultsMetadata workingData,
         @NotNull ReturnType returnType, int rowNumber) {
      // Only value and localized value return types have a unit.
      if (returnType != ReturnType.value && returnType != ReturnType.localizedValue) {
         // Other return types get no unit, and neither the metadata nor the view is consulted.
         return null;
      }

      DataObject unit = workingData.getUnit(rowNumber);
      // The property's unit is used only when the metadata has none for this row.
      if (unit == null) {
         Property property = findPropertyFromMetaData(context, runtimeValue);
         if (property != null) {
            unit = property.getUnit();
         }
      }
      return unit;
   }

   protected interface ResultsMetadata {
      DataObject getUnit(int resultIndex);

      String getLabel();

      Property getProperty(int resultIndex);

      DataObject getParent(int resultIndex);

      DataObject getMetricObject(int resultIndex);

      Property getMetricParentProperty(int resultIndex);

      Property getMetricProperty(int resultIndex);
   }
}
