package com.raldaro.wcf.portal.validators.typemapping;

import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.TypeMapping;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Context rules of the flows of a type mapping: the mapping puts its data object under its default context key.
 */
public class TypeFlowValidator {

    private TypeFlowValidator() {
    }

    /**
     * The meta data of the value the type mapping puts under the key, or null when the key is not its default context key
     * (or its type isn't registered).
     */
    @Nullable
    public static ValueMetaData getMetaDataFromTypeMapping(@NotNull TypeMapping typeMapping, @Nullable String contextKey) {
        if (contextKey == null || !contextKey.equalsIgnoreCase(typeMapping.getDefaultContextKey())) {
            return null;
        }
        Type type = TypeRegistry.getType(typeMapping.getDatasourceType(), typeMapping.getDataType());
        if (type == null) {
            return null;
        }
        return new ValueMetaDataImpl(type, typeMapping.isListOfType() ? TriState.TRUE : TriState.FALSE);
    }
}
