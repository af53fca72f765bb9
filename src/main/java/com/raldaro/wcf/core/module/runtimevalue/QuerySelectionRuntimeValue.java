/*
 * Declares a data selection holding a query string and a flag for iterating over the first
 * parameter, plus three string key constants.
 */
package com.raldaro.wcf.core.module.runtimevalue;

public interface QuerySelectionRuntimeValue extends DataSelectionRuntimeValue
{
	String CURRENT_PARAMETER_KEY = "currentParameter";
	String CURRENT_PARAMETER_QUERY = "currentParameterQuery";
	String QUERY_ID_NAME = "queryId";

	String getQuery();

	void setQuery(final String query);

	boolean isIterateOverFirstParameter();

	void setIterateOverFirstParameter(final boolean iterateOverFirstParameter);
}
