/*
 * Gives the context keys and time range keys available inside a stored entity, starting from the
 * default key sets and adding the names of the entity's context inputs and the keys of its
 * context. Meta data of a key and the parent provider are delegated to the provider that
 * ProviderFromContext returns for the same entity, made once in the constructor. Time range keys
 * of context entries are found by asking that meta data for each entry's type, so both lookups
 * work on one entity.
 */
package com.raldaro.wcf.portal.editors;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.ProviderFromContext;
import com.raldaro.wcf.core.module.ContextManagingEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The keys that a stored entity provides to what it contains or runs: its context inputs and
 * context entries, on top of the keys that hold everywhere.
 */
public final class KeyProviderFromContext implements ContextKeyProvider {
    private final ContextManagingEntity entity;
    private final ContextKeyMetaDataProvider provider;

    private KeyProviderFromContext(@NotNull ContextManagingEntity entity) {
        this.entity = entity;
        this.provider = ProviderFromContext.getProvider(entity);
    }

    @NotNull
    public static ContextKeyProvider getKeyProvider(@NotNull ContextManagingEntity entity) {
        // A new provider is made on each call; nothing is shared between calls for the same
        // entity.
        return new KeyProviderFromContext(entity);
    }

    @NotNull
    public Set<String> getContextKeys(@NotNull ComponentContext componentContext, boolean canUseCurrentParameter) {
        // The default provider returns a new set, so adding to it leaves the default keys
        // untouched; a key that is both an input and a context entry appears once.
        Set<String> keys = DefaultKeyProvider.INSTANCE.getContextKeys(componentContext, canUseCurrentParameter);
        keys.addAll(entity.getContextInputs().keySet());
        keys.addAll(entity.getContext().keySet());
        return keys;
    }

    @NotNull
    public Set<String> getTimeRangeKeys(@NotNull ComponentContext componentContext) {
        Set<String> keys = DefaultKeyProvider.INSTANCE.getTimeRangeKeys(componentContext);
        // Inputs are judged by their declared value type, while context entries below are judged
        // by the type their meta data resolves to.
        for (ContextInput input : entity.getContextInputs().values()) {
            if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_TIME_RANGE, input.getValueType())) {
                keys.add(input.getName());
            }
        }
        for (String key : entity.getContext().keySet()) {
            if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_TIME_RANGE,
                    getMetaData(key, componentContext).getDataObjectType())) {
                keys.add(key);
            }
        }
        return keys;
    }

    @NotNull
    public ValueMetaData getMetaData(String contextKey, @NotNull ComponentContext componentContext) {
        return provider.getMetaData(contextKey, componentContext);
    }

    @Nullable
    public ContextKeyMetaDataProvider getParent() {
        return provider.getParent();
    }
}
