package com.raldaro.wcf.core.module.runtimevalue;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.util.HasLocalizedSummary;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A RuntimeValue represents an item in an expression that is constructed to be rendered
 * to the screen.
 */
public interface RuntimeValue extends Cloneable, HasLocalizedSummary
{
	/**
	 * no index selected
	 */
	int NO_INDEX = -1;

	/**
	 * Returns the ID of the renderer to be used by default for components that reference this RuntimeValue.
	 */
	String getRendererId();

	/** Sets the id of the renderer to be used by default for components that reference this RuntimeValue. */
	void setRendererId(final @Nullable String rendererId);

	/** Returns true if this runtimeValue allows parameters. If not, the list returned by getParameters should be empty. */
	boolean allowsParameters();

	/** Returns the parameters for this RuntimeValue. This list is empty if allowsParameters() returns false. */
	@NotNull
	List<?> getParameters();

	/** Sets this RuntimeValue's parameters. If there are too many or too few parameters, or parameters of the wrong type, throws an exception. */
	void setParameters(final @NotNull List<?> newParameters);

	/** Returns true if this RuntimeValue allows setting its onNull RuntimeValue. */
	boolean allowsOnNull();

	/** Returns the onNull runtime value, or null if not enabled. */
	@Nullable
	RuntimeValue getOnNull();

	/** Sets the onNull runtime value. Throws an exception if not allowed. */
	void setOnNull(final @Nullable RuntimeValue newOnNull) throws RuntimeValueException;

	/**
	 * Visitor entry point; RuntimeValueVisitor has one visit overload for each subtype.
	 */
	void accept(RuntimeValueVisitor visitor);

	/** Gets the raw value, with a value of null indicating a null value. Does NOT make sure it has the renderer specified by this RuntimeValue. This method may throw an exception. */
	@Nullable
	Object getValue(final @NotNull ComponentContext componentContext) throws RuntimeValueException;

	/**
	 * Same as the one-argument form, but evaluated over timeRange; a null timeRange is allowed.
	 */
	@Nullable
	Object getValue(final @NotNull ComponentContext componentContext, final @Nullable TimeRange timeRange) throws RuntimeValueException;

	/** Gets this RuntimeValue's data point. Will not return a null DataPoint, but may return an DataPoint with a null value. */
	@NotNull
	DataPoint getDataPoint(final @NotNull ComponentContext componentContext);

	/**
	 * Time range overload of getDataPoint; it still never returns null, and timeRange may be null.
	 */
	@NotNull
	DataPoint getDataPoint(final @NotNull ComponentContext componentContext, final @Nullable TimeRange timeRange);

	/**
	 * Array form for values that yield several points; the array itself is never null.
	 */
	@NotNull
	DataPoint[] getDataPoints(final @NotNull ComponentContext componentContext);

	@NotNull
	DataPoint[] getDataPoints(final @NotNull ComponentContext componentContext, final @Nullable TimeRange timeRange);

	@NotNull
	ValueMetaData getMetaData(final @NotNull ComponentContext componentContext, final @NotNull ContextKeyMetaDataProvider contextKeyMetaDataProvider, final boolean forEdit);

	void renderXmlId(final @NotNull Writer writer) throws IOException;

	/**
	 * Redeclares Object.clone as public with a RuntimeValue return type, so callers need no cast
	 * and implementations must make clone public.
	 */
	RuntimeValue clone();
}
