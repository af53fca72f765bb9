/*
 * Forwards every lookup to a replaceable delegate: with no entity it is the shared default
 * provider, otherwise a ProviderFromDynamicContext built from the entity. Both getMetaData and
 * getParent pass straight through, so getParent reports the delegate's parent rather than the
 * delegate itself.
 */
package com.raldaro.wcf.core.component.providers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.ComponentEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProviderFromComponentEntity implements ContextKeyMetaDataProvider {

    /**
     * Not final because setComponentEntity swaps it.
     */
    private ContextKeyMetaDataProvider contextProvider;

    public ProviderFromComponentEntity(@Nullable ComponentEntity componentEntity) {
        if (componentEntity == null) {
            contextProvider = DefaultMetaDataProvider.INSTANCE;
        } else {
            createParentProvider(componentEntity);
        }
    }

    /**
     * Replaces the delegate, so later lookups use the new entity; a wrapper built with null stops
     * using the default provider once this is called.
     */
    public void setComponentEntity(@NotNull ComponentEntity componentEntity) {
        createParentProvider(componentEntity);
    }

    @Override
    @NotNull
    public ValueMetaData getMetaData(String contextKey, @NotNull ComponentContext componentContext) {
        return contextProvider.getMetaData(contextKey, componentContext);
    }

    @Override
    @Nullable
    public ContextKeyMetaDataProvider getParent() {
        return contextProvider.getParent();
    }

    private void createParentProvider(@NotNull ComponentEntity componentEntity) {
        contextProvider = new ProviderFromDynamicContext(componentEntity);
    }

}
