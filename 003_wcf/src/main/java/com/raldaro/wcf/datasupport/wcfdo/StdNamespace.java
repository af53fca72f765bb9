/*
 * Registers types under their names in insertion order and exposes the namespace itself as a data
 * object of the WCF namespace type. Type lookup and registration are synchronized on the instance,
 * and a name of the form "Meta<Name>" resolves to the meta type of a registered StdType. Display
 * name and description come from the StringLoader, and get() maps the property names "uniqueId",
 * "name", "description" and "types" onto these methods.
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

public class StdNamespace extends BaseDataObject implements Namespace
{
    private final String name;
    private final StringLoader stringLoader;
    private final ClassLoader classLoader;
    /**
     * LinkedHashMap keeps registration order, which getTypes and the "types" property reflect.
     */
    private final Map<String, Type> types = new LinkedHashMap<>();

    public StdNamespace(@NotNull String name, @NotNull StringLoader stringLoader, @NotNull ClassLoader classLoader)
    {
        super(TypeRegistry.WCF_NAMESPACE, "types", "default", null, null);
        this.name = name;
        this.stringLoader = stringLoader;
        this.classLoader = classLoader;
    }

    @Override
    @NotNull
    public String getUniqueId()
    {
        return name;
    }

    @Override
    @NotNull
    public String getName()
    {
        return name;
    }

    @Override
    @NotNull
    public String getDisplayName(@NotNull Locale locale)
    {
        // The namespace name is passed as the third argument, and the assert requires a non-null
        // string back.
        String s = stringLoader.getString(locale, "displayName", name);
        assert s != null;
        return s;
    }

    @Override
    @NotNull
    public String getDescription(@NotNull Locale locale)
    {
        String s = stringLoader.getString(locale, "description", name);
        assert s != null;
        return s;
    }

    @Override
    @Nullable
    public synchronized Type getType(@NotNull String typeName)
    {
        Type t = types.get(typeName);
        // "Meta<Name>" resolves to the meta type of the registered type "<Name>"
        if (t == null && typeName.startsWith("Meta"))
        {
            // An exact match wins; only when there is none is the prefix stripped, so "MetaColor"
            // looks up "Color", and only a StdType yields a meta type.
            Type baseType = types.get(typeName.substring(4));
            if (baseType instanceof StdType)
                t = ((StdType)baseType).getType();
        }
        return t;
    }

    public synchronized void addType(@NotNull Type newType)
    {
        String typeName = newType.getName();
        // Duplicate names are rejected rather than overwritten, so a registered type is never
        // replaced.
        if (types.containsKey(typeName))
            throw new IllegalArgumentException("Type '" + typeName + "' already registered in namespace '" + name + "'");
        types.put(typeName, newType);
    }

    @Override
    @NotNull
    public synchronized Collection<Type> getTypes()
    {
        // Returns the map's live values view, so later addType calls show through it; get() copies
        // the view under the lock instead.
        return types.values();
    }

    @Override
    @NotNull
    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    @Override
    @Nullable
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange)
    {
        String propertyName = property.getName();
        if ("uniqueId".equals(propertyName))
            return name;
        if ("name".equals(propertyName))
            return locale == null ? name : getDisplayName(locale);
        if ("description".equals(propertyName))
            return getDescription(locale == null ? Locale.ROOT : locale);
        if ("types".equals(propertyName))
            synchronized (this) { return new ArrayList<>(getTypes()); }

        // Any property other than the four handled above is rejected.
        throw new IllegalArgumentException("Unknown property: " + propertyName);
    }
}
