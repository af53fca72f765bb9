package com.raldaro.wcf.services;

import com.raldaro.wcf.services.branding.Link;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Allows customizing of the branding for this instance.  If nothing is
 * specified, the default branding will be used.
 */
public interface BrandingService {

    /**
     * Returns the module name that contains the images for the header and footer.
     * If not specified, the module that contains this branding service will be used.
     *
     * @return The module name that contains the images for the header and footer.
     */
    @NotNull
    String getBrandingModuleId();

    /**
     * The view that will be shown when the user navigates to this site instead of the dashboard.
     * The URL used to retrieve this page will be /viewer/view/(view name)
     *
     * @return The unique identifier of the initial view.
     */
    @Nullable
    String getInitialViewId();

    /**
     * The theme to use if the user hasn't selected a theme.
     *
     * @return The theme to use.
     */
    @Nullable
    String getDefaultTheme();

    /**
     * Turns off the theme selection.  Users will not be able to select themes for their own pages.
     *
     * @return Whether or not to disable the user selecting a theme.
     */
    boolean disableThemeSelector();

    /**
     * Application title to show at the top of the page.
     *
     * @param locale The locale.
     * @return The application title to show.
     */
    @NotNull
    String getApplicationTitle(@NotNull Locale locale);

    /**
     * The link for the footer logo.  If not specified, a default one will not be drawn.
     *
     * @return The link for the footer logo.
     */
    @Nullable
    Link getFooterLogo();

    /**
     * Links that will be shown in the footer.  If not specified, no links will be shown.
     *
     * @return Links that will be shown in the footer.
     */
    @NotNull
    List<? extends Link> getFooterLinks();

    /**
     * Whether or not to skip the create report wizard.  Users will not be able to change
     * the layout or data source for reports.
     *
     * @return Whether or not to skip the create report wizard.
     */
    boolean skipCreateReportWizard();
}
