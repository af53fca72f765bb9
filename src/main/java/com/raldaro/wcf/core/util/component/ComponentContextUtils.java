package com.raldaro.wcf.core.util.component;

import com.raldaro.wcf.core.component.ComponentContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentContextUtils {

    private ComponentContextUtils() {
    }

    /**
     * @param key
     * @param componentContext
     * @return string value from componentContext
     */
    @Nullable
    public static String getParameterOrAttribute(@NotNull String key, @NotNull ComponentContext componentContext) {
        String result;
        //Priority is given to request parameters
        result = componentContext.getParameter(key);
        // A request parameter takes priority, and the attribute is read only when it is absent.
        // The attribute must be a String, otherwise the cast throws. Returns null when neither is
        // set.
        if (result == null) {
            result = (String) componentContext.getAttribute(key);
        }
        return result;
    }

}
