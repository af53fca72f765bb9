package com.raldaro.forge.datasupport.util;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A writable structure. Each write is checked against the type's properties and carried out by
 * setImpl; a property's setter, where it has one, carries it out instead.
 */
public abstract class BaseWritable extends BaseStructure implements Writable {
    protected BaseWritable(@NotNull Type type) {
        super(type);
    }

    public void set(@NotNull String propertyName, @Nullable Object value) {
        set(getPropertyChecked(propertyName), propertyName, value);
    }

    public void set(@NotNull Property property, @Nullable Object value) {
        set(property, property.getName(), value);
    }

    public boolean isSet(@NotNull Property property) {
        return get(property) != null;
    }

    public void reset(@NotNull Property property) {
        setImpl(property, property.getName(), null);
    }

    /**
     * @return the namespace this object belongs to, or null
     */
    @Nullable
    protected Namespace getNamespace() {
        return null;
    }

    protected abstract void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value);

    private void set(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if (property.getSetter() != null) {
            property.getSetter().invoke(this, value);
        } else {
            setImpl(property, propertyName, value);
        }
    }
}
