/*
 * Models an object identified by a key, whose localized properties are read from a string bundle
 * rather than from stored values. Once makeReadOnly is called, the value of the property named by
 * the type's keyProperty becomes the key. That key drives equality, hashing, toString and bundle
 * lookups, and any later set fails.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.serializers.ConstructorRequiresType;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ConstructorRequiresType
public class KeyedObject extends SimpleWritable {

    /**
     * The meta-property that marks a property as localized, resolved once when the class is
     * initialized.
     */
    private static final Property LOCALIZED = StandardType.PROPERTY.getProperty("localized");

    private Object key;
    private StringBundle stringBundle;
    private boolean readOnly;

    public KeyedObject(@NotNull Type type) {
        super(type);
        assert StandardType.KEYED_OBJECT.isAssignableFrom(type) : "The type should extend KeyedObject";
    }

    /**
     * Call this only after the key property has been set. Until it is called, key is null, so
     * toString gives "null" and hashCode is 0.
     */
    public void makeReadOnly() {
        readOnly = true;
        final String keyProperty = (String) type.get("keyProperty");
        assert keyProperty != null : "The value of keyProperty should not be null";
        key = get(keyProperty);
    }

    @Override
    public String toString() {
        return String.valueOf(key);
    }

    /**
     * A localized property takes its value from the namespace's STRING_BUNDLE object, which is
     * fetched on first use and then cached. Locale.ROOT is used when no locale is given. For a
     * type named Color with key red, the property label is looked up as
     * object.Color.value.red.label.
     */
    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        if (property.get(LOCALIZED) == Boolean.TRUE) {
            if (stringBundle == null) {
                final Namespace namespace = type.getNamespace();
                stringBundle = (StringBundle)namespace.getObject("STRING_BUNDLE");
                assert stringBundle != null : "Missing string bundle in namespace " + namespace.getResolvablePath();
            }
            return stringBundle.getString(locale == null ? Locale.ROOT : locale, "object." + type.getName() + ".value." + key + '.' + propertyName);
        }
        return super.getImpl(property, propertyName, locale);
    }

    /**
     * Every write passes through here, so after makeReadOnly any set throws IllegalStateException
     * before a stored value is touched.
     */
    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if (readOnly) {
            throw new IllegalStateException("This object is read-only");
        }
        super.setImpl(property, propertyName, value);
    }

    /**
     * Two objects are equal only if they are of exactly the same class and have equal keys, where
     * both keys may be null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final KeyedObject that = (KeyedObject) o;
        return key == null ? that.key == null : key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }

}
