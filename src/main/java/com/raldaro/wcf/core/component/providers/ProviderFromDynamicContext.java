/*
 * Looks a key up first through the entity's static chain (context map, context inputs, default
 * provider) and accepts that result only when it carries a data object type. Otherwise it asks the
 * component info, chosen by whether the entity is a View or a Task, for dynamic metadata, passing
 * itself so nested lookups start here again. If neither source yields metadata, a localized
 * not-found message is returned.
 */
package com.raldaro.wcf.core.component.providers;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import org.jetbrains.annotations.NotNull;

public class ProviderFromDynamicContext extends BaseContextKeyMetaDataProvider {

    private final ComponentEntity componentEntity;

    public ProviderFromDynamicContext(@NotNull ComponentEntity componentEntity) {
        super(ProviderFromContext.getProvider(componentEntity));
        this.componentEntity = componentEntity;
    }

    @Override
    @NotNull
    public ValueMetaData getMetaData(String contextKey, @NotNull ComponentContext componentContext) {
        ValueMetaData md = parent.getMetaData(contextKey, componentContext);
        // Any result without a data object type counts as not found here, so the dynamic lookup
        // below gets its chance.
        if (md.getDataObjectType() != null) {
            // Found it.
            return md;
        }

        final ComponentInfo componentInfo;
        if (componentEntity instanceof View) {
            componentInfo = ComponentManager.getViewComponentInfo(componentEntity.getComponentId());
        } else if (componentEntity instanceof Task) {
            componentInfo = ComponentManager.getTaskComponentInfo(componentEntity.getComponentId());
        } else {
            // Entities that are neither views nor tasks fail the lookup with an exception rather
            // than a message.
            throw new IllegalStateException("Unknown entity type: " + componentEntity.getClass().getName());
        }
        ConfigDataObject config = componentEntity.getConfiguration();
        // When ComponentManager has no info for the id, or the info returns null, the lookup falls
        // through to the not-found message.
        if (componentInfo != null) {
            md = componentInfo.getDynamicContextKeyMetaData(contextKey, componentContext, componentEntity, config, this);
            if (md != null) {
                return md;
            }
        }

        return new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "keyNotFoundInContext", contextKey));
    }

}
