package com.raldaro.wcf.publicapi.code;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.progress.ProgressTrackerWithDataSupport;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface which provides a bucket of functionality for functions. </p>
 * For general functionality see the methods in <tt>CodeHelper</tt>.
 */
public interface FunctionHelper extends CodeHelper {

    /**
     * Gets the set of arguments provided to the function invocation.
     *
     * @return map of arguments
     */
    @NotNull
    public Map<String, ?> getArguments();

    /**
     * Gets the function ID
     *
     * @return function ID which this helper is associated with.
     */
    @Nullable
    public String getFunctionId();

    /**
     * Gets the current view ID associated with this function, or null if it does not have one.
     *
     * @return current view ID associated with this function, or null if it does not have one.
     */
    @Nullable
    public String getViewId();

    /**
     * Gets the theme name.
     *
     * @return theme name
     */
    @NotNull
    public String getThemeName();

    /**
     * Gets the theme size.
     *
     * @return theme size
     */
    @NotNull
    public String getThemeSize();

    /**
     * Gets the specific time range taking "End at Last Data Point" into consideration if appropriate.
     * @return specific time range that will return data based on the very last datapoint for a trend to especially have a more consistent start time.
     */
    @NotNull
    public SpecificTimeRange getSpecificTimeRangeForCharting();
    
    
    /**
     * Invokes a function in the background. The returned tracker can be used for cancellation, polling and progress.
     * @param module qualified name of a function script
     * @param infoSettings settings for tracking the progress invoking the function script
     * @param params parameters the function expects  
     * @return tracker for the background invocation
     * @throws FunctionInvocationException If function is not found or cannot be invoked.
     */
    @NotNull
    public ProgressTrackerWithDataSupport invokeFunctionInBackground( @NotNull String module, @Nullable ProgressTrackerInfo infoSettings, Object... params ) throws FunctionInvocationException;
      
    /**
     * Executes a query in the background. The returned tracker can be used for cancellation, polling and progress.
     * @param queryName qualified name of a query
     * @param infoSettings settings for tracking the progress executing the query
     * @param params parameters the query expects
     * @return tracker for the background execution
     * @throws DataSourceException If the query cannot be found or if an error occurs in invoking the query
     */
    @NotNull
    public ProgressTrackerWithDataSupport invokeQueryInBackground( @NotNull String queryName, @Nullable ProgressTrackerInfo infoSettings, Object... params ) throws DataSourceException;
        
    /**
     * Sends a message on behalf of the invoking user.
     * @param userName username to send the message to
     * @param sender sending user
     * @param text text of the message
     * @param messageType type of the message
     * @param expiryDate time the message expires.
     * @param transformMap map of transformable properties (e.g. tokens for formatting templates)
     */
    public void sendMessage( @NotNull String userName, @NotNull String sender, @Nullable String text, @NotNull String messageType, long expiryDate, @Nullable Map<String, Object> transformMap );   
}
