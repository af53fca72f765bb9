package com.raldaro.wcf.data.query;

/**
 * A Condition represents a specific test that must be met to include a result in the returned results
 */
public interface Condition {
}
