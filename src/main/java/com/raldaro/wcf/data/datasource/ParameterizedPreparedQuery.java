/*
 * A prepared query that also accepts a PreparedQueryContext through init.
 */
package com.raldaro.wcf.data.datasource;

public interface ParameterizedPreparedQuery extends PreparedQuery
{
	void init(PreparedQueryContext context);
}
