/*
 * Stores the property values of a configuration definition and sends each property to one of three
 * stores. Properties that the Definition type also declares go to the superclass. Properties whose
 * "localized" metadata is true go into the inherited string bundle under a generated key, and all
 * others live in a plain map. updateKeys must run with a prefix before localized properties can be
 * read or written, because it builds the map from property names to bundle keys. Storing the
 * object persists the bundle, and removing it first deletes every mapped key and then persists the
 * bundle.
 */
package com.raldaro.forge.ui.core.module.configurations;

import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.base.Definition;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.serializers.ConstructorRequiresType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ConstructorRequiresType
public class Configuration extends Definition
{
    public final static Type SUPER_TYPE =  NamespaceLoader.getType("Definition");
    public final static Type TYPE = NamespaceLoader.getType("Configuration");

    /**
     * Non-localized values by property name; setting null removes the entry rather than storing a
     * null.
     */
    private final Map<String, Object> values = new HashMap<>();

    /**
     * Property name to string bundle key, filled by updateKeys; a name with no entry yields a null
     * key.
     */
    private final Map<String, String> keyMap = new HashMap<>();

    public Configuration(@NotNull Type parent)
    {
        super(parent);
    }


    public Configuration(@NotNull Type parent, @NotNull String name)
    {
        super(parent, name);
    }


    @Override
    public void objectStored()
    {

        // The bundle is persisted before the superclass handles the stored event.
        stringBundle.store();
        super.objectStored();
    }

    @Override
    public void objectRemoved()
    {
        // Deletes each localized value of this object from the bundle, then persists the removal.
        for (String key : keyMap.values())
        {
            stringBundle.removeKey(key);
        }

        stringBundle.store();
        super.objectRemoved();
    }

    @Override
    public boolean isSet(@NotNull Property property)
    {
        String propertyName = property.getName();

        // Properties declared on the Definition type are handed to the superclass here, as in
        // setImpl and getImpl, so they never reach the bundle or the plain map.
        if (SUPER_TYPE.getProperty(propertyName) != null)
            return super.isSet(property);

        // Only the value Boolean.TRUE marks a property as localized here; any other flag falls
        // through to the plain map.
        if (property.get("localized") == Boolean.TRUE)
        {
            String key = keyMap.get(propertyName);
            if (property.getValueType() == StandardType.BLOCK_RICH_TEXT)
            {
                // A localized property counts as set when the root locale has a value, whatever
                // other locales hold.
                return stringBundle.getBlockRichText(Locale.ROOT, key) != null;
            } else
            {
                return stringBundle.getString(Locale.ROOT, key) != null;
            }
        }

        return values.containsKey(propertyName);
    }


    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
    {
        if (SUPER_TYPE.getProperty(propertyName) != null)
        {
            super.setImpl(property, propertyName, value);
        }
        else if (property.get("localized") == Boolean.TRUE)
        {
            String key = keyMap.get(propertyName);
            // Null removes the key from the bundle, rich text and strings use separate bundle
            // setters, and any other non-null value is cast to String.
            if (value == null)
                stringBundle.removeKey(key);
            else if (value instanceof BlockRichText)
                stringBundle.setBlockRichText(key, (BlockRichText) value);
            else
                stringBundle.setString(key, (String) value);
        }
        else
        {
            if (value != null)
                values.put(propertyName, value);
            else
                values.remove(propertyName);
        }
    }

    @Override
    @Nullable
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale)
    {

        if (SUPER_TYPE.getProperty(propertyName) != null)
           return super.getImpl(property, propertyName, locale);

        if (property.get("localized") == Boolean.TRUE)
        {
            String key = keyMap.get(propertyName);



            if (property.getValueType() == StandardType.BLOCK_RICH_TEXT)
            {
                // A null locale reads the root-locale entry.
                return stringBundle.getBlockRichText(locale == null ? Locale.ROOT : locale, key);
            }
            else
                return stringBundle.getString(locale == null ? Locale.ROOT : locale, key);

        }

        Object value = values.get(propertyName);

        // A missing plain value falls back to the property's default, so a property cleared with
        // null reads as its default.
        return (value != null) ? value : property.getDefaultValue();
    }


    @Override
    protected void updateKeys( @NotNull String prefix )
    {
        super.updateKeys(prefix);
        // values is final and initialized at its declaration, so it can only be null if this runs
        // from a superclass constructor before this class's fields exist; no keys are built then.
        if (values == null) return;

        for (Property p : type.getProperties())
        {
            if (p.get("localized") != null)
            {
                // For example, prefix "cfg." and property "title" give the key
                // "cfg.property.title.value". Any non-null localized flag gets a key.
                keyMap.put(p.getName(), prefix + "property." + p.getName() + ".value");
            }

        }

    }

}
