package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.ConversionUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Standard implementation of DataObject.
 */
public class StdDataObject extends BaseDataObject implements LoadableDataObject {
    private static final String MODE_ANNOTATION = "editMode";
    private static final String MODE_WRITABLE = "wcfEditor";

    /**
     * Null when the identity is not fixed at construction; getUniqueId then reads the "uniqueId"
     * value instead.
     */
    private final String uniqueId;
    private boolean readOnly;
    /**
     * Property values keyed by property name; localizable properties are never stored here but
     * derived in get.
     */
    private final Map<String, Object> values = new HashMap<String, Object>(4);

    /**
     * Creates an ordinary data object that has identity unique within a single runtime.
     * Its identity is equivalent to an {@link Object#equals} in this case.
     *
     * @param type Type of the object
     */
    public StdDataObject(@NotNull final Type type) {
        super(type);
        uniqueId = null;
    }

    /**
     * Creates an ordinary data object.
     *
     * @param type               Type of the object
     * @param generateUniqueId   If true a randomly generated ID, unique in all known runtime environments
     *                           will be assigned to this object and used for storage and retrieval.
     *                           Otherwise identity of the object will be determined by the {@link Object#equals}
     *                           function.
     */
    public StdDataObject(@NotNull final Type type, final boolean generateUniqueId) {
        super(type);
        uniqueId = generateUniqueId ? UUID.randomUUID().toString() : null;
    }

    /**
     * Creates a static data object or data object shadow.
     *
     * @param type     Type of the object
     * @param uniqueId Unique identifier of the object
     */
    public StdDataObject(@NotNull final Type type, @NotNull final String uniqueId) {
        super(type);
        this.uniqueId = uniqueId;
    }

    @NotNull
    public String getUniqueId() throws IllegalArgumentException {
        // An ID given at construction wins over a stored "uniqueId" value, which setup may derive.
        // The assert only runs when assertions are enabled.
        final String id = uniqueId != null ? uniqueId : (String)values.get("uniqueId");
        assert id != null : "The unique ID is null";
        return id;
    }

    @Override
    @NotNull
    public String getLabel(@NotNull final Locale locale, final SpecificTimeRange timeRange) {
        final String labelName = (String)type.getAnnotation("labelProperty");
        String label = null;
        if (labelName != null) {
            label = (String)get(type.getProperty(labelName), locale, timeRange);
        }
        // Falls back to the base label when the type has no labelProperty annotation or the
        // labelled value is null.
        return label != null ? label : super.getLabel(locale, timeRange);
    }

    @Override
    public int compareTo(@NotNull final DataObject other) {
        final Type otherType = other.getType();
        // Only two enum objects can be ordered; any other pairing throws ClassCastException, as
        // Comparable allows.
        if (type.isEnum() && otherType.isEnum()) {
            if (type.equals(otherType)) {
                // Values of the same enum are ordered by their "index" value. For example, index 2
                // against index 5 gives -3.
                final int index1 = ConversionUtils.convertToInt(get("index", null));
                final int index2 = ConversionUtils.convertToInt(other.get("index", null));
                return index1 - index2;
            }
            // Values of different enum types are ordered by type weight, whatever their indexes.
            return type.getWeight() - otherType.getWeight();
        }
        throw new ClassCastException("At least one of two provided types is not comparable: " + type.getName() + " and " + otherType.getName());
    }

    /**
     * Makes the object read-only or writable; only objects of a type that an editor marked
     * editMode="wcfEditor" may switch.
     *
     * @throws IllegalStateException When the type is not marked for editing.
     */
    public void setMode(final boolean readOnlyMode) {
        if (!MODE_WRITABLE.equals(type.getAnnotation(MODE_ANNOTATION))) {
            throw new IllegalStateException("illegal attempt to change mode");
        }
        readOnly = readOnlyMode;
    }

    /**
     * Sets the value of the property.
     *
     * @param propertyName Property name.
     * @param value        Property value.
     * @throws IllegalStateException When this object is set as read-only.
     * @throws IllegalArgumentException If the property does not exist.
     */
    public void set(@NotNull final String propertyName, @Nullable final Object value) {
        if (readOnly) {
            throw new IllegalStateException("This object is read-only");
        }
        type.getProperty(propertyName); // just throws an exception if a property with the name does not exist in this type
        values.put(propertyName, value);
    }

    /**
     * Unlike the name overload, this does not check that the property belongs to this type.
     */
    public void set(@NotNull final Property property, @Nullable final Object value) {
        if (readOnly) {
            throw new IllegalStateException("This object is read-only");
        }
        values.put(property.getName(), value);
    }

    @Override
    @Nullable
    protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {
        final String name = property.getName();
        Object keyProperty;
        // A localizable property is looked up in the type's strings under a key built from this
        // object's key property value. The key property value must be non-null, and the type must
        // be a StdType.
        if (property.getAnnotation("localizable") == Boolean.TRUE &&
                (keyProperty = type.getAnnotation("keyProperty")) != null) {
            final String value = values.get(keyProperty).toString();
            // For example, type "Color", key value "red" and property "name" give
            // "type.Color.value.red.name".
            final String key = getLocalizedValueKey(value, name);
            // A null locale resolves against Locale.ROOT. A missing string shows up as "???red???"
            // rather than null.
            return ((StdType)type).getString(locale != null ? locale : Locale.ROOT, key, "???" + value + "???");
        }
        return values.get(name);
    }

    /**
     * Returns the key of a localized string representing this value of the property.
     *
     * @param name The name of the property.
     * @return The key of the localized value.
     */
    public String getLocalizedValueKey(@NotNull final String name) {
        final String value = values.get(type.getAnnotation("keyProperty")).toString();
        return getLocalizedValueKey(value, name);
    }

    private String getLocalizedValueKey(final String value, final String name) {
        return "type." + type.getName() + ".value." + value + "." + name;
    }

    /**
     * Tests this data object instance for equality with other data object.
     * If the type has a key property annotation, two different instances of this class that have the same value of
     * the key property are considered equal.
     * For any other kind of object, this is identical to the default {@link Object#equals}.
     *
     * @param o Other object to compare with this object.
     * @return True if the objects are equivalent.
     */
    @Override
    public boolean equals(final Object o) {
        // Two distinct objects are equal only if they share a type and that type has a key
        // property. Without one, only the same instance is equal.
        if (this == o) {
            return true;
        }
        if (!(o instanceof StdDataObject)) {
            return false;
        }

        final StdDataObject that = (StdDataObject)o;
        if (!type.equals(that.type)) {
            return false;
        }

        final String keyProperty = (String)type.getAnnotation("keyProperty");
        if (keyProperty != null) {
            // The key value of this object must be non-null.
            return values.get(keyProperty).equals(that.values.get(keyProperty));
        }

        return false;
    }

    /**
     * Returns a hash value for this data object.
     *
     * @return A hash value.
     */
    @Override
    public int hashCode() {
        // Must agree with equals: objects with equal key values give the same hash.
        final String keyProperty = (String)type.getAnnotation("keyProperty");
        if (keyProperty != null) {
            return values.get(keyProperty).hashCode();
        }
        return super.hashCode();
    }

    /**
     * Turns this object into a static instance. Values are set first because set throws once
     * readOnly is true.
     */
    public void setup() {
        dataSourceType = "types";
        dataSourceId = "default";
        final String keyProperty = (String)type.getAnnotation("keyProperty");
        final String sequenceProperty = (String)type.getAnnotation("sequenceProperty");
        final String uniqueIdFormat = (String)type.getAnnotation("uniqueIdFormat");

        // The sequence value is the number of instances the type holds before this one is added.
        // For example, a type holding 3 instances gives 3.
        if (sequenceProperty != null) {
            set(type.getProperty(sequenceProperty), type.getInstances().size());
        }

        if (uniqueIdFormat != null && keyProperty != null) {
            // For example, the format "{type}/{key}" with type "ns:Color" and key "red" gives
            // "ns:Color/red". The key value must be a String.
            final String uniqueId = uniqueIdFormat.replace("{type}", type.getQualifiedName())
                                                .replace("{key}", (String)get(keyProperty, null));

            set(type.getProperty("uniqueId"), uniqueId);
        }

        // From here on, both set overloads throw IllegalStateException.
        readOnly = true;
    }
}
