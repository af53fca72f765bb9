package com.raldaro.wcf.core.datasource.dynamic;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSource;

import java.util.Map;

/**
 * The <code>DynamicDataSource</code> interface provides an
 * extension to the data source to provide a way to add, modify
 * or remove parameters from a datasource once it has been initially
 * created.
 */
public interface DynamicDataSource extends DataSource {

    /**
     * Reserved parameter for the id of the old type in a replace scenario
     */
    String OLD_TYPE_ID_PARAMETER = "wcf_oldTypeIdParameter";

    /**
     * Initialize the data source with the parameters
     *
     * @param id the datasource id
     * @param parameters     the data source parameters
     * @throws DataSourceException if the data source cannot be configured.
     */
    void init(String id, Map<String, String> parameters) throws DataSourceException;
}
