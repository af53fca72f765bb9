/*
 * Groups an icon's states under one theme name and forwards size lookups and updates to the named
 * state, treating a null state name as "NORMAL". DEFAULT holds the fallback theme name "base".
 */
package com.raldaro.forge.ui.core.module.icons;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseStructure;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IconTheme extends BaseStructure {

    public static final Type TYPE = NamespaceLoader.getType("IconTheme");
    public static final Type LIST_TYPE = StandardType.LIST.construct(new TypeArgument(TYPE));

    public static final String DEFAULT = "base";

    private String name;
    /**
     * Keyed by state name in insertion order; addState replaces an existing state with the same
     * name.
     */
    private Map<String, IconState> states = new LinkedHashMap<>();

    public IconTheme(@NotNull final String name) {
        super(TYPE);
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public IconState getState(@NotNull final String stateName) {
        return states.get(stateName);
    }

    public void addState(@NotNull final IconState state) {
        states.put(state.getName(), state);
    }

    @NotNull
    public List<Integer> getSizes(@Nullable final String stateName) {
        // A null state means "NORMAL", the same value as IconState.NORMAL; an unknown state gives
        // an empty integer list.
        final IconState iconState = states.get(stateName == null ? "NORMAL" : stateName);
        return iconState != null ? iconState.getSizes() : DataListUtils.empty(StandardType.INTEGER_LIST);
    }

    public void setSizes(@Nullable final String stateName, @NotNull final List<Integer> sizes) {
        // Updates to an unknown state are ignored, so setSizes never creates a state.
        final IconState iconState = states.get(stateName == null ? "NORMAL" : stateName);
        if (iconState != null) {
            iconState.setSizes(sizes);
        }
    }

    protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale) {
        if ("name".equals(propertyName)) {
            return getName();
        } else if ("states".equals(propertyName)) {
            // The state list is built from the map values on each read; Icon.objectRemoved walks
            // states through this property.
            return new ArrayDataList<IconState>(IconState.LIST_TYPE, states.values());
        } else {
            throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
        }
    }
}
