package com.raldaro.wcf.core.module.runtimevalue;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is a wrapper around another value. It represents a data value that has been or could be
 * retrieved. It also contains information about the unit from which the value was retrieved, the
 * {@link DataRenderer} which should be used to render it, and any (non-fatal) {@link Exception exception}
 * that may have occurred when retrieving it.
 */
public interface DataPoint
{
	/** 
	 * Returns an "undecorated" value for this data point. If this DataPoint has the value of InsufficientDataSentinel.NODATA (which represents that there was
	 * a lack of underlying data in a time series) then this method returns InsufficientDataSentinel.NODATA sentinel.
	 */
	Object getValue(@NotNull ComponentContext componentContext);

	/**
	 * Returns the "real" value of this data point. If this DataPoint has the value of
	 * InsufficientDataSentinel.NODATA (which represents that there was a lack of underlying data
	 * in a time series) then this method returns null and clears this DataPoint's exception so
	 * that caches can store these values. The exception must be set to not have this happen
	 * and to preserve the InsufficientDataSentinel.NODATA value.
	 */
	@Nullable
	Object getRealValue(final @NotNull ComponentContext componentContext) throws RuntimeValueException;

	/** Returns the data renderer specified when this value was created. */
	@NotNull
	DataRenderer getRenderer(final @NotNull ComponentContext componentContext);

	/**
	 * Renderer for a numeric metric; metricName may be null, and the result is never null.
	 */
	@NotNull
	DataRenderer getMetricNumberRenderer(@NotNull final ComponentContext componentContext, @Nullable String metricName);

	/** Whether the value is null, or represents null (e.g. NODATA) */
	boolean isNull();

	/** If there was an exception when obtaining this value, returns that information. Otherwise returns null. */
	@Nullable
	RuntimeValueException getException();

	/**
	 * Never returns null, so a null or NODATA value must still render to some string.
	 */
	@NotNull
	String getRenderedText(final @NotNull ComponentContext componentContext);

	/**
	 * renderConfig may be null; the overloads without it take no render config.
	 */
	@NotNull
	String getRenderedText(final @NotNull ComponentContext componentContext,  final @Nullable RenderConfig renderConfig);

	void renderHTML(final @NotNull RenderContext renderContext, final @NotNull Appendable htmlBuilder) throws IOException;

	void renderHTML(final @NotNull RenderContext renderContext, final @NotNull Appendable htmlBuilder,  final @Nullable RenderConfig renderConfig) throws IOException;

	void renderAJAX(final @NotNull RenderContext renderContext) throws IOException;

	void renderAJAX(final @NotNull RenderContext renderContext, final @Nullable RenderConfig renderConfig) throws IOException;

	void renderPDF(final @NotNull RenderPDFContext renderContext) throws IOException;

	void renderPDF(final @NotNull RenderPDFContext renderContext, final @Nullable RenderConfig renderConfig) throws IOException;

	void renderExcel(final @NotNull ExcelContext excelContext);

	/**
	 * Overload that also takes an optional render config and the parent row and column numbers.
	 */
	void renderExcel(final @NotNull ExcelContext excelContext, final @Nullable RenderConfig renderConfig, final int parentRowNumber, final int parentColumnNumber);

	void renderXML(final @NotNull XmlContext xmlContext) throws IOException;

	/**
	 * This and the results accessors below may return null, so callers must check before use.
	 */
	@Nullable
	DataObject getResultsUnit(final @NotNull ComponentContext componentContext);

	@Nullable
	String getResultsLabel(final @NotNull ComponentContext componentContext);

	/**
	 * The metric index overloads may return null for any index.
	 */
	@Nullable
	Property getResultsProperty(final int metricIndex);

	@Nullable
	DataObject getResultsParent(final int metricIndex);

	@Nullable
	Property getResultsMetricProperty(int metricIndex);

	@Nullable
	Property getResultsMetricParentProperty(int metricIndex);

	@Nullable
	DataObject getResultsMetricObject(int metricIndex);
}
