package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Perform data operations.
 */
public abstract class OperationRuntimeValue extends SimpleRuntimeValue
{
	/**
	 * Operation.
	 */
	protected Operation operation;
	
	/**
	 * Get the operation.
	 * 
	 * @return the operation
	 */
	public Operation getOperation()
	{
		return operation;
	}
	
	/**
	 * Set the operation.
	 * 
	 * @param operation
	 *         the operation
	 */
	public void setOperation(final Operation operation)
	{
		// There is no null check. Every delegating method below dereferences operation, so it must
		// be set before the value is used.
		this.operation = operation;
	}
	
	@Override
	protected Object getRawValue(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange)
		throws RuntimeValueException
	{
		// The time range passed on comes from getTimeRange rather than the possibly null argument,
		// because evaluate declares its range as not null.
		return operation.evaluate(componentContext, getTimeRange(componentContext, timeRange));
	}
	
	/**
	 * Get the meta data for this data operation runtime value.
	 * 
	 * @param componentContext
	 *         the component context for the MD_TYPE metadata key
	 * @param provider
	 *         the provider is used to cache derived information that is not specific to the request
	 * @return the meta data
	 */
	@NotNull
	public ValueMetaData getMetaData(@NotNull final ComponentContext componentContext,
									 @NotNull final ContextKeyMetaDataProvider provider,
									 boolean ignoreRenderer)
	{
		// The ignoreRenderer flag is not passed on, so the operation alone decides the metadata.
		return operation.getMetaData(componentContext, provider);
	}
	
	/* (non-Javadoc)
	 * @see com.raldaro.wcf.core.module.runtimevalue.RuntimeValue#renderXmlId(java.io.Writer)
	 */
	public void renderXmlId(@NotNull final Writer out) throws IOException
	{
		// The XML id and the summaries are exactly what the operation writes or returns. This
		// class adds nothing to them.
		operation.renderXmlId(out);
	}
	
	/**
	 * Get a short summary of the operation.
	 * 
	 * @param locale
	 *         the locale for i18n messages
	 * @return a short summary
	 */
	@NotNull
	public String getShortSummary(@NotNull Locale locale)
	{
		return operation.getShortSummary(locale);
	}
	
	/**
	 * Render an html string that describes the runtime value the is used in the designer page.
	 * This would include things like parameter names.
	 * 
	 * @param out
	 *         the appendable for the value id
	 * @param currentModule
	 *         the current module design context
	 * @param actionPath
	 *         the current action path context
	 * @param componentContext
	 *         the component context containing settings (including literals)
	 * @throws IOException if a write failure occurs
	 */
	public void renderLongHtmlSummary(@NotNull Appendable out,
									  @NotNull Module currentModule,
									  @NotNull String actionPath,
									  @NotNull ComponentContext componentContext)
			throws IOException
	{
		operation.renderLongHtmlSummary(out, currentModule, actionPath, componentContext);
	}
}
