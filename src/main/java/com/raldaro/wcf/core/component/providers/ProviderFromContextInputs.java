/*
 * Describes keys from a map of declared context inputs through ContextUtils.getMetaDataForKey, and
 * passes any key it gets a null result for to its parent. The public constructor ends the chain at
 * the default provider; subclasses may supply a different parent.
 */
package com.raldaro.wcf.core.component.providers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.ContextInput;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ProviderFromContextInputs extends BaseContextKeyMetaDataProvider {

    /**
     * Kept by reference, not copied, so later changes to the caller's map are seen by later
     * lookups.
     */
    protected final Map<String, ContextInput> inputs;

    public ProviderFromContextInputs(Map<String, ContextInput> inputs) {
        this(inputs, DefaultMetaDataProvider.INSTANCE);
    }

    protected ProviderFromContextInputs(Map<String, ContextInput> inputs, ContextKeyMetaDataProvider parent) {
        super(parent);
        this.inputs = inputs;
    }

    @Override
    @NotNull
    public ValueMetaData getMetaData(String contextKey, @NotNull ComponentContext componentContext) {
        ValueMetaData md = ContextUtils.getMetaDataForKey(contextKey, inputs);
        if (md != null) {
            return md;
        }
        return parent.getMetaData(contextKey, componentContext);
    }

}
