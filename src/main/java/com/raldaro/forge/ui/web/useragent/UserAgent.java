package com.raldaro.forge.ui.web.useragent;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The kinds of browser the web client tells apart, from the User-Agent header, with the features each supports.
 */
public enum UserAgent {
    /** Internet Explorer before version 9: no XHTML. */
    ie(EnumSet.noneOf(Feature.class)),
    /** Internet Explorer 9. */
    ie9(EnumSet.of(Feature.xhtml)),
    /** The iPad: touch controllers. */
    ipad(EnumSet.of(Feature.xhtml)),
    /** Any other browser. */
    other(EnumSet.of(Feature.xhtml));

    /** The features supported. */
    private final Set<Feature> features;

    UserAgent(@NotNull Set<Feature> features) {
        this.features = features;
    }

    /**
     * Tells whether the browser supports a feature.
     *
     * @param feature The feature.
     *
     * @return Whether the browser supports it.
     */
    public boolean supports(@NotNull Feature feature) {
        return features.contains(feature);
    }

    /**
     * Finds the kind of browser from its User-Agent header.
     *
     * @param header The User-Agent header, or <code>null</code> when none was sent.
     *
     * @return The kind of browser.
     */
    @NotNull
    public static UserAgent detect(@Nullable String header) {
        if (header == null) {
            return other;
        }
        if (header.contains("iPad")) {
            return ipad;
        }
        int msie = header.indexOf("MSIE ");
        if (msie >= 0) {
            String version = header.substring(msie + 5);
            int dot = version.indexOf('.');
            try {
                int major = Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
                return major < 9 ? ie : major == 9 ? ie9 : other;
            } catch (NumberFormatException e) {
                return other;
            }
        }
        return other;
    }
}
