/*
 * A numeric input view component that keeps one Number in the component context under a generated
 * "value" key for its view. Construction reads the precision from configuration.
 * initComponentContext seeds the context from the configured default only when no number is
 * already there. Form submissions and actions parse the request parameter named by the component's
 * GUID with a locale number format and overwrite the stored value, and getValueAsText formats the
 * value back with the same kind of format. Configured minimum and maximum values are evaluated
 * against each context when asked for.
 */
package com.raldaro.wcf.components.input.context;

import com.raldaro.wcf.components.input.NumberComponent;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.NumberUtils;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NumberInputComponent extends BaseInputComponent implements NumberComponent {

    private static final Log LOG = LogFactory.getLog(NumberInputComponent.class);
    /**
     * Number of fraction digits from the "precision" setting. Whether it is zero is passed to
     * NumberUtils.getNumberFormat for both parsing and display, so input and output always agree.
     */
    private int precisionDigit;

    public NumberInputComponent(BaseViewComponent.Builder builder) {
        super(builder);
        // Loaded here so precisionDigit is set before any context is initialised or any input is
        // parsed.
        reloadViewConfiguration();
    }

    @Override
    protected void reloadViewConfiguration() {
        ConfigDataObject config = getConfiguration();
        precisionDigit = config.getInt("precision");
        assert precisionDigit >= 0;
    }

    @Override
    protected void initComponentContext(@NotNull final ComponentContext componentContext) {
        Number inputValue = getContextValue(componentContext);
        // A number already in the context is kept. Only a missing or non-numeric entry is replaced
        // by the configured default, which may itself be null.
        if (inputValue == null) {
            ConfigDataObject config = getConfiguration();
            addToContext(componentContext, (Number) config.get("value"));
        }
    }

    @Override
    public void processFormInput(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages) {
        updateContextFromInput(componentContext, getGuid());
    }

    @Nullable
    @Override
    public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        // Actions reuse the form-input path, so the GUID-named parameter is parsed exactly as on a
        // form submit.
        return updateContextFromInput(actionContext, getGuid()) ? getReaction("update") : REDRAW;
    }

    @Override
    public String getValueAsText(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config) {
        Number value = getContextValue(componentContext);
        if (value == null)
            return "";
        // An absent value gives an empty string; otherwise the value is formatted for the user's
        // locale with the same precision choice used when parsing.
        return NumberUtils.getNumberFormat(componentContext.getUserLocale(), precisionDigit == 0).format(value);
    }

    @Override
    public int getPrecisionDigit() {
        return precisionDigit;
    }

    @Override
    @Nullable
    public String getType(@NotNull ComponentContext componentContext) {
        return null;
    }

    @Override
    @NotNull
    public Number getTypeMin(@NotNull ComponentContext componentContext) {
        // Always throws IllegalStateException. Limits for this component come from
        // getConfiguredMin and getConfiguredMax instead.
        throw new IllegalStateException("This method should not be invoked");
    }

    @Override
    @NotNull
    public Number getTypeMax(@NotNull ComponentContext componentContext) {
        throw new IllegalStateException("This method should not be invoked");
    }

    @Override
    @Nullable
    public Number getConfiguredMin(@NotNull ComponentContext componentContext) {
        ConfigDataObject config = getConfiguration();
        Number min = null;
        try {
            // The "minValue" property is evaluated against the given context. A
            // RuntimeValueException is logged and treated as no minimum, so null is returned.
            min = PropertyAccessor.getNumber(componentContext, config, "minValue");
        } catch (RuntimeValueException e) {
            LOG.warn("Error evaluating min value properties");
        }
        return min;
    }

    @Override
    @Nullable
    public Number getConfiguredMax(@NotNull ComponentContext componentContext) {
        ConfigDataObject config = getConfiguration();
        Number max = null;
        try {
            // Same rule as the minimum: an evaluation failure is logged and yields null.
            max = PropertyAccessor.getNumber(componentContext, config, "maxValue");
        } catch (RuntimeValueException e) {
            LOG.warn("Error evaluating max value properties");
        }
        return max;
    }

    private void addToContext(@NotNull ComponentContext componentContext, @Nullable Number value) {
        // Built from the view with no group and the name "value". getContextValue must build the
        // identical key so both methods share one entry.
        final String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), null, "value");
        componentContext.getContext().put(contextKey, value);
    }

    @Nullable
    private Number getContextValue(@NotNull ComponentContext componentContext) {
        final String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), null, "value");
        Object contextObj = componentContext.getContext().get(contextKey);
        // Context entries may be lazy RuntimeValues. They are evaluated against this context, and
        // a failure counts as no value, as does any result that is not a Number.
        if (contextObj instanceof RuntimeValue) {
            try {
                contextObj = ((RuntimeValue)contextObj).getValue(componentContext);
            } catch (RuntimeValueException e) {
                LOG.info("Can't evaluate RuntimeValue in the context", e);
                contextObj = null;
            }
        }
        if (contextObj instanceof Number) {
            return (Number) contextObj;
        } else {
            return null;
        }
    }

    private boolean updateContextFromInput(@NotNull ComponentContext componentContext, @NotNull String name) {
        // A missing, empty or whitespace-only parameter stores null and clears the value.
        // Otherwise the trimmed text is parsed from index 0 with the same locale format used for
        // display.
        String value = StringUtils.trimToNull(componentContext.getParameter(name));
        addToContext(componentContext,
            value == null ? null : NumberUtils.getNumberFormat(componentContext.getUserLocale(), precisionDigit == 0).parse(value, new ParsePosition(0))
            );
        return true;
    }
}
