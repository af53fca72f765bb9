package com.raldaro.wcf.core.component;

import org.jetbrains.annotations.Nullable;

/**
 * The base interface for parameter providers.
 */
public interface ParametersProvider
{
    /**
     * Gets the value of a parameter from the request.
     * <p/>
     * This method only works with string values, use {@link #getParameterValues(String)} instead to retrieve parameters
     * that contain multiple values.
     *
     * @param name the name of the parameter to retrieve.
     * @return a string representation of the parameter.
     */
    @Nullable
    String getParameter(String name);

    /**
     * Gets an array of values of the requested parameter from the request.
     *
     * @param name the name of the parameter to retrieve.
     * @return an array of string representation of the parameter.
     */
    @Nullable
    String[] getParameterValues(String name);
}
