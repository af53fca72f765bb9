package com.raldaro.wcf.core.module.type;

import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An annotation value holder used by the data objects module while parsing data object
 * module files.
 *
 */
@SuppressWarnings("RawUseOfParameterizedType")
public class ValueHolder {

    /**
     * The name of the value.
     */
    private final String name;

    /**
     * The value itself.
     */
    private final Object value;

	/**
	 * Constructs a new {@link ValueHolder}.
     *
     * @param name The name of the value.
     * @param value The value.
     */
    public ValueHolder(@NotNull String name, @NotNull Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Gets this {@link ValueHolder#name}.
     *
     * @return this {@link ValueHolder#name}.
     */
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Get the {@link ValueHolder#value} for the {@link ValueHolder}.
     *
     * @param namespace The {@link Namespace} to use for type lookups.
     * @param type The {@link Type} that defines the annotation {@link Property}.
     * @return The value.
     */
    @Nullable
    public Object getValue(@NotNull Namespace namespace, @NotNull Type type) {
        // The named property of type decides how the raw value is read, through its value type and
        // its many and reference flags.
        Property property = type.getProperty(name);
        return HolderUtils.parseValue(namespace, value, property.getValueType(), property.isMany(),
                property.isReference());
    }
}
