package com.raldaro.wcf.services.sqlparser;

/**
 * Enumeration of possible database types for SQL parsing
 */
public enum DatabaseType {
    /**
     * The constant names are lowercase, and valueOf is case-sensitive, so input must match
     * exactly.
     */
    tsql,
    oracle,
    udb,
    mysql,
    auto;
}
