/*
 * Keeps map entries in insertion order and carries a Type that describes the map, with the key
 * type as its first type argument and the value type as its second. When assertions are enabled,
 * each put checks the key and value against those arguments before storing them. A value of the
 * wrong type, or a null in a non-nullable position, fails with an IllegalArgumentException.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.TypedObject;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

public class HashDataMap<K,V> extends LinkedHashMap<K,V> implements TypedObject {

    /**
     * Read once at class initialization from ArrayDataList's assertion setting. When it is false,
     * put skips every check and behaves as a plain LinkedHashMap put.
     */
    private static final boolean ASSERTIONS_ENABLED = ArrayDataList.class.desiredAssertionStatus();

    protected final Type type;

    public HashDataMap(@NotNull Type type) {
        assert StandardType.MAP.isAssignableFrom(type) : "The type must extend Map";
        this.type = type;
    }

    @NotNull
    @Override
    public Type getType() {
        return type;
    }

    /**
     * Each side is checked for assignability first and for nullability second. The key is checked
     * before the value, so a bad key is the one reported when both are wrong.
     */
    @Override
    public V put(K key, V value) {
        if (ASSERTIONS_ENABLED) {

            final Type keyType = TypeUtils.getType(key);
            final TypeArgument keyArgument = type.getTypeArguments().get(0);
            final Type expectedKeyType = keyArgument.getType();
            if (!expectedKeyType.isAssignableFrom(keyType)) {
                throw new IllegalArgumentException("Incorrect type for key, expecting '" + expectedKeyType + "' found '" + keyType + '\'');
            }
            if (key == null && !keyArgument.isNullable()) {
                throw new IllegalArgumentException("Incorrect assignment of null value to non-nullable key");
            }

            final Type valueType = TypeUtils.getType(value);
            final TypeArgument valueArgument = type.getTypeArguments().get(1);
            final Type expectedValueType = valueArgument.getType();
            if (!expectedValueType.isAssignableFrom(valueType)) {
                throw new IllegalArgumentException("Incorrect type for value, expecting '" + expectedValueType + "' found '" + valueType + '\'');
            }
            if (value == null && !valueArgument.isNullable()) {
                throw new IllegalArgumentException("Incorrect assignment of null value to non-nullable value");
            }

        }
        return super.put(key, value);
    }

}
