/*
 * Describes a key for a view in stages: the live context of the component context, then dynamic
 * metadata from the view component's info, then the view's own context map, and finally its
 * declared inputs. A context entry's result is kept only when it has no error message, while
 * non-null dynamic metadata is returned as is. It passes itself to DataSupport and the component
 * info, so nested lookups restart at the first stage, and it reports no parent.
 */
package com.raldaro.wcf.core.component.providers;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.View;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProviderFromView implements ContextKeyMetaDataProvider {

    private final View view;

    public ProviderFromView(@NotNull View view) {
        this.view = view;
    }

    @Override
    @NotNull
    public ValueMetaData getMetaData(String contextKey, @NotNull ComponentContext componentContext) {
        Context contextFromComponentContext = componentContext.getContext();
        Object entry = contextFromComponentContext.get(contextKey);
        if (entry != null) {
            ValueMetaData metaData = DataSupport.getMetaData(entry, this, componentContext);
            if (metaData.getErrorMessage() == null) {
                return metaData;
            }
            // else proceed further
        }

        // This is probably a dynamic context key.
        ComponentInfo componentInfo;
        componentInfo = ComponentManager.getViewComponentInfo(view.getComponentId());

        ValueMetaData metaData = null;
        if (componentInfo != null) {
            metaData = componentInfo.getDynamicContextKeyMetaData(contextKey, componentContext, view, view.getConfiguration(), this);
        }
        // The view's own context and inputs are consulted only when the component gave no dynamic
        // metadata.
        if (metaData == null) {
            entry = view.getContext().get(contextKey);
            if (entry != null) {
                metaData = DataSupport.getMetaData(entry, this, componentContext);
            }

            // Metadata with an error is replaced by the inputs lookup; if that also finds nothing,
            // the error is dropped in favour of the generic nullContextEntry message.
            if (metaData == null || metaData.getErrorMessage() != null) {
                metaData = ContextUtils.getMetaDataForKey(contextKey, view.getContextInputs());
                if (metaData == null) {
                    metaData = new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "nullContextEntry"));
                }
            }
        }

        // Never null: every path above either returns earlier or assigns metadata.
        return metaData;
    }

    @Override
    @Nullable
    public ContextKeyMetaDataProvider getParent() {
        return null;
    }

}
