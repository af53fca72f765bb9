/*
 * Declares three overloads that each build a non-null DataPoint from a possibly null value.
 */
package com.raldaro.wcf.core.module.runtimevalue;

import com.raldaro.wcf.core.component.DataRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates instances of {@link DataPoint}
 */
public interface DataPointFactory
{
	@NotNull
	DataPoint createDataPoint(@Nullable Object value);

	/**
	 * The renderer may be null here.
	 */
	@NotNull
	DataPoint createDataPoint(@Nullable Object value, @Nullable final DataRenderer dataRenderer);

	/**
	 * Only this overload carries an exception, and the exception is required.
	 */
	@NotNull
	DataPoint createDataPoint(@Nullable Object value, @Nullable DataRenderer dataRenderer, @NotNull RuntimeValueException exception);
}
