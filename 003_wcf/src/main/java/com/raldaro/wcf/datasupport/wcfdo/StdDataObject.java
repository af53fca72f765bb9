/*
 * Holds the property values of one object of a Type in a small map and answers reads, writes,
 * labels, comparison and equality from them. The unique ID comes from the constructor or, failing
 * that, from the stored "uniqueId" value. setup() fills the sequence and unique ID properties from
 * the type's annotations and then makes the object read-only; after that both set methods throw
 * unless setMode is allowed by the type. Properties annotated "localizable" are not read from the
 * map but looked up in the type's strings, under a key built from the object's key property value.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StdDataObject extends BaseDataObject implements LoadableDataObject
{
    /**
     * Type annotation read by setMode; only the value MODE_WRITABLE allows toggling read-only.
     */
    private static final String MODE_ANNOTATION = "editMode";
    private static final String MODE_WRITABLE = "wcfEditor";

    /**
     * Set once by the constructor; null means getUniqueId falls back to the "uniqueId" entry in
     * values.
     */
    private final String uniqueId;
    private boolean readOnly;
    private final Map<String, Object> values = new HashMap<>(4);

    public StdDataObject(@NotNull Type type)
    {
        super(type);
        uniqueId = null;
    }

    public StdDataObject(@NotNull Type type, boolean generateUniqueId)
    {
        super(type);
        uniqueId = generateUniqueId ? UUID.randomUUID().toString() : null;
    }

    public StdDataObject(@NotNull Type type, @NotNull String uniqueId)
    {
        super(type);
        this.uniqueId = uniqueId;
    }

    @NotNull
    @Override
    public String getUniqueId() throws IllegalArgumentException
    {
        // An ID given to the constructor wins over the stored value, so setting "uniqueId" later
        // does not change what this returns.
        String id = uniqueId != null ? uniqueId : (String) values.get("uniqueId");
        if (id == null)
            throw new IllegalArgumentException(
                    "The unique ID is null for dataObject(" + getClass().getName() + ") of type " + type.getQualifiedName());

        return id;
    }

    @NotNull
    @Override
    public String getLabel(@NotNull Locale locale, SpecificTimeRange timeRange)
    {
        // The "labelProperty" annotation names the property whose value is the label; when the
        // annotation is absent or that value is null, the base label is used.
        String labelName = (String) type.getAnnotation("labelProperty");
        String l = null;
        if (labelName != null)
            l = (String) get(type.getProperty(labelName), locale, timeRange);

        return l != null ? l : super.getLabel(locale, timeRange);
    }

    @Override
    public int compareTo(@NotNull DataObject obj2)
    {
        Type type2 = obj2.getType();
        // Only enum types are comparable; anything else throws ClassCastException. Within one
        // type, order follows each object's "index" value, where a missing index counts as 0, so
        // index 2 against 5 gives -3. Across enum types, the types' weights decide.
        if (type.isEnum() && type2.isEnum())
        {
            if (type.equals(type2))
            {
                int index1 = getIndex(this);
                int index2 = getIndex(obj2);
                return index1-index2;
            }
            else
            {
                return type.getWeight() - type2.getWeight();
            }
        }
        else
            throw new ClassCastException("At least one of two provided types is not comparable: "+
                    type.getName() +" and " + type2.getName());
    }

    public void setMode(boolean readOnlyMode)
    {
        String mode = (String) type.getAnnotation(MODE_ANNOTATION);
        // Fails unless the type carries editMode=wcfEditor, so objects of other types stay
        // read-only once setup() has run.
        if (!MODE_WRITABLE.equals(mode))
            throw new IllegalStateException("illegal attempt to change mode");

        this.readOnly = readOnlyMode;
    }

    public void set(@NotNull String propertyName, @Nullable Object value)
    {
        if (readOnly)
            throw new IllegalStateException("This object is read-only");

        // get property only to verify that it belongs to this type
        @SuppressWarnings("unused")
        Property property = type.getProperty(propertyName);

        values.put(propertyName, value);
    }

    @Override
    public void set(@NotNull Property property, @Nullable Object value)
    {
        if (readOnly)
            throw new IllegalStateException("This object is read-only");

        // Unlike the String overload, this does not look the property up on the type.
        values.put(property.getName(), value);
    }

    @Override
    @Nullable
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange)
    {
        String name = property.getName();
        Object localizable = property.getAnnotation("localizable");
        // Only the exact Boolean.TRUE annotation marks a property localizable, and localized
        // strings use Locale.ROOT when no locale is given. Without a "keyProperty" annotation the
        // stored value is returned.
        if (localizable == Boolean.TRUE)
        {
            Object keyProperty = type.getAnnotation("keyProperty");
            if (keyProperty != null)
            {
                String value = values.get(keyProperty).toString();
                String key = getLocalizedValueKey(value, name);
                return ((StdType) type).getString(locale != null ? locale : Locale.ROOT, key, null);
            }
        }
        return values.get(name);
    }

    public String getLocalizedValueKey(@NotNull String name)
    {
        String value = values.get(type.getAnnotation("keyProperty")).toString();
        return getLocalizedValueKey(value, name);
    }

    private String getLocalizedValueKey(String value, String name)
    {
        // For type "Color", key value "red" and property "label" this yields
        // "type.Color.value.red.label".
        return "type." + type.getName() + ".value."+value+"."+name;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof StdDataObject)) return false;

        StdDataObject that = (StdDataObject) o;

        // Objects are equal when their types match and their key property values are equal; with
        // no key property, two distinct instances are never equal.
        if (!type.equals(that.type)) return false;
        String keyProperty = (String) type.getAnnotation("keyProperty");
        if (keyProperty != null)
            return values.get(keyProperty).equals(that.values.get(keyProperty));

        return false;
    }

    @Override
    public int hashCode()
    {
        String keyProperty = (String) type.getAnnotation("keyProperty");
        if (keyProperty != null)
        {
            // Hashes the key property value so the result agrees with equals; types without a key
            // property use the base hash.
            return values.get(keyProperty).hashCode();
        }
        return super.hashCode();
    }

    @Override
    public void setup()
    {
        dataSourceType = "types";
        dataSourceId = "default";
        String keyProperty = (String) type.getAnnotation("keyProperty");
        String sequenceProperty = (String) type.getAnnotation("sequenceProperty");
        String uniqueIdFormat = (String) type.getAnnotation("uniqueIdFormat");

        // The sequence value is the number of instances the type reports at this moment.
        if (sequenceProperty != null)
            set(type.getProperty(sequenceProperty), Integer.valueOf(type.getInstances().size()));

        if (uniqueIdFormat != null && keyProperty != null)
        {
            // Placeholders are replaced literally, so format "{type}/{key}" with qualified name
            // "geo.Color" and key value "red" gives "geo.Color/red".
            String id = uniqueIdFormat.replace("{type}", type.getQualifiedName())
                    .replace("{key}", (String) get(keyProperty, null));

            set(type.getProperty("uniqueId"), id);
        }
        else
        {
            Property property = type.findProperty("uniqueId");
            if (property != null)
            {
                // No unique ID format was provided so it will not be possible to create deterministic IDs.
                // Instead, a random UUID is assigned to the object's unique ID property.
                set(property, UUID.randomUUID().toString());
            }
        }
        // Must come after the set calls above, which throw once the object is read-only.
        readOnly = true;
    }

    private static int getIndex(@NotNull DataObject dataObject)
    {
        // Reads "index" with no locale; non-numeric values throw IllegalArgumentException, and
        // intValue truncates fractional numbers.
        Object value = dataObject.get("index", null);

        if (value == null)
            return 0;
        else if (value instanceof Number)
            return ((Number)value).intValue();
        else
            throw new IllegalArgumentException("Cannot convert value of type '" +
                    value.getClass().getName() + "' to int");
    }
}
