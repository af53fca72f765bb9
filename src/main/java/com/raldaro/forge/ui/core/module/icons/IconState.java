/*
 * Holds the leaf of an icon's variant tree: one named state, such as the default "NORMAL", with
 * the list of sizes available for it. Icon.processResourceName appends to this list directly
 * through getSizes and keeps it sorted.
 */
package com.raldaro.forge.ui.core.module.icons;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseStructure;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IconState extends BaseStructure {

    public static final Type TYPE = NamespaceLoader.getType("IconState");
    public static final Type LIST_TYPE = StandardType.LIST.construct(new TypeArgument(TYPE));

    public static final String NORMAL = "NORMAL";

    private String name;
    /**
     * Ascending and free of duplicates when filled by Icon.processResourceName; setSizes stores
     * the given list as is, without sorting it.
     */
    private List<Integer> sizes;

    public IconState(@NotNull final String name) {
        super(TYPE);

        this.name = name;
        this.sizes = new ArrayDataList<>(StandardType.INTEGER_LIST); // The sizes list must be sorted lowest to highest.
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public List<Integer> getSizes() {
        // Returns the list held in the field, so changes made by callers alter this state.
        return sizes;
    }

    public void setSizes(@NotNull final List<Integer> sizes) {
        this.sizes = sizes;
    }

    protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale) {
        if ("name".equals(propertyName)) {
            return getName();
        } else if ("sizes".equals(propertyName)) {
            return this.sizes;
        } else {
            // Only name and sizes are readable properties.
            throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
        }
    }
}
