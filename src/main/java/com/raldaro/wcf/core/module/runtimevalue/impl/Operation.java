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
 * Perform some data operation.
 */
public interface Operation
{
	/**
	 * Get the result of the operation.
	 * 
	 * @param componentContext
	 *         the component context
	 * @param timeRange
	 *         the time range used for this operation
	 * @return the operation result
	 * @throws com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException if the operation failed
	 */
	@Nullable
	Object evaluate(@NotNull ComponentContext componentContext,
					@NotNull TimeRange timeRange) throws RuntimeValueException;
	
	/**
	 * Get the meta data for this data operation.
	 * 
	 * @param componentContext
	 *         the component context for the MD_TYPE metadata key
	 * @param provider
	 *         the provider is used to cache derived information that is not specific to the request
	 * @return the meta data
	 */
	@NotNull
	ValueMetaData getMetaData(@NotNull ComponentContext componentContext,
							  @NotNull ContextKeyMetaDataProvider provider);
	
	/**
	 * Render the value id for this runtime value. The value id is a unique identifier
	 * and should not be displayed to users. The value id is used with the provider
	 * id to construct property paths.
	 * 
	 * @param out
	 *         the appendable for the value id
	 * @throws IOException if a write failure occurs
	 */
	void renderXmlId(@NotNull final Writer out) throws IOException;
	
	/**
	 * Get a short summary of the operation.
	 * 
	 * @param locale
	 *         the locale for i18n messages
	 * @return a short summary
	 */
	@NotNull
	String getShortSummary(@NotNull Locale locale);
	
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
	 * @param ccontext
	 *         the component context containing settings (including literals)
	 * @throws IOException if a write failure occurs
	 */
	void renderLongHtmlSummary(@NotNull Appendable out,
							   @NotNull Module currentModule,
							   @NotNull String actionPath,
							   @NotNull ComponentContext ccontext) throws IOException;
}
