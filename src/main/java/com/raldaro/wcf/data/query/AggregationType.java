package com.raldaro.wcf.data.query;

/**
 * Defines the predefined aggregation types.
 */
public enum AggregationType {
    /**
     * Only count documents a value type (Long); these state none.
     */
    max, min, sum, average, averageSamples,
    /**
     * The aggregation value should be a Long.
     */
    count
}
