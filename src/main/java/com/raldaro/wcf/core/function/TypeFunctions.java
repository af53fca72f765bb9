package com.raldaro.wcf.core.function;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Collection of type-related functions.
 */
public class TypeFunctions
{
    /**
     * Holds static functions only, so no instances are created.
     */
    private TypeFunctions()
    {
    }

    /**
     * Get the instances of the type specified as the argument.
     * <p/>
     *
     * @param helper function helper
     * @return list of instances of the specified type
     */
    public static List<DataObject> getInstances(@NotNull FunctionHelper helper)
    {
        final Object arg = helper.getArguments().get("type");
        // instanceof is also false for null, so a missing argument gets this same exception.
        if (!(arg instanceof Type))
            throw new IllegalArgumentException("The value for the parameter 'type' must be a type");

        // A new list, so changes to the result do not alter the collection from getInstances.
        return new ArrayList<DataObject>(((Type) arg).getInstances());
    }

    /**
     * Get the instance of the type specified as the first argument that matches the key specified in
     * the second argument. The key must be of the supported type specified for the type.
     * <p/>
     *
     * @param helper function helper
     * @return instance with specified key
     */
    public static DataObject getInstance(@NotNull FunctionHelper helper)
    {
        final Map<String, ?> arguments = helper.getArguments();

        final Object arg = arguments.get("type");
        if (!(arg instanceof Type))
            throw new IllegalArgumentException("The value for the parameter 'type' must be a type");

        // The key is not checked; null or any type is passed on to getInstance unchanged.
        final Object key = arguments.get("key");

        return ((Type) arg).getInstance(key);
    }
}
