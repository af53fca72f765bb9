/*
 * Keeps a data object's property values in a concurrent map keyed by property name, and a read of
 * a name with no entry falls back to the property's default. The id is kept in one of two places.
 * If the type declares a "uniqueId" property, the id is stored as that property's value, so
 * ordinary property reads can see it; otherwise it is kept in a field. Equality and hash code
 * depend only on that id. store never reports an error, and validate reports no messages.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.messages.ErrorMessage;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleWritableDataObject extends BaseDataObject implements WritableDataObject {

    /**
     * Sentinel that getOrDefault returns only for absent keys, so an unset property can be told
     * apart from a stored value; it is compared by identity.
     */
    private static final Object VALUE_NOT_SET = new Object();

    private final String id;
    protected final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    public SimpleWritableDataObject(@NotNull Type type) {
        this(type, null);
    }

    public SimpleWritableDataObject(@NotNull Type type, @Nullable String id) {
        super(type);
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        // Exactly one place holds the id: either the field, or the "uniqueId" entry with the field
        // left null.
        if (type.findProperty("uniqueId") != null) {
            this.id = null;
            values.put("uniqueId", id);
        } else {
            this.id = id;
        }
    }

    @NotNull
    @Override
    public String getUniqueId() throws IllegalArgumentException {
        // When the id lives in the map, storing a new "uniqueId" value through store changes the
        // result here, and with it equals and hashCode.
        return (id != null ? id : (String) values.get("uniqueId"));
    }

    // ------------------------------------------------------------------
    // WritableDataObject implementation
    // ------------------------------------------------------------------

    @Nullable
    @Override
    public ErrorMessage store(@NotNull String name, @Nullable Object value, @Nullable SpecificTimeRange timeRange) {
        // ConcurrentHashMap cannot hold null, so storing null removes the entry, and the property
        // then reads as its default. A "uniqueId" entry that holds the id stays.
        if (value != null) {
            values.put(name, value);
        } else if (id != null || !"uniqueId".equals(name)) {
            values.remove(name);
        }
        // Null means the value was accepted; the time range plays no part in storage.
        return null;
    }

    @Nullable
    @Override
    public List<StatusMessage> validate(@NotNull String name, @Nullable SpecificTimeRange timeRange) {
        // Null means there are no status messages for the property.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof SimpleWritableDataObject)) {
            return false;
        }

        SimpleWritableDataObject that = (SimpleWritableDataObject) o;
        return this.getUniqueId().equals(that.getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    @Nullable
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
        Object value = getValue(property,timeRange);
        // For example, a property with default "red" and no entry reads as "red", while a stored
        // value is returned even if it equals the default.
        return (value != VALUE_NOT_SET ? value : getDefault(property));
    }

    @Nullable
    protected Object getValue(@NotNull Property property, @Nullable SpecificTimeRange timeRange) {
        String name = property.getName();
        return values.getOrDefault(name, VALUE_NOT_SET);
    }

    @Nullable
    protected Object getDefault(@NotNull Property property) {
        return property.getDefault();
    }

}
