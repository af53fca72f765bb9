/*
 * Static helpers for data objects. They resolve names through NameRegistry, deep-clone Writable
 * objects and DataLists through ObjectReader, and test and compare TimeAware values. They also map
 * a visualization state's "value" entry to a registered icon or to a style of the registered alarm
 * palette, and join path segments into one display string. No state is kept between calls: each
 * method works only from its arguments and the registry.
 */
package com.raldaro.forge.ui.views.functions;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.TimeAware;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.module.configurations.Palette;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.core.serializers.CloneException;
import com.raldaro.forge.ui.core.serializers.ObjectReader;
import com.raldaro.forge.ui.core.util.TimeAwareUtils;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Functions related to the content objects.
 */
public class DataObjectFunctions {

    /**
     * The logger.
     */
    private static final Log LOG = LogFactory.getLog(DataObjectFunctions.class);


    /**
     * Private constructor for utility class.
     */
    private DataObjectFunctions() {
    }


    /**
     * Resolves the path to its corresponding object.
     *
     * @param type the expected object type.
     * @param path the path of the object.
     * @return the object corresponding to {@code path}; otherwise, {@code null}.
     */
    @Nullable
    public static Object resolvePath(@NotNull Type type, @NotNull String path) {
        return NameRegistry.getObject(path);
    }

    /**
     * Chooses the clone path from the runtime class. A Writable or a DataList goes to its own
     * ObjectReader.deepClone overload, and any other class raises CloneException naming that
     * class, so a null object would fail on getClass().
     */
    @NotNull
    public static Object deepClone(@NotNull Type type, @NotNull Object object) throws CloneException {
        if (object instanceof Writable) {
            Writable writable = (Writable) object;
            // The check that the requested type is assignable from the object's own type runs only
            // when assertions are enabled; otherwise a mismatch passes through unnoticed.
            assert type.isAssignableFrom(writable.getType()) : "The target type '" + type + "' is not assignable from '" + writable.getType() + '\'';
            return ObjectReader.deepClone(writable);
        } else if (object instanceof DataList) {
            DataList<?> list = (DataList<?>) object;
            assert type.isAssignableFrom(list.getType()) : "The target type '" + type + "' is not assignable from '" + list.getType() + '\'';
            return ObjectReader.deepClone(list);
        } else {
            throw new CloneException("Unsupported class: " + object.getClass());
        }
    }

    /**
     * Returns false for null, because instanceof is false for a null reference.
     */
    @NotNull
    public static Boolean isTimeAware(@Nullable Object object) {
        return object instanceof TimeAware;
    }

    @NotNull
    public static Boolean equalsTimeAware(@Nullable Object object1, @Nullable Object object2) {
        return TimeAwareUtils.equalsTimeAware(object1, object2);
    }

    @Nullable
    public static Icon getIconForVisualizationState(@Nullable KeyedObject visualizationState) {
        // A null state falls back to the name "NONE"; otherwise the state's "value" entry is the
        // name. The registry key is "forge.ui.core." followed by that name, so a value "X" looks
        // up "forge.ui.core.X".
        String iconName = visualizationState == null ? "NONE" : (String) visualizationState.get("value");
        assert iconName != null;
        return (Icon) NameRegistry.getObject("forge.ui.core." + iconName);
    }

    /**
     * Uses the same naming rule as getIconForVisualizationState, but looks the name up as a style
     * of the palette registered as "forge.ui.core.ALARM_PALETTE". It returns null when that
     * palette is not registered.
     */
    @Nullable
    public static Writable getPaletteStyleForVisualizationState(@Nullable KeyedObject visualizationState) {
        String styleName = visualizationState == null ? "NONE" : (String) visualizationState.get("value");
        assert styleName != null;
        Palette palette = (Palette) NameRegistry.getObject("forge.ui.core.ALARM_PALETTE");
        Writable style = null;
        if (palette != null) {
            style = palette.getStyleByName(styleName);
        }
        return style;
    }

    /**
     * The separator is added only while another element follows, so ["a", "b", "c"] gives "a > b >
     * c", a single element gives just that element and an empty list gives "".
     */
    @NotNull
    public static String formatObjectPath(@NotNull DataList<String> path) {
        StringBuilder result = new StringBuilder(16);
        Iterator<String> iterator = path.iterator();

        while (iterator.hasNext()) {
            result.append(iterator.next());
            if (iterator.hasNext()) {
                result.append(" > ");
            }
        }

        return result.toString();
    }
}
