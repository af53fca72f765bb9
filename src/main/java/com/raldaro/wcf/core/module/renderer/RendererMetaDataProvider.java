/*
 * Supplies metadata for a renderer entity's "value" context key from the entity's declared value
 * type and list flag. Every other key, and a "value" key whose entity has no declared type, goes
 * to the default provider.
 */
package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.BaseContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.providers.DefaultMetaDataProvider;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;

public class RendererMetaDataProvider extends BaseContextKeyMetaDataProvider {
    private RendererEntity rendererEntity;

    public RendererMetaDataProvider() {
        super(DefaultMetaDataProvider.INSTANCE);
    }

    public void setRendererEntity(final RendererEntity rendererEntity) {
        this.rendererEntity = rendererEntity;
    }

    @Override
    @NotNull
    public ValueMetaData getMetaData(final String contextKey, @NotNull final ComponentContext componentContext) {
        // setRendererEntity must have been called before a "value" lookup, because the entity is
        // read here without a null check. A list entity maps to TriState.TRUE and any other entity
        // to FALSE.
        if ("value".equals(contextKey)) {
            final Type valueType = rendererEntity.getValueType();
            if (valueType != null) {
                final boolean valueList = rendererEntity.isValueList();
                return new ValueMetaDataImpl(valueType, valueList ? TriState.TRUE : TriState.FALSE);
            }
        }
        return parent.getMetaData(contextKey, componentContext);
    }
}
