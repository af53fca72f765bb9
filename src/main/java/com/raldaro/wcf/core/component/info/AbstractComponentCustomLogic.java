package com.raldaro.wcf.core.component.info;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentCustomLogic;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for custom logic. It keeps the component info handed to init, and both context meta data
 * lookups fail unless a subclass overrides them.
 */
public abstract class AbstractComponentCustomLogic implements ComponentCustomLogic
{
    protected ComponentInfo componentInfo;

    @Override
    public void init(@NotNull ComponentInfo info)
    {
        // componentInfo stays null until init runs, so subclasses must not read it earlier.
        this.componentInfo = info;
    }

    /**
     * This returns generated context meta data. The default implementation throws an IllegalStateException.
     *
     * @param actionName name of the action.
     *
     * @param key generated context key.
     *
     * @param componentEntity component entity
     *
     * @param provider context meta data provider
     *
     * @param componentContext component context
     */
    @Override
    public ValueMetaData getGeneratedContextKeyMetaData(@Nullable String actionName, @NotNull String key, @NotNull ComponentEntity componentEntity,
            @NotNull ContextKeyMetaDataProvider provider, @NotNull ComponentContext componentContext)
    {
        // Throwing instead of returning null makes a component that has generated context but no
        // override fail at the first lookup, not later on missing meta data.
        throw new IllegalStateException("getGeneratedContextKeyMetaData() called unexpectedly");
    }

    /**
     * This method returns meta data for a context key defined in a wcf.
     * The default implementation throws an IllegalStateException.
     *
     * @param componentContext component context
     *
     * @param contextKey    context key
     *
     * @param componentEntity     wcf
     *
     * @return Value meta data
     */
    @Override
    public ValueMetaData getDynamicContextKeyMetaData(ComponentContext componentContext, @NotNull String contextKey,
            @NotNull ComponentEntity componentEntity)
    {
        throw new IllegalStateException("getDynamicContextKeyMetaData() called unexpectedly");
    }

    /**
     * The default leaves pendingInputs exactly as given.
     */
    @Override
    public void updatePendingInputs(ConfigDataObject configuration, List<ContextInput> pendingInputs)
    {
    }
}
