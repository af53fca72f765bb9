/*
 * Turns a display name into a lowercase identifier made of ASCII letters, digits, underscores and
 * hex codes.
 */
package com.raldaro.forge.ui.core.util;

import org.jetbrains.annotations.NotNull;

public class IdUtils {

    private IdUtils() {

    }

    public static @NotNull String getIdFromName(@NotNull String name) {

        int length = name.length();
        if (length == 0)
            return "";

        StringBuilder sb = new StringBuilder(length);

        // The first character can't be a digit: anything but an underscore or ASCII letter becomes
        // "_" plus its hex code.
        char c = name.charAt(0);
        if ('_' == c)
            sb.append(c);
        else if (c < 128 && Character.isLetter(c))
            sb.append(Character.toLowerCase(c));
        else {
            sb.append('_').append(Integer.toHexString(c));
        }

        for (int i = 1; i < length; ++i) {
            c = name.charAt(i);

            if ('_' == c || Character.isDigit(c))
                sb.append(c);
            else if (c < 128 && Character.isLetter(c))
                sb.append(Character.toLowerCase(c));
            else {
                // For example, "3D Map" becomes "_33" + "d" + "20" + "map" = "_33d20map".
                sb.append(Integer.toHexString(c));
            }
        }

        return sb.toString();
    }

}
