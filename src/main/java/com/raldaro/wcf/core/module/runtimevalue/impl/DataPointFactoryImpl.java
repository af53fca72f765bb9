/*
 * Builds data points by wrapping the given value in a SimpleDataPoint, optionally with a renderer
 * and an exception. Each overload forwards its arguments to the matching SimpleDataPoint
 * constructor, so every call makes a new point.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.DataPointFactory;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default implementation of a DataPoint factory. See {@link DataPointFactory}.
 */
public class DataPointFactoryImpl implements DataPointFactory {
   @NotNull
   @Override
   public DataPoint createDataPoint(@Nullable Object value) {
      return new SimpleDataPoint(value);
   }

   @NotNull
   @Override
   public DataPoint createDataPoint(@Nullable Object value, @Nullable DataRenderer renderer) {
      return new SimpleDataPoint(value, renderer);
   }

   @NotNull
   @Override
   public DataPoint createDataPoint(@Nullable Object value, @Nullable DataRenderer renderer, @NotNull RuntimeValueException exception) {
      // The exception is handed to the point together with the value, which may be null.
      return new SimpleDataPoint(value, renderer, exception);
   }
}
