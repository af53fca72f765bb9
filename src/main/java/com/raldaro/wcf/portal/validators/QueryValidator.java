/*
 * Validates queries with only the inherited name check; no query checks are added.
 */
package com.raldaro.wcf.portal.validators;

import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.util.LogBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Validator of queries.
 */
public class QueryValidator extends DefinitionValidator<QueryEntity> {
    public QueryValidator(@NotNull LogBuffer log) {
        super(log);
    }
}
