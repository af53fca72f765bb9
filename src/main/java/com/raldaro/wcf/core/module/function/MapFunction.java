package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.module.FunctionWithMap;

/**
 * Function with a map and an input type.
 */
public interface MapFunction extends FunctionWithMap {
    /**
     * Qualified name of input type of the map function.
     * @return qualified name of the input type
     */
    String getInputTypeName();

    /**
     * Sets the type name for the function
     * 
     * @param name qualified name of the type
     */
    void setInputType(final String name);
}
