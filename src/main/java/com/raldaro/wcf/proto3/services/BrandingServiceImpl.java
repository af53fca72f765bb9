package com.raldaro.wcf.proto3.services;

import com.raldaro.wcf.datasupport.util.LocaleBundle;
import com.raldaro.wcf.services.BrandingService;
import com.raldaro.wcf.services.branding.Link;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Basic branding service implementation. Read the code and modify it as required.
 *
 */
public class BrandingServiceImpl implements BrandingService {

    private static final LocaleBundle i18n = LocaleBundle.getInstance("com.raldaro.wcf.prototype", Thread.currentThread().getContextClassLoader());

    private static final Link LOGO = new LinkImpl(null, "Sample Vendor", "http://www.vendor.example");
    private static final List<? extends Link> LINKS = Arrays.asList(new LinkImpl(i18n, "copyright", "http://www.vendor.example/company/copyright.asp"),
            new LinkImpl(i18n, "contactus", "http://www.vendor.example/company/Canadian_offices.asp"),
            new LinkImpl(i18n, "about", "system:system.83"));

    /**
     * Returns <code>system:system</code> as the branding module id
     * {@inheritDoc}
     */
    @NotNull
    public String getBrandingModuleId() {
        return "system:system";
    }

    /**
     * Returns null, let WCF handle the initial view
     * {@inheritDoc}
     */
    @Nullable
    public String getInitialViewId() {
        return null;
    }

    /**
     * Returns null, i.e. no default theme
     * {@inheritDoc}
     */
    @Nullable
    public String getDefaultTheme() {
        return null;
    }

    /**
     * Returns false, i.e. the theme selector should be available
     * {@inheritDoc}
     */
    public boolean disableThemeSelector() {
        return false;
    }

    /**
     * Returns an i18n string under the key <code>title</code>
     * {@inheritDoc}
     */
    @NotNull
    public String getApplicationTitle(@NotNull Locale locale) {
        return i18n.getString(locale, "title");
    }

    /**
     * Returns a fixed logo link
     * {@inheritDoc}
     */
    @NotNull
    public Link getFooterLogo() {
        return LOGO;
    }

    /**
     * Returns a list of fixed links
     * {@inheritDoc}
     */
    @NotNull
    public List<? extends Link> getFooterLinks() {
        return LINKS;
    }

    /**
     * Returns false, i.e. the wizards should be available for creating new content
     * {@inheritDoc}
     */
    public boolean skipCreateReportWizard() {
        return false;
    }

    private static class LinkImpl implements Link {

        private final LocaleBundle i18n;
        private final String textKey;
        private final String url;

        /**
         * @param i18n The bundle for the text, or null to use the key as the text
         * @param textKey The i18n key for the text
         * @param url The URL
         */
        public LinkImpl(@Nullable LocaleBundle i18n, @NotNull String textKey, @NotNull String url) {
            this.i18n = i18n;
            this.textKey = textKey;
            this.url = url;
        }

        /**
         * {@inheritDoc}
         */
        @NotNull
        public String getText(@NotNull Locale locale) {
            return i18n == null ? textKey : i18n.getString(locale, textKey);
        }

        /**
         * {@inheritDoc}
         */
        @NotNull
        public String getURL(@NotNull Locale locale) {
            return url;
        }
    }

}
