/*
 * Chooses the theme name for a book by trying sources in a fixed order. First comes the per-book
 * user setting, then the settings' default. Both are skipped when the branding service disables
 * the theme selector. Next comes the branding service default, and last a static fallback that
 * setDefaultTheme can replace.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.services.BrandingService;
import com.raldaro.wcf.services.Registry;

import org.jetbrains.annotations.NotNull;

/**
 * Utility methods for resolving the theme to use.
 *
 */
public class ThemeUtils {

    /**
     * Looked up once from the Registry when the class is initialised and shared by every call.
     */
    private static final BrandingService BRANDING_SERVICE = Registry.getInstance(BrandingService.class);
    private static String defaultTheme = "application_default";

    private ThemeUtils() {}

    public static void setDefaultTheme(@NotNull final String theDefaultTheme) {
        defaultTheme = theDefaultTheme;
    }

    @NotNull
    public static String getTheme(@NotNull String bookId, @NotNull CustomSettings settings) {
        String theme = null;

        // With the selector disabled, the user's settings are ignored entirely, even when they
        // name a theme.
        if (!BRANDING_SERVICE.disableThemeSelector()) {
            theme = settings.getTheme(bookId);
            if (theme == null) {
                theme = settings.getDefaultTheme();
            }
        }

        if (theme == null) {
            theme = BRANDING_SERVICE.getDefaultTheme();
        }

        if (theme == null) {
            // Reached only when every earlier source gave null, so the result is never null.
            theme = defaultTheme;
        }

        return theme;
    }
}
