/*
 * An abstract portal frame whose path is its container's path plus its id, and which loads the
 * user's saved state for its navigation and page panels. Unless branding disables the theme
 * selector, it also builds a themes menu from the display themes. Subclasses fill the page menu
 * through updateMenu. createFramePanels must run before populateMenus, addThemesSection or the
 * panel getters, because it creates the panels. The setInitialView and changeTheme actions write
 * to the session's user settings and return null.
 */
package com.raldaro.wcf.portal.frames;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.theme.ThemeManager;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Frame;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.FramePanel;
import com.raldaro.wcf.portal.MenuOption;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.FloatingPanel;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.menu.AbstractMenuOption;
import com.raldaro.wcf.portal.components.menu.MenuSectionImpl;
import com.raldaro.wcf.portal.components.menu.ScriptMenuOption;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.services.BrandingService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class BaseFrame extends AbstractComponent implements Frame {
    /**
     * The branding service is looked up once, when the class is loaded.
     */
    private static final BrandingService BRANDING_SERVICE = Registry.getInstance(BrandingService.class);

    /**
     * Supplies the frame's path, the type under which themes are stored and the current theme used
     * to check theme options.
     */
    protected final FrameContainer container;
    protected final PortalSession portalSession;
    @NotNull
    protected final String path;
    /**
     * Built once here with this frame's path embedded in its client script.
     */
    protected final MenuOption makeInitial;
    /**
     * The saved state objects are passed to the FloatingPanels each time createFramePanels runs,
     * so panel state persists across rebuilt panels.
     */
    protected final ConfigDataObject navigationPanelConfig;
    protected final ConfigDataObject pagePanelConfig;
    protected FloatingPanel navigationPanel;
    protected FloatingPanel pagePanel;
    /**
     * Null when branding disables the theme selector; addThemesSection then adds nothing.
     */
    private final MenuSectionImpl themesSection;

    protected BaseFrame(final FrameContainer container, final String id, final PortalSession portalSession) {
        super(id);

        this.container = container;
        this.portalSession = portalSession;

        // For example, container path "/main" and id "views" give "/main/views". The same path
        // goes into the client scripts built below.
        path = container.getPath() + '/' + id;

        makeInitial = new ScriptMenuOption("makeInitial", Constants.I18N, "Portal.makeInitial(this, '" + path + "')");

        final CustomSettings settings = portalSession.getUserSettings();
        // Each state comes from the user settings under a settings key and a config type name, and
        // is used below without a null check.
        navigationPanelConfig = ComponentUtils.getCustomConfig(settings, "wcf.navigationPanelState", "NavigationPanelState");
        pagePanelConfig = ComponentUtils.getCustomConfig(settings, "wcf.pagePanelState", "PagePanelState");
        // The themes entry of the page panel state holds the themes menu's own state, such as
        // whether it is collapsed.
        final ConfigProperty themes = pagePanelConfig.getType().getProperty("themes");
        // The themes menu starts collapsed only when the user has no saved state for it.
        if (!pagePanelConfig.isSet(themes)) {
            // The new state object is typed from the themes property's value type, so it matches
            // what the panel state expects for that entry.
            final ConfigDataObject themesMenuConfig = new ConfigDataObjectImpl(themes.getValueType());
            themesMenuConfig.set("collapsed", Boolean.TRUE);
            pagePanelConfig.set(themes, themesMenuConfig);
        }

        if (BRANDING_SERVICE.disableThemeSelector()) {
            themesSection = null;
        } else {
            themesSection = new MenuSectionImpl("themes", Constants.I18N);
            // Options are added in the order DISPLAY_THEMES returns them, which becomes the menu
            // order.
            for (final ThemeManager.ThemeOption option : ThemeManager.DISPLAY_THEMES.getOptions()) {
                final String themeId = option.getValue();
                // Theme options with an empty value get no menu entry.
                if (!StringUtils.isEmpty(themeId)) {
                    themesSection.addOption(new ThemeMenuOption(path, option));
                }
            }
        }
    }

    @Override
    @NotNull
    public String getFullPath() {
        return path;
    }

    @Override
    @NotNull
    public FrameContainer getContainer() {
        return container;
    }

    @Override
    @NotNull
    public FramePanel getNavigationPanel() {
        // Null until createFramePanels runs. This also applies to pagePanel, which populateMenus
        // and addThemesSection use.
        return navigationPanel;
    }

    @Override
    @NotNull
    public FramePanel getPagePanel() {
        return pagePanel;
    }

    @ProcessAction("setInitialView")
    public String processSetInitialView(final ActionContext actionContext) throws IOException {
        // The value comes from getIdForInitialView and is stored under the "initialView" option.
        portalSession.getUserSettings().getOptions().set("initialView", getIdForInitialView());

        return null;
    }

    @ProcessAction("changeTheme")
    public String processChangeTheme(final ActionContext actionContext) throws IOException {
        // The theme id comes straight from the request parameter and is stored without checking it
        // against the theme options.
        final String themeId = actionContext.getParameter("themeId");
        // The theme is stored per container type, not per frame.
        portalSession.getUserSettings().setTheme(container.getType().name(), themeId);

        return null;
    }

    @Override
    public void createFramePanels(final ComponentContext componentContext) {
        // Each call replaces both panels with new ones, so sections added to the old page panel
        // are not carried over.
        navigationPanel = new FloatingPanel(path, "navigationPanel", false, navigationPanelConfig);
        pagePanel = new FloatingPanel(path, "pagePanel", true, pagePanelConfig);
    }

    /**
     * Subclasses override this to store a different id as the initial view.
     */
    protected String getIdForInitialView() {
        return id;
    }

    protected void populateMenus(final RenderContext renderContext) {
        // A LinkedHashMap keeps the sections in the order updateMenu adds them, and they are added
        // to the panel in that order.
        final Map<String, MenuSection> sections = new LinkedHashMap<String, MenuSection>();
        updateMenu(renderContext, sections);

        for (final MenuSection section : sections.values()) {
            // Sections with no options are left out of the panel.
            if (!section.getOptions().isEmpty()) {
                // Each section is added under its own I18n and id rather than the frame's.
                pagePanel.addSection(section.getI18n(), section.getId(), section);
            }
        }
    }

    protected abstract void updateMenu(final RenderContext renderContext, final Map<String, MenuSection> sections);

    protected void addThemesSection() {
        if (themesSection != null) {
            pagePanel.addSection(Constants.I18N, "themes", themesSection);

            // Each option's checked state is refreshed on every call, so it follows the
            // container's current theme.
            final String currentThemeId = container.getTheme();
            // The cast holds because the constructor adds only ThemeMenuOption instances to this
            // section.
            for (final MenuOption opt : themesSection.getOptions()) {
                ((ThemeMenuOption) opt).checkSelection(currentThemeId);
            }
        }
    }

    /**
     * A theme menu entry whose client script is built once from the frame path and the theme
     * value; its checked state is set only by checkSelection.
     */
    private static final class ThemeMenuOption extends AbstractMenuOption {
        private final ThemeManager.ThemeOption option;
        private final String script;
        private boolean selected;

        public ThemeMenuOption(final String path, final ThemeManager.ThemeOption option) {
            this.option = option;
            script = "Portal.changeTheme('" + path + "', '" + option.getValue() + "')";
        }

        public void checkSelection(@NotNull final String currentThemeId) {
            // For example, with current theme "dark", only options whose value is "dark" are
            // checked and all others are cleared. The current id must not be null.
            selected = currentThemeId.equals(option.getValue());
        }

        @Override
        protected boolean isSelected() {
            return selected;
        }

        @Override
        protected String getLabel(final ComponentContext componentContext) {
            // The label is localized per call from the render context's locale, so it follows the
            // user's language at render time.
            return option.getText(componentContext.getLocale());
        }

        @Override
        protected String getScript(final ComponentContext componentContext) {
            return script;
        }
    }
}
