/*
 * Wraps a value and its renderer as a data point whose result details are all read from a
 * ResultsMetadata supplied at construction: unit, label, property, parent, metric object and
 * metric properties. Each accessor forwards to that one metadata object, so a single set of
 * details describes the whole result. The index arguments are not passed on, so every index gets
 * the same answer.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.BaseDataPoint;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data point whose results metadata is supplied by a {@link ResultsMetadata}.
 */
class DataObjectDataPoint extends BaseDataPoint<Object> {
   /**
    * Holds the source of all result details. It is set once in the constructor and never replaced.
    */
   private final ResultsMetadata metadata;

   public DataObjectDataPoint(@Nullable Object value, @NotNull DataRenderer renderer, @NotNull ResultsMetadata metadata) {
      super(value, renderer);
      this.metadata = metadata;
   }

   @Nullable
   @Override
   public DataObject getResultsUnit(@NotNull ComponentContext context) {
      return metadata.getUnit(context);
   }

   @Nullable
   @Override
   public Property getResultsProperty(int resultIndex) {
      // The result index is ignored here and in the other index-taking accessors, so index 0 and
      // index 5 return the same property.
      return metadata.getProperty();
   }

   @Nullable
   @Override
   public String getResultsLabel(@NotNull ComponentContext context) {
      return metadata.getLabel(context);
   }

   @Nullable
   @Override
   public DataObject getResultsParent(int resultIndex) {
      return metadata.getParent();
   }

   @Nullable
   @Override
   public Property getResultsMetricProperty(int resultIndex) {
      return metadata.getMetricProperty();
   }

   @Nullable
   @Override
   public Property getResultsMetricParentProperty(int index) {
      return metadata.getMetricParentProperty();
   }

   @Nullable
   @Override
   public DataObject getResultsMetricObject(int resultIndex) {
      return metadata.getMetricObject();
   }

   /**
    * Expose metadata from the results
    */
   protected interface ResultsMetadata {
      @Nullable
      DataObject getUnit(@NotNull ComponentContext context);

      @Nullable
      Property getProperty();

      String getLabel(@NotNull ComponentContext context);

      @Nullable
      DataObject getParent();

      @Nullable
      Property getParentProperty();

      @Nullable
      Property getMetricParentProperty();

      @Nullable
      Property getMetricProperty();

      @Nullable
      DataObject getMetricObject();
   }
}
