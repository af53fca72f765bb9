/*
 * Pairs a name with a raw loadValue result (a String, ObjectHolder or List). It parses the value
 * on demand against the named property of a given type, using that property's value type and its
 * many and reference flags.
 */
package com.raldaro.wcf.core.module.types;

import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ValueHolder {

    private static final Log LOG = LogFactory.getLog(ValueHolder.class);

    private final String name;
    private final Object value;

    public ValueHolder(@NotNull String name, @NotNull Object value) {
        this.name = name;
        this.value = value;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public Object getValue(@NotNull Namespace namespace, @NotNull Type type) {
        Property property = type.getProperty(name);
        Type valueType = property.getValueType();
        // A property without a value type yields null with a warning instead of a parsed value.
        if (valueType == null) {
            LOG.warn("Value type not found property " + name + ", ignoring value");
            return null;
        }
        return HolderUtils.parseValue(namespace, value, valueType, property.isMany(), property.isReference());
    }
}
