/*
 * Represents a namespace as a data object that keeps a registry of types by name, in the order
 * they were registered, and answers its own properties through the generic property-lookup path.
 * Display name and description come from the StringLoader, with the namespace name passed as the
 * fallback. getType, addType and getTypes synchronize on the instance, and the "types" property
 * copies the collection under that same lock.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.StringLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Standard implementation of Namespace.
 */
public class StdNamespace extends BaseDataObject implements Namespace {
    private final String name;
    private final StringLoader stringLoader;
    private final ClassLoader classLoader;
    private final Map<String, Type> types = new LinkedHashMap<String, Type>();

    public StdNamespace(@NotNull final String name, @NotNull final StringLoader stringLoader, @NotNull final ClassLoader classLoader) {
        // The meta type is TypeRegistry.WCF_NAMESPACE, and the data source pair is
        // "types"/"default", the same pair StdDataObject.setup assigns.
        super(TypeRegistry.WCF_NAMESPACE, "types", "default", null, null);
        this.name = name;
        this.stringLoader = stringLoader;
        this.classLoader = classLoader;
    }

    @NotNull
    public String getUniqueId() {
        return name;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getDisplayName(@NotNull final Locale locale) {
        // The namespace name is the fallback, so the assertion holds only as long as the
        // StringLoader returns the fallback when the "displayName" key is missing.
        final String s = stringLoader.getString(locale, "displayName", name);
        assert s != null;
        return s;
    }

    @NotNull
    public String getDescription(@NotNull final Locale locale) {
        final String s = stringLoader.getString(locale, "description", name);
        assert s != null;
        return s;
    }

    @Nullable
    public synchronized Type getType(@NotNull final String typeName) {
        return types.get(typeName);
    }

    public synchronized void addType(@NotNull final Type newType) {
        final String typeName = newType.getName();
        // A duplicate name throws instead of replacing, so the type registered first stays in
        // place.
        if (types.containsKey(typeName)) {
            throw new IllegalArgumentException("Type '" + typeName + "' already registered in namespace '" + name + "'");
        }
        types.put(typeName, newType);
    }

    @NotNull
    public synchronized Collection<Type> getTypes() {
        // Returns the map's values view rather than a copy, ordered by registration.
        return types.values();
    }

    @NotNull
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {
        final String propertyName = property.getName();
        // When the locale is null, "name" gives the raw name and "description" uses Locale.ROOT.
        if ("uniqueId".equals(propertyName)) {
            return name;
        } else if ("name".equals(propertyName)) {
            return locale == null ? name : getDisplayName(locale);
        } else if ("description".equals(propertyName)) {
            return getDescription(locale == null ? Locale.ROOT : locale);
        } else if ("types".equals(propertyName)) {
            synchronized (this) {
                // Copied while holding the lock, so callers get a snapshot that later addType
                // calls don't change.
                return new ArrayList<Type>(getTypes());
            }
        }
        // Unknown names throw here and are never passed on to the superclass.
        throw new IllegalArgumentException("Unknown property: " + propertyName);
    }
}
