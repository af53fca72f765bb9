/*
 * Small conversions used by views. They give a structure's resolvable path, a keyed object's text
 * with a "NOT SET" fallback, info-level logging, and the serialized text of a Color and the Color
 * read back from such text through ColorUtils.
 */
package com.raldaro.forge.ui.views.functions;

import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.util.ColorUtils;

import java.awt.Color;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Definition related functions.
 */
public class DefinitionFunctions {

    /**
     * The logger.
     */
    private static final Log LOG = LogFactory.getLog(DefinitionFunctions.class);


    /**
     * Private constructor for utility class.
     */
    private DefinitionFunctions() {
    }


    /**
     * Gets the resolvable path of {@code structure}.
     *
     * @param structure the structure.
     * @return the resolvable path of {@code structure}.
     */
    @NotNull
    public static String getResolvablePath(@NotNull Structure structure) {
        // A structure that is itself Resolvable supplies its own path; any other structure falls
        // back to the resolvable path of its type.
        if (structure instanceof Resolvable) {
            return ((Resolvable) structure).getResolvablePath();
        }
        return structure.getType().getResolvablePath();
    }

    @NotNull
    public static String getKeyedObjectValue(@Nullable KeyedObject object) {
        return object != null ? object.toString() : "NOT SET";
    }

    /**
     * Passes the object unchanged to the class logger at info level, so null is logged as the
     * logger prints it.
     */
    public static void log(@Nullable Object object) {
        LOG.info(object);
    }

    @NotNull
    public static String getColorString(@Nullable Color color) {
        return color == null ? "" : ColorUtils.serialize(color);
    }

    @Nullable
    public static Color getColor(@Nullable String text) {
        // Both null and "" give null without calling ColorUtils, which mirrors getColorString
        // turning a null colour into "". An absent colour therefore round-trips as absent.
        return text == null || StringUtils.isEmpty(text) ? null : ColorUtils.deserialize(text);
    }
}
