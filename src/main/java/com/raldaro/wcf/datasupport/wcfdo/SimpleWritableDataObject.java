/*
 * Keeps writable property values in a ConcurrentHashMap and answers reads from it, falling back to
 * each property's default when no value is stored. The unique ID is generated randomly when none
 * is given. It lives in a field, or as the stored "uniqueId" value when the type declares that
 * property. Equality and hashing both go through getUniqueId. store() only delegates to set, and
 * validate() reports nothing.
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

public class SimpleWritableDataObject extends BaseDataObject implements WritableDataObject
{
    /**
     * Sentinel that getValue returns for a missing entry; it is distinct from any stored value, so
     * get can tell "not stored" apart and use the default.
     */
    private final static Object VALUE_NOT_SET = new Object();

    private final String id;

    protected final Map<String, Object> values = new ConcurrentHashMap<>();

    public SimpleWritableDataObject(@NotNull Type type)
    {
        // Use a random UUID
        this(type, null);
    }

    public SimpleWritableDataObject(@NotNull Type type, @Nullable String id)
    {
        super(type);

        if (id == null)
            id = UUID.randomUUID().toString();

        // When the type declares "uniqueId" the ID is kept only in values and the field stays
        // null, so getUniqueId reads the map.
        if (type.findProperty("uniqueId") != null)
        {
            this.id = null;
            values.put("uniqueId", id);
        }
        else
            this.id = id;
    }

    @Override
    @NotNull
    public String getUniqueId() throws IllegalArgumentException
    {
        return id != null ? id : (String) values.get("uniqueId");
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(@NotNull String propertyName)
    {
        // Resolves the name on the type; the unchecked cast means a wrong T shows up as a
        // ClassCastException at the caller.
        return (T) get(type.getProperty(propertyName), (Locale) null, null);
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(@NotNull Property property)
    {
        return (T) get(property, (Locale) null, null);
    }

    @Override
    public void set(@NotNull String propertyName, @Nullable Object value)
    {
        // ConcurrentHashMap rejects null values, so null clears the entry and later reads fall
        // back to the property default. A "uniqueId" entry that holds the id stays.
        if (value != null) {
            values.put(propertyName, value);
            // A contained object (not a reference) knows this object as its container, as in AbstractDataObject.
            Property property = type.findProperty(propertyName);
            if (value instanceof BaseDataObject && property != null && !property.isReference()) {
                ((BaseDataObject) value).container = this;
                ((BaseDataObject) value).containmentProperty = property;
            }
        }
        else if (id != null || !"uniqueId".equals(propertyName))
            values.remove(propertyName);
    }

    @Override
    @Nullable
    @Deprecated
    public ErrorMessage store(@NotNull String propertyName, @Nullable Object value,
                              @Nullable SpecificTimeRange timeRange)
    {
        set(propertyName, value);
        // Always null after delegating to set; the time range is ignored.
        return null;
    }

    @Override
    @Nullable
    public List<StatusMessage> validate(@NotNull String propertyName, @Nullable SpecificTimeRange timeRange)
    {
        // Always null; no validation is done here.
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof SimpleWritableDataObject)) return false;

        SimpleWritableDataObject that = (SimpleWritableDataObject) o;

        // Two objects are equal when their unique IDs match, whichever storage holds the ID.
        return getUniqueId().equals(that.getUniqueId());
    }

    @Override
    public int hashCode()
    {
        return getUniqueId().hashCode();
    }

    @Override
    @Nullable
    protected Object get(@NotNull Property property, @Nullable Locale locale, @Nullable SpecificTimeRange timeRange)
    {
        Object value = getValue(property, timeRange);
        return value != VALUE_NOT_SET ? value : getDefault(property);
    }

    @Nullable
    protected Object getValue(@NotNull Property property, @Nullable SpecificTimeRange timeRange)
    {
        String name = property.getName();
        // The time range is not used here; absent names yield VALUE_NOT_SET rather than null.
        return values.getOrDefault(name, VALUE_NOT_SET);
    }

    @Nullable
    protected Object getDefault(@NotNull Property property)
    {
        return property.getDefault();
    }
}
