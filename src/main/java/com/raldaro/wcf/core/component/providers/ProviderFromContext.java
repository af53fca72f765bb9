/*
 * Resolves keys from a map of context values and passes any key without a non-null value to its
 * parent. getProvider builds the usual chain for an entity: its context map first, then its
 * context inputs, then the default provider.
 */
package com.raldaro.wcf.core.component.providers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.module.ContextManagingEntity;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ProviderFromContext extends BaseContextKeyMetaDataProvider {

    protected final Map<String, Object> context;

    @NotNull
    public static ContextKeyMetaDataProvider getProvider(@NotNull ContextManagingEntity entity) {
        return new ProviderFromContext(entity.getContext(), new ProviderFromContextInputs(entity.getContextInputs()));
    }

    public ProviderFromContext(@NotNull Map<String, Object> context, @NotNull ContextKeyMetaDataProvider parent) {
        super(parent);
        this.context = context;
    }

    @Override
    @NotNull
    public ValueMetaData getMetaData(String contextKey, @NotNull ComponentContext componentContext) {
        Object value = context.get(contextKey);
        if (value != null) {
            // When ContextUtils flags the value as self-referencing for this key, the parent is
            // handed to DataSupport as the resolver, so lookups made while describing the value
            // start past this map instead of reaching the same entry again.
            ContextKeyMetaDataProvider provider = (ContextUtils.isSelfReferencingContextRV(value, contextKey) ? parent : this);
            return DataSupport.getMetaData(value, provider, componentContext);
        }
        // A key mapped to null is treated the same as a missing key.
        return parent.getMetaData(contextKey, componentContext);
    }

}
