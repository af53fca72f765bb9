package com.raldaro.wcf.core.context;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class ContextUtils {

    private static final Log LOG = LogFactory.getLog(ContextUtils.class);

    private ContextUtils() {
    }

    /*
        The input map only decides which keys are copied; the values are
        taken from the source context. Null values are skipped.
*/
    public static void copyValidEntries(Map<String, ContextInput> inputs,
                                        Map<String, Object> sourceContext,
                                        Context targetContext) {
        // Iterates the inputs, so source keys that are not inputs are never copied, and target
        // entries for other keys are left untouched.
        for (final String key : inputs.keySet()) {
            final Object value = sourceContext.get(key);

            if (value == null) {
                continue;
            }

            targetContext.put(key, value);
        }
    }

    // copies every source entry whose key is a known input, including null values
    public static void legacyCopyValidEntries(Map<String, ContextInput> inputs,
                                              Map<String, Object> sourceContext,
                                              Context targetContext) {
        // Iterates the source instead, so a null source value overwrites the target entry.
        for (Map.Entry<String, Object> entry : sourceContext.entrySet()) {
            String key = entry.getKey();
            if (inputs.containsKey(key)) {
                targetContext.put(key, entry.getValue());
            }
        }
    }

    /**
     * Copies entries from the provided source context to the context
     * associated with the component. Evaluates runtime values that
     * reside in both the component and source contexts and puts their
     * results in the component context.
     *
     * @param componentContext The <code>ComponentContext</code> object containing the context
     * @param contextInputs    <code>ContextInputs</code> for the context being copied to
     * @param sourceContext    The source context
     * @return A list of required inputs that could not be filled
     */
    public static List<String> fillContext(ComponentContext componentContext,
                                           Map<String, ContextInput> contextInputs,
                                           Map<String, Object> sourceContext) {
        List<String> missing = new ArrayList<String>();
        Context context = componentContext.getContext();
        // The component's own runtime values are evaluated first, then the source's; a source
        // entry therefore replaces a component entry with the same key.
        evaluateRuntimeValues(componentContext, context, context);
        evaluateRuntimeValues(componentContext, sourceContext, context);
        Set<String> keys = context.keySet();
        for (ContextInput input : contextInputs.values()) {
            String key = input.getName();
            // When containsKey finds a key that keySet does not list, the value is put again under
            // the input's name.
            if (context.containsKey(key)) {
                if (!keys.contains(key)) {
                    context.put(key, context.get(key));
                }
            } else if (input.isRequired()) {
                missing.add(key);
            }
        }
        return missing;
    }

    /**
     * Evaluates the runtime values of the source context and puts every
     * entry into the target context. Entries whose evaluation fails are
     * put as null.
     *
     * @param componentContext The context to use for runtime value evaluations
     * @param sourceContext    The context to be evaluated
     * @param context          The target context
     */
    public static void evaluateRuntimeValues(@NotNull ComponentContext componentContext,
                                             @NotNull Map<String, Object> sourceContext,
                                             @NotNull Context context) {
        for (Map.Entry<String, Object> entry : sourceContext.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Only RuntimeValue entries are evaluated; every other value is put as it is.
            if (value instanceof RuntimeValue) {
                try {
                    value = ((RuntimeValue) value).getValue(componentContext);
                } catch (RuntimeValueException e) {
                    LOG.error("Error getting value of context entry with key: " + key, e);
                    // A failed evaluation is logged and stored as null, so the key is still put
                    // and the remaining entries are still copied.
                    value = null;
                }
            }
            context.put(key, value);
        }
    }

    public static boolean isValidContextInput(ContextInput contextInput,
                                              Map<String, ContextInput> contextInputs,
                                              boolean considerAllInputs) {
        // An input whose name is not among contextInputs is never valid.
        ContextInput target = contextInputs.get(contextInput.getName());
        // Unless considerAllInputs is set, only target inputs that are required or have a default
        // value qualify.
        if (target == null ||
                !(considerAllInputs || target.isRequired() || target.getDefaultValue() != null)) {
            return false;
        }
        Type targetType = target.getValueType();
        // The target needs a value type, a compatible list setting, and a value type that the
        // offered input's type can be assigned to.
        return targetType != null &&
                TriState.isAssignable(contextInput.getList(), target.getList()) &&
                TypeSupport.isAssignableFrom(contextInput.getValueType(), targetType);
    }

    public static boolean isValidContextEntry(ContextInput contextInput,
                                              Map<String, Object> context,
                                              ContextKeyMetaDataProvider provider,
                                              ComponentContext componentContext) {
        // The assert is checked only with assertions enabled; otherwise a null context fails at
        // context.get.
        assert context != null : "invalid assumption that context is not null";
        String key = contextInput.getName();
        Object contextEntry = context.get(key);
        // A missing or null entry is never valid.
        if (contextEntry != null) {
            ContextKeyMetaDataProvider providerToUse;
            if (isSelfReferencingContextRV(contextEntry, key)) {

                /*
                  A ContextRuntimeValue that refers to its own key is resolved
                  against the parent provider.
                */

                providerToUse = provider.getParent();
                // Without a parent provider a self-referencing entry cannot be resolved, so it is
                // treated as invalid.
                if (providerToUse == null) {
                    LOG.debug("found self referencing ContextRV but parent provider is null, contextRV: " +
                            ((ContextRuntimeValue) contextEntry).getShortSummary(componentContext.getLocale()) +
                            " provider: " + provider);
                    return false;
                }
            } else {
                providerToUse = provider;
            }
            return isValidInput(contextInput,
                    DataSupport.getMetaData(contextEntry, providerToUse, componentContext));
        }
        return false;
    }

    public static boolean isValidInput(ContextInput contextInput, @NotNull ValueMetaData metaData) {
        // Metadata without a data object type is never a valid input.
        return metaData.getDataObjectType() != null &&
                TriState.isAssignable(contextInput.getList(), metaData.getList()) &&
                TypeSupport.isAssignableFrom(contextInput.getValueType(), metaData.getDataObjectType());
    }

    public static String getKeyForGeneratedContext(ComponentEntity entity,
                                                   @Nullable String actionName,
                                                   String defaultKey) {
        // Falls back to defaultKey when entity is null or has no custom mapping for this key and
        // action.
        String contextKey = defaultKey;
        if (entity != null) {
            String customKey = entity.getGeneratedContextMapping(defaultKey, actionName);
            if (customKey != null) {
                contextKey = customKey;
                LOG.debug("using custom generated context key: " + customKey);
            }
        }
        return contextKey;
    }

    @Nullable
    public static ValueMetaData getMetaDataForKey(@NotNull String contextKey,
                                                  @NotNull Map<String, ContextInput> contextInputs) {
        // Returns null when the key is not an input or the input has no value type.
        ValueMetaData metaData = null;
        ContextInput input = contextInputs.get(contextKey);
        if (input != null) {
            Type dataObjectType = input.getValueType();
            if (dataObjectType != null) {
                metaData = new ValueMetaDataImpl(dataObjectType, input.getList());
            }
        }
        return metaData;
    }

    // See comment in isValidContextEntry for more info on this
    public static boolean isSelfReferencingContextRV(Object value, String key) {
        // The input key is compared to the context key ignoring case.
        return (value instanceof ContextRuntimeValue) &&
                ((ContextRuntimeValue) value).getInputKey().equalsIgnoreCase(key);
    }

}
