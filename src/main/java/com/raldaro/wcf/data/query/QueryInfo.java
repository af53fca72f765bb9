package com.raldaro.wcf.data.query;

import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps and provides WCF core related information needed to execute a query. For opened
 * metrics (Rule) you should use the arguments in order to retrieve the value at the right
 * time.
 */
public interface QueryInfo {
    /**
     * Gets a representation of the WCF query. This is a way to get notified from what query the request
     * is coming from.
     *
     * @return the query to be executed
     */
    @NotNull
    ConfigurableQuery getQuery();

    /**
     * @return the time range for which data should be fetched.
     */
    @NotNull
    SpecificTimeRange getTimeRange();

    /**
     * @return the root object of the query execution, or null if there is none
     */
    @Nullable
    Object getRoot();

    /**
     * @return a map of all the WCF arguments passed to the query execution.
     */
    @NotNull
    Map<String, ?> getArguments();

    /**
     * @return true to enable execute.trace messages during query execution, to aid in troubleshooting.
     */
    boolean isTraceEnabled();

    /**
     * Trace/Log relevant debug info to the WCF console.
     *
     * @param message An occurance in the execution of this code to report for troubleshooting purposes
     *                String cannot be null.
     */
    void trace(@NotNull String message);
}
