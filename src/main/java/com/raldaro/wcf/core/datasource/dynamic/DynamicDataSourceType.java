package com.raldaro.wcf.core.datasource.dynamic;

import com.raldaro.wcf.data.datasource.DataSourceType;

/**
 * The <code>DynamicDataSourceType</code> represents a datasource type
 * that allows datasource parameters to be modified at a later date.
 */
public interface DynamicDataSourceType extends DataSourceType{

    /**
     * REMOTE and LOCAL are the two values declared alongside the TYPE name.
     */
    String TYPE = "datasourceDynamicType";
    String REMOTE = "remote";
    String LOCAL = "local";

}
