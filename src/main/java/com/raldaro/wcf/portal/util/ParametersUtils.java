package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.providers.ProviderFromView;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.function.FunctionManager;
import com.raldaro.wcf.data.wcfdo.TriState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Carries the inputs of a view in request parameters: a parameter named as a context input gives that input's value (the
 * parameter repeated for a list input), converted to the input's type.
 */
public final class ParametersUtils {

    private static final Log LOG = LogFactory.getLog(ParametersUtils.class);

    private ParametersUtils() {
    }

    /**
     * Returns the values the context holds for the view's inputs, by input name; the value of a list input is a list.
     *
     * @param view The view.
     * @param context The context.
     *
     * @return The values, by input name; inputs without a value are left out.
     */
    @NotNull
    public static Map<String, Object> marshalParameters(@NotNull View view, @NotNull Context context) {
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        for (String name : view.getContextInputs().keySet()) {
            Object value = context.get(name);
            if (value != null) {
                parameters.put(name, value);
            }
        }
        return parameters;
    }

    /**
     * Puts the values the request's parameters give for the view's inputs into the context.
     *
     * @param componentContext The context of the request.
     * @param view The view.
     * @param context The context the values are put in.
     *
     * @return <code>true</code> when a value was put.
     */
    public static boolean loadContextFromParameters(@NotNull ComponentContext componentContext, @NotNull View view, @NotNull Context context) {
        boolean updated = false;
        ProviderFromView provider = null;
        for (ContextInput input : view.getContextInputs().values()) {
            String[] values = componentContext.getParameterValues(input.getName());
            if (values == null || values.length == 0) {
                continue;
            }
            if (provider == null) {
                provider = new ProviderFromView(view);
            }
            List<Object> converted = new ArrayList<Object>(values.length);
            for (String value : values) {
                converted.add(convert(componentContext, provider, input, value));
            }
            context.put(input.getName(), input.getList() == TriState.TRUE ? converted : converted.get(0));
            updated = true;
        }
        return updated;
    }

    private static Object convert(ComponentContext componentContext, ProviderFromView provider, ContextInput input, String value) {
        try {
            Object converted = FunctionManager.convert(value, input.getValueType(), provider, componentContext, null);
            return converted == null ? value : converted;
        } catch (DataException e) {
            LOG.warn("The parameter " + input.getName() + " cannot be converted to " + input.getValueType().getName() + ": " + value, e);
            return value;
        }
    }
}
