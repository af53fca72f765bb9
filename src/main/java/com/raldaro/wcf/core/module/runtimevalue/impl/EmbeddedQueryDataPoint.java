/*
 * Data point for an embedded query result, built from a value alone with no renderer. Its property
 * and parent for a given result index are looked up in a ResultsMetadata, and other result details
 * are left to BaseDataPoint.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.module.runtimevalue.datapoint.BaseDataPoint;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DataPoint implementation for embedded queries.
 */
class EmbeddedQueryDataPoint extends BaseDataPoint<Object> {
   private final ResultsMetadata metadata;

   public EmbeddedQueryDataPoint(@Nullable Object value, @NotNull ResultsMetadata metadata) {
      super(value);
      this.metadata = metadata;
   }

   @Nullable
   @Override
   public Property getResultsProperty(int resultIndex) {
      // The caller's index is passed through unchanged.
      return metadata.getProperty(resultIndex);
   }

   @Nullable
   @Override
   public DataObject getResultsParent(int resultIndex) {
      return metadata.getParent(resultIndex);
   }

   public interface ResultsMetadata {
      DataObject getParent(int resultIndex);

      Property getProperty(int resultIndex);
   }
}
