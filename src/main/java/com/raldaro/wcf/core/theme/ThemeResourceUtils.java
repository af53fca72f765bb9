/*
 * Parses encoded resource paths into ThemeResource objects. A path may start with a /component/,
 * /renderer/ or /module/ prefix followed by a name; after that come theme name, locale, size and
 * file segments. The prefix picks the resource class, the next three segments are decoded into a
 * Theme through ThemeManager, and the rest becomes the file name. Malformed paths throw
 * IllegalArgumentException.
 */
package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeResource;

import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

public class ThemeResourceUtils {
    private static final String COMPONENT_PATH = "/component/";
    private static final String RENDERER_PATH = "/renderer/";
    private static final String MODULE_PATH = "/module/";

    private ThemeResourceUtils() {
        /* No Public Constructor */
    }

    /**
     * Returns the corresponding ThemeResource.
     *
     * @param rawPath the path
     * @return the resource
     */
    @NotNull
    public static ThemeResource getThemeResource(@NotNull String rawPath) {
        // For /component/button/<theme>/<locale>/<size>/img/a.png, the component is "button", and
        // the remainder starting at "/<theme>" yields both the theme and the file "img/a.png".
        if (rawPath.startsWith(COMPONENT_PATH)) {
            // end_pos is the slash after the name, and it stays at the start of the remainder.
            // Both decoders tokenise on "/" and skip empty tokens, so that leading slash does no
            // harm.
            int end_pos = rawPath.indexOf('/', COMPONENT_PATH.length());

            String component = rawPath.substring(COMPONENT_PATH.length(), end_pos);

            String remainder = rawPath.substring(end_pos);

            Theme theme = decodeThemeId(remainder);
            String file = getFilePart(remainder);

            return new ComponentThemeResource(theme, file, component);
        } else if (rawPath.startsWith(RENDERER_PATH)) {
            int end_pos = rawPath.indexOf('/', RENDERER_PATH.length());

            String component = rawPath.substring(RENDERER_PATH.length(), end_pos);

            String remainder = rawPath.substring(end_pos);

            Theme theme = decodeThemeId(remainder);
            String file = getFilePart(remainder);

            // Renderer paths reuse ComponentThemeResource, with "renderer" passed ahead of the
            // renderer name.
            return new ComponentThemeResource(theme, file, "renderer", component);
        } else if (rawPath.startsWith(MODULE_PATH)) {
            int end_pos = rawPath.indexOf('/', MODULE_PATH.length());

            String module = rawPath.substring(MODULE_PATH.length(), end_pos);

            String remainder = rawPath.substring(end_pos);

            Theme theme = decodeThemeId(remainder);
            String file = getFilePart(remainder);

            return new ModuleThemeResource(theme, file, module);
        } else {
            // Without a prefix, the whole path is read as theme, locale, size and file.
            Theme theme = decodeThemeId(rawPath);
            String file = getFilePart(rawPath);

            return new CoreThemeResource(theme, file);
        }
    }

    /**
     * Returns if this raw path corresponds to a module's path.
     *
     * @param rawPath the path
     * @return true if is module path
     */
    public static boolean isModulePath(@NotNull String rawPath) {
        return rawPath.startsWith(MODULE_PATH);
    }

    /**
     * Return the file part of a resource formatted path.
     *
     * @param path the encoded path
     * @return the file part
     */
    @NotNull
    private static String getFilePart(@NotNull String path) {
        // Skips the theme, locale and size tokens and joins the remaining tokens with "/", which
        // drops leading, trailing and doubled slashes. At least one file token is required, or
        // IllegalArgumentException is thrown.
        StringTokenizer st = new StringTokenizer(path, "/");
        StringBuilder file_name = new StringBuilder(64);

        try {
            st.nextToken();
            st.nextToken();
            st.nextToken();

            file_name.append(st.nextToken());
        } catch (NoSuchElementException nsee) {
            throw new IllegalArgumentException("Invalid theme file path \"" + path + "\"");
        }

        while (st.hasMoreTokens()) {
            file_name.append("/").append(st.nextToken());
        }

        return file_name.toString();
    }

    /**
     * Decode the theme id from the path.
     *
     * @param path the path
     * @return the theme id.
     * @throws IllegalArgumentException if not enough path components.
     */
    @NotNull
    private static Theme decodeThemeId(@NotNull String path) {
        StringTokenizer st = new StringTokenizer(path, "/");

        String theme_name;
        String locale_str;
        String size_str;

        try {
            theme_name = st.nextToken();
            locale_str = st.nextToken();
            size_str = st.nextToken();
        } catch (NoSuchElementException nsee) {
            throw new IllegalArgumentException("Invalid theme file path \"" + path + "\"");
        }

        Locale locale;

        // "default" in any case means the JVM default locale. Otherwise the text splits on
        // underscores: "en_US" gives en and US, "de_DE_x" gives de, DE and variant x, and any
        // further underscores stay in the variant.
        if ("default".equalsIgnoreCase(locale_str)) {
            locale = Locale.getDefault();
        } else {
            int pos = locale_str.indexOf('_');

            if (pos < 0) {
                locale = new Locale(locale_str);
            } else {
                String language = locale_str.substring(0, pos);

                locale_str = locale_str.substring(pos + 1);

                pos = locale_str.indexOf('_');

                if (pos < 0) {
                    locale = new Locale(language, locale_str);
                } else {
                    String country = locale_str.substring(0, pos);
                    String variant = locale_str.substring(pos + 1);

                    locale = new Locale(language, country, variant);
                }
            }
        }

        // valueOf needs the exact constant name and throws IllegalArgumentException for anything
        // else.
        Theme.Size size = Theme.Size.valueOf(size_str);

        return ThemeManager.getTheme(theme_name, locale, size);
    }
}
