package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.module.FunctionWithMap;
import com.raldaro.wcf.core.module.ScriptFunction;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.Nullable;

/**
 * Script function coupled with a map.
 */
public interface ScriptMap extends ScriptFunction, FunctionWithMap {

    /**
     * Qualified name of the map input type of the script.
     * @return qualified name of the map input type
     */
    String getMapInputTypeName();

    
    /**
     * Map input type of the script.
     * @return the map input type, or null if none
     */
    @Nullable
    Type getMapInputType();

    
    /**
     * Sets the type name for the script
     * 
     * @param name qualified name of the type
     */
    void setMapInputType(final String name);
    
}
