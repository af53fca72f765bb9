/*
 * Renders a user preferences form and saves the values it posts back into the session's user
 * settings. render reads the current options from portalSession.getUserSettings() and writes HTML
 * for a toolbar and several collapsible sections: general, themes (unless branding turns them
 * off), PDF defaults, units, and an advanced section holding the view mapping, data sources,
 * validation flags and more checkboxes. processSave runs for the "save" action and reads the same
 * field names that render writes. It writes them into the same settings object, hands data sources
 * and view mappings to their own savers, reloads the session settings, then stores them. The time
 * zone selector and view mapping are child components built once in the constructor and used by
 * both paths.
 */
package com.raldaro.wcf.portal.usersettings;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.settings.OptionsDataObject;
import com.raldaro.wcf.core.theme.ThemeManager;
import com.raldaro.wcf.core.timerange.TimeRangeManager;
import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.StringArrayOptionsModel;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.frames.NonViewFrame;
import com.raldaro.wcf.portal.help.ContextHelp;
import com.raldaro.wcf.portal.models.AllModuleItemsModel;
import com.raldaro.wcf.portal.models.AllModulesModel;
import com.raldaro.wcf.portal.util.DataSourceUtils;
import com.raldaro.wcf.services.BrandingService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.JiBXException;

/**
 * Form field names and option keys are shared strings between render, its helpers and processSave,
 * so renaming one side without the other drops that setting on save.
 */
public class UserSettingsFrame extends NonViewFrame {
    private static final Log LOG = LogFactory.getLog(UserSettingsFrame.class);
    /**
     * Read once when the class loads. Each time range option posts its index in this list, and
     * processSave turns it back with get(index), so both must see the same list in the same order.
     */
    private static final List<TimeRange> TIME_RANGES = TimeRangeManager.getGlobalTimeRanges();

    /**
     * Used both as the checkbox field name in renderValidationExceptions and as the option key in
     * processSave.
     */
    private static final String ALLOW_RENDERER_TYPE_CONVERSION = "allowRendererTypeConversion";
    private static final String ALLOW_RENDERER_INPUT_TYPE_MISMATCH = "allowRendererInputTypeMismatch";
    private static final BrandingService BRANDING_SERVICE = Registry.getInstance(BrandingService.class);

    /**
     * The property name defining whether or not deprecated component warning messages are hidden.
     */
    public static final String HIDE_DEPRECATED_WARNINGS = "hideDeprecatedWarnings";

    /** The user's working module. */
    public static final String WORKING_MODULE = "workingModule";

    /**
     * render reads this option through the literal "showLegacyRvAttributes", which matches this
     * value.
     */
    private static final String SHOW_LEGACY_RV_ATTRIBUTES = "showLegacyRvAttributes";
    public static final String ALWAYS_SHOW_LEGACY_CONFIG_PROPERTIES = "alwaysShowLegacyConfigProperties";
    public static final String SHOW_DEPRECATED_DEFINITIONS = "showDeprecatedDefinitions";

    /**
     * Supplies the choices for the "locale" select in the general section.
     */
    static final OptionsModel<Locale> LOCALE_MODEL = new LocaleOptionsModel();

    /**
     * The first row's empty value is the default choice: processSave trims "" to null, so picking
     * it stores no page size.
     */
    private static final StringArrayOptionsModel PAGE_SIZE
            = new StringArrayOptionsModel(Constants.I18N, new String[][] {
        { "", "default" },
        { "BLANK_8p5X11", "letter" },
        { "BLANK_8p5X14", "legal" },
        { "BLANK_11X17", "ledger" },
        { "BLANK_A3", "a3" },
        { "BLANK_A4", "a4" },
        { "BLANK_A5", "a5" }
    });

    /**
     * As with page size, the empty value stores null for orientation.
     */
    private static final StringArrayOptionsModel ORIENTATION
            = new StringArrayOptionsModel(Constants.I18N, new String[][] {
        { "", "default" },
        { "landscape", "landscape" },
        { "portrait", "portrait" }
    });

    /**
     * Backs the "temperatureUnit" select in renderUnits; the empty value is saved as null.
     */
    private static final StringArrayOptionsModel TEMPERATURE_UNIT_OPTIONS
            = new StringArrayOptionsModel(Constants.I18N, new String[][]{
            {"", "default"},
            {"celsius", "celsius"},
            {"fahrenheit", "fahrenheit"},
    });

    /**
     * renderTimeZone sorts this selector's tree table state on every render, before it writes the
     * time zone rows.
     */
    private final TimeZoneTreeTableSelector timeZoneSelector;
    /**
     * Writes its own markup into the advanced section during render, and saves its own values
     * through saveViewMappings in processSave.
     */
    private final ViewMapping viewMapping;

    /**
     * Instantiates a new user settings frame.
     *
     * @param container
     *            the container
     * @param id
     *            the id
     * @param portalSession
     *            the portal session
     */
    public UserSettingsFrame(FrameContainer container, String id, PortalSession portalSession) {
        super(container, id, portalSession,
              new ContextHelp(Constants.I18N, "userSettingsHelp", "tab|wcf.userPreferenceEditor"));

        // Child ids are built from the frame's inherited path, so each frame instance gets its own
        // selector.
        timeZoneSelector = new TimeZoneTreeTableSelector("timeZoneDialog", path, portalSession);
        addComponent(timeZoneSelector);

        viewMapping = new ViewMapping(this, "userSettingsViewMapper", portalSession);
        addComponent(viewMapping);

        // The modules tree is registered as a child of this frame under the frame's path with the
        // id "modules".
        AllModulesModel modulesModel = new AllModulesModel(true, false,
                                                           EnumSet.of(AllModuleItemsModel.ModuleGroup.system));
        Tree modulesTree = new Tree(path, "modules", modulesModel);
        addComponent(modulesTree);
    }

    @Override
    @NotNull
    public String getTitle(@NotNull Locale locale) {
        // The title is looked up under the "userSettings" key in the portal's message bundle for
        // the given locale.
        return Constants.I18N.getString(locale, "userSettings");
    }

    /**
     * Writes the whole form in one pass to the context's writer, plus one line of script that
     * creates the client-side UserSettings object for this frame's path. The form fields shown are
     * the current stored options.
     */
    @Override
    public void render(@NotNull RenderContext renderContext)
        throws IOException
    {
        Locale locale = renderContext.getLocale();

        CustomSettings settings = portalSession.getUserSettings();
        // Each option cast and unboxed below must be present with a non-null value of that type,
        // or the unboxing throws.
        OptionsDataObject options = settings.getOptions();
        String localeName = (String)options.get("locale");
        int refresh = (Integer)options.get("refresh");

        boolean disablePersistence = (Boolean)options.get("disablePersistence");
        boolean keepAllFrames = (Boolean)options.get("keepAllFrames");
        boolean disablePulseOnFatal = (Boolean)options.get("disablePulseOnFatal");
        boolean disableTreePDMode = (Boolean)options.get("disableTreePDMode");
        boolean showLegacyRvAttributes = (Boolean)options.get("showLegacyRvAttributes");
        boolean showLegacyConfigProperties = (Boolean)options.get("alwaysShowLegacyConfigProperties");
        boolean showDeprecatedDefinitions = (Boolean)options.get("showDeprecatedDefinitions");
        boolean enablePreviewMode = (Boolean)options.get("enablePreviewMode");
        boolean includeIndividualScripts = (Boolean)options.get("includeIndividualScripts");
        boolean enableChromeFrame = (Boolean)options.get("enableChromeFrame");

        // May be null when the user chose the site default. In that case no listed range equals it
        // and the default option is the one that stays unselected-by-flag.
        final TimeRange userTimeRange = (TimeRange)options.get("timeRange");
        final CustomSettings siteSettings = CustomSettings.getSiteSettings();
        // Site default, used only to label the default option, so it must be non-null for getName
        // to work.
        final TimeRange defaultTimeRange = (TimeRange)siteSettings.getOptions().get("timeRange");

        // Ties the client script to this frame by its path; the form markup below must exist for
        // that script to find.
        renderContext.getScriptOut().append("new UserSettings('").append(path).append("');\n");
        String contextPath = renderContext.getContextPath();
        String themePath = renderContext.getTheme().getRequestUrl();
        String imageExt = renderContext.getUserAgent().getImageExt();

        Writer out = renderContext.getOut();
        out.write("<div id=\"portalContents\" class=\"center\"><div class=\"toolbar north\">");
        RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale, "toolbar/save",
                                        imageExt, "save", "save", true, true);
        RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale, "toolbar/cancel",
                                        imageExt, "cancel", "cancel", true, false);
        // The form id "userSettings" and the field names written inside it are what the posted
        // action reads.
        out.write("</div><div class=\"center\" style=\"overflow: auto\"><form id=\"userSettings\" class=\"contentsMargin\" action=\"\" accept-charset=\"UTF-8\">");

            // Default frame

            RenderUtils.renderHidden(out, "_action", "save");

            out.write("<div style=\"margin-bottom: 6px\">");
            RenderUtils.renderCollapsibleHeader(out, contextPath, themePath, imageExt,
                                                Constants.I18N, locale, "general",
                                                null, false);
            out.write("<div class=\"collapsibleBody\"><table cellpadding=\"2\" cellspacing=\"2\"><tr><td>");
                RenderUtils.renderLabel(out, Constants.I18N, locale, "locale");
                out.write("</td><td>");
                // Posts "locale"; processSave trims it and stores null when it is blank.
                RenderUtils.renderSelect(out, locale, "locale", localeName, LOCALE_MODEL, false, null);
                out.write("</td></tr><tr><td>");
                RenderUtils.renderLabel(out, Constants.I18N, locale, "refreshInterval");
                out.write("</td><td>");
                // Shows the stored interval. processSave keeps the stored value when the posted
                // text does not parse as an integer.
                RenderUtils.renderTextInput(out, "refresh", "8", String.valueOf(refresh), false, null);
                out.write("<span style='padding-left: 3px;'>");
                out.write(Constants.I18N.getHtmlString(locale, "seconds"));
                out.write("</span></td></tr>");

                // Adds its two rows to this same open table, so it must run between the closing
                // and opening row tags around it.
                renderTimeZone(renderContext);

                out.write("<tr><td>");
                RenderUtils.renderLabel(out, Constants.I18N, locale, "timeRange");
                out.write("</td><td><select name=\"timeRange\">");
                // Value "" is the default; processSave stores null for an empty value. The label
                // is built from the site default range's name.
                RenderUtils.renderOption(out, "", Constants.I18N.getString(locale, "timeRangeDefault",
                                                                           defaultTimeRange.getName(locale)), null);
                for (TimeRange timeRange : TIME_RANGES) {
                    String name = timeRange.getName(locale);
                    // The value is the list position. For example, the third range gets "2", and
                    // processSave stores TIME_RANGES.get(2). With equal ranges, indexOf gives the
                    // first one's position.
                    String value = Integer.toString(TIME_RANGES.indexOf(timeRange));
                    RenderUtils.renderOption(out, value, name, null, timeRange.equals(userTimeRange));
                }
                out.write("</select></td></tr><tr><td>");
                RenderUtils.renderLabel(out, Constants.I18N, locale, "workingModule");
                out.write("</td><td>");
                // The hidden field posts the fully qualified id, while the visible read-only text
                // shows only the escaped display name.
                Module work = renderContext.getWorkingModule();
                RenderUtils.renderHidden(out, WORKING_MODULE, work.getFullyQualifiedId());
                out.append("<input type=\"text\" name=\"workingModuleName\" id=\"input_workingModuleName\" ")
                    .append("class=\"dropDownField\" size=\"80\" value=\"")
                    .append(StringEscapeUtils.escapeHtml(work.getDisplayName(locale)))
                    .append("\" readonly=\"readonly\" style=\"cursor: default\" autocomplete=\"off\"/>");
                out.write("</td></tr><tr><td colspan=\"2\">");
                // Checkbox values are "true", but processSave only checks whether the field was
                // posted at all.
                RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "disablePulseOnFatal",
                                                "disablePulseOnFatal", "true", null, disablePulseOnFatal, false, null);
                out.write("</td></tr><tr><td colspan=\"2\">");
                // The label key differs from the field name; processSave reads the field name
                // "disableTreePDMode".
                RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "disableTreeNodeMore",
                                                "disableTreePDMode", "true", null, disableTreePDMode, false, null);
                out.append("</td></tr></table></div></div>");

            // When the theme section is left out, no theme fields are posted, and processSave
            // passes null to setTheme for both print and remote.
            if (!BRANDING_SERVICE.disableThemeSelector()) {
                // Themes frame

                renderThemes(renderContext, settings, themePath, imageExt);
            }

            // Report preferences frame

            renderReportPrefs(renderContext, settings, themePath, imageExt);

            // Units frame
            renderUnits(renderContext, settings, themePath, imageExt);

            // Advanced frame

            out.write("<div>");
            // The last flag and the display:none body make this section start collapsed, unlike
            // the earlier sections.
            RenderUtils.renderCollapsibleHeader(out, contextPath, themePath, imageExt,
                                                Constants.I18N, locale, "advanced", null, true);
            out.write("<div class=\"collapsibleBody\" style=\"display: none\"><table cellpadding=\"2\" cellspacing=\"2\"><tr><td>");
                // The view mapping writes its markup into the first cell of the advanced table.
                viewMapping.render(renderContext);

                out.write("</td></tr><tr><td>");
                // Data sources and validation exceptions are written as nested collapsible
                // sections inside cells of the advanced table.
                renderDatasources(renderContext, settings, themePath, imageExt);

                out.write("</td></tr><tr><td>");
                renderValidationExceptions(renderContext, settings, themePath, imageExt);

                out.write("</td></tr><tr><td>");
                RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "disablePersistence", "disablePersistence",
                                                "true", null, disablePersistence, false, null);
                out.append("</td></tr><tr><td>");
                RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "keepAllFrames", "keepAllFrames", "true",
                                                null, keepAllFrames, false, null);
                out.append("</td></tr><tr><td>");
                // The field name comes from the constant, which processSave also reads.
                RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "showLegacyRvAttributes",
                                                SHOW_LEGACY_RV_ATTRIBUTES, "true",
                                                "showLegacyRvAttributesDescription", showLegacyRvAttributes, false,
                                                null);
                out.append("</td></tr><tr><td>");
                RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "showLegacyConfigProperties",
                                                ALWAYS_SHOW_LEGACY_CONFIG_PROPERTIES, "true",
                                                "showLegacyConfigPropertiesDescription", showLegacyConfigProperties,
                                                false, null);
                out.append("</td></tr><tr><td>");
                RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "showDeprecatedDefinitions",
                                                SHOW_DEPRECATED_DEFINITIONS, "true",
                                                "showDeprecatedDefinitionsDescription", showDeprecatedDefinitions,
                                                false, null);
                out.append("</td></tr><tr><td>");
                RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "enablePreviewMode",
                                                "enablePreviewMode", "true", "enablePreviewModeDescription",
                                                enablePreviewMode, false, null);
                out.append("</td></tr><tr><td>");
                RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "includeIndividualScripts",
                                                "includeIndividualScripts", "true", null, includeIndividualScripts,
                                                false, null);
                // When the agent lacks the feature, the checkbox is left out. Saving from such an
                // agent then keeps the stored value, because save checks the same feature.
                if (renderContext.getUserAgent().supports(UserAgent.Feature.chromeFrame)) {
                    out.append("</td></tr><tr><td>");
                    RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "enableChromeFrame",
                                                    "enableChromeFrame", "true", null, enableChromeFrame,
                                                    false, null);
                }
                out.append("</td></tr></table></div></div>");

        // Closes the form and the two divs opened before the toolbar and the form.
        out.write("</form></div></div>");
    }

    /**
     * Reads the posted form, writes each value into the session's user settings, then stores them.
     * Unchecked boxes become FALSE and blank choices become null. The chrome frame flag is changed
     * only when the agent supports that feature. The updated settings are reloaded into the
     * session before store is tried, so a failed store still leaves the in-memory changes in
     * place. Returns null.
     */
    @ProcessAction("save")
    public String processSave(ActionContext actionContext)
        throws IOException
    {
        String localeName = StringUtils.trimToNull(actionContext.getParameter("locale"));
        // Unlike the other fields this one uses stripToNull, which removes whitespace as
        // Character.isWhitespace defines it rather than control characters.
        String tzNodeId = StringUtils.stripToNull(actionContext.getParameter("userTZInput"));
        String themePrint = StringUtils.trimToNull(actionContext.getParameter("theme_print"));
        String themeRemote = StringUtils.trimToNull(actionContext.getParameter("theme_remote"));
        String pageSize = StringUtils.trimToNull(actionContext.getParameter("pageSize"));
        String orientation = StringUtils.trimToNull(actionContext.getParameter("orientation"));
        String temperatureUnit = StringUtils.trimToNull(actionContext.getParameter("temperatureUnit"));
        // Not trimmed, so it is compared with the user module's id exactly as posted.
        String workingModuleID = actionContext.getParameter(WORKING_MODULE);
        // The value is trimmed. A missing, empty or non-numeric "refresh" keeps the stored value.
        Integer refresh;
        try {
            // "  30 " is stored as 30. Any value Integer.valueOf accepts, including zero or a
            // negative number, is kept as is.
            refresh = Integer.valueOf(StringUtils.trimToEmpty(actionContext.getParameter("refresh")));
        } catch (NumberFormatException e) {
            refresh = (Integer)portalSession.getUserSettings().getOptions().get("refresh");
        }
        // Each flag is TRUE only when its field was posted.
        Boolean allowRendererTypeConversion = getBooleanParameter(actionContext, ALLOW_RENDERER_TYPE_CONVERSION);
        Boolean allowRendererInputTypeMismatch = getBooleanParameter(actionContext, ALLOW_RENDERER_INPUT_TYPE_MISMATCH);
        Boolean hideDeprecatedComponentWarning = getBooleanParameter(actionContext, HIDE_DEPRECATED_WARNINGS);
        Boolean disablePersistence = getBooleanParameter(actionContext, "disablePersistence");
        Boolean keepAllFrames = getBooleanParameter(actionContext, "keepAllFrames");
        Boolean disablePulseOnFatal = getBooleanParameter(actionContext, "disablePulseOnFatal");
        Boolean disableTreePDMode = getBooleanParameter(actionContext, "disableTreePDMode");
        Boolean showLegacyRvAttributes = getBooleanParameter(actionContext, SHOW_LEGACY_RV_ATTRIBUTES);
        Boolean alwaysShowLegacyConfigProperties =
            getBooleanParameter(actionContext, ALWAYS_SHOW_LEGACY_CONFIG_PROPERTIES);
        Boolean showDeprecatedDefinitions =
            getBooleanParameter(actionContext, SHOW_DEPRECATED_DEFINITIONS);
        Boolean enablePreviewMode = getBooleanParameter(actionContext, "enablePreviewMode");
        Boolean includeIndividualScripts = getBooleanParameter(actionContext, "includeIndividualScripts");
        // Read for every agent, but stored further down only when the agent supports the feature.
        Boolean enableChromeFrame = getBooleanParameter(actionContext, "enableChromeFrame");

        CustomSettings settings = portalSession.getUserSettings();
        OptionsDataObject options = settings.getOptions();

        options.set("locale", localeName);
        options.set("refresh", refresh);
        // The posted value is a tree node id from the selector; TimeZoneUtils turns it back into a
        // zone id. Blank gives null, which render shows as server time with the user zone field
        // disabled.
        options.set("timeZone", tzNodeId != null ? TimeZoneUtils.getTimeZoneId(tzNodeId) : null);

        settings.setTheme("print", themePrint);
        settings.setTheme("remote", themeRemote);

        String timeRange = actionContext.getParameter("timeRange");
        // Empty or missing means the site default and is stored as null. A value that is not a
        // valid index makes valueOf or get throw. That happens before store, and the options set
        // above are already changed in memory.
        TimeRange userTimeRange = StringUtils.isEmpty(timeRange)
                                  ? null
                                  : TIME_RANGES.get(Integer.valueOf(timeRange));
        options.set("timeRange", userTimeRange);

        options.set(ALLOW_RENDERER_TYPE_CONVERSION, allowRendererTypeConversion);
        options.set(ALLOW_RENDERER_INPUT_TYPE_MISMATCH, allowRendererInputTypeMismatch);

        options.set(HIDE_DEPRECATED_WARNINGS, hideDeprecatedComponentWarning);
        options.set("disablePersistence", disablePersistence);
        options.set("keepAllFrames", keepAllFrames);
        options.set("disablePulseOnFatal", disablePulseOnFatal);
        options.set("disableTreePDMode", disableTreePDMode);
        options.set("showLegacyRvAttributes", showLegacyRvAttributes);
        options.set(ALWAYS_SHOW_LEGACY_CONFIG_PROPERTIES, alwaysShowLegacyConfigProperties);
        options.set(SHOW_DEPRECATED_DEFINITIONS, showDeprecatedDefinitions);
        options.set("enablePreviewMode", enablePreviewMode);
        options.set("includeIndividualScripts", includeIndividualScripts);
        // Matches the check in render, so an agent that never saw the checkbox does not reset the
        // stored value to FALSE.
        if (actionContext.getUserAgent().supports(UserAgent.Feature.chromeFrame)) {
            options.set("enableChromeFrame", enableChromeFrame);
        }

        // Each is null when the default ("") choice was posted.
        options.set("pageSize", pageSize);
        options.set("orientation", orientation);
        options.set("temperatureUnit", temperatureUnit);
        // Choosing the user's own module stores null. For example, with user module id "x.y",
        // posting "x.y" stores null and posting "x.z" stores "x.z". A missing parameter also ends
        // up null, because equals(null) is false.
        options.set(WORKING_MODULE, actionContext.getUserModule().getFullyQualifiedId().equals(workingModuleID)
                                 ? null
                                 : workingModuleID);

        // Sets a default data source for every registered type, including types that had no select
        // in the form.
        saveDatasources(settings, actionContext);
        viewMapping.saveViewMappings(actionContext);

        // Runs before store is attempted, so it happens whether store later succeeds or fails.
        portalSession.reloadUserSettings();

        // Store the new settings
        try {
            // IOException and JiBXException from storing are logged and then thrown as IOException,
            // so the action fails and the user gets an error.
            settings.store();
            // The session's time range is changed only after store succeeds: set to the chosen
            // range, or removed so the default applies.
            Map<String, Object> sessionContext = portalSession.getContext();
            if (userTimeRange != null) {
                sessionContext.put("timeRange", userTimeRange);
            } else {
                sessionContext.remove("timeRange");
            }
        } catch (IOException e) {
            LOG.error("Error saving settings for user: " + actionContext.getUser(), e);
            // Rethrown unchanged after logging, so the caller sees the original IOException.
            throw e;
        } catch (JiBXException e) {
            LOG.error("Error saving settings for user: " + actionContext.getUser(), e);
            // Wrapped with the original as cause, because this method declares only IOException.
            throw new IOException("Error saving settings for user: " + actionContext.getUser(), e);
        }

        return null;
    }

    /**
     * Only presence counts: any posted value, even "false", gives TRUE. Browsers do not post
     * unchecked checkboxes, so an unchecked box gives FALSE.
     */
    @NotNull
    private static Boolean getBooleanParameter(@NotNull ActionContext actionContext, @NotNull String name) {
        return actionContext.getParameter(name) == null ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * Writes two rows: a server time choice and a user zone choice. A null stored zone marks the
     * server choice and disables the user field. The hidden "userTZInput" carries the selector's
     * node id, which processSave turns back into a zone id.
     */
    private void renderTimeZone(RenderContext renderContext)
        throws IOException
    {
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        CustomSettings settings = portalSession.getUserSettings();
        Date now = new Date();
        // Calendar.getInstance(locale) uses the JVM's default time zone, so serverTZ below is that
        // default zone.
        Calendar calendar = Calendar.getInstance(locale);
        String tzId = (String)settings.getOptions().get("timeZone");
        boolean disabled = tzId == null;

        // Sort the time zone tree by its third column
        TreeTableState state = timeZoneSelector.getTreeTableState();
        state.setSortColumn(2);
        // Sorted before rendering so the selector lists zones in that column's order.
        state.sort(renderContext);

        out.append("<tr><td>");
        RenderUtils.renderLabel(out,Constants.I18N, locale, "timeZone");
        out.append("</td><td>");
        RenderUtils.renderRadio(out, "timeZoneType", "S", disabled, false, null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "serverTime", "label_S");
        TimeZone serverTZ = calendar.getTimeZone();
        String serverTZName = TimeZoneUtils.getTZDisplayName(renderContext, serverTZ, now);
        out.append("<label class=\"font-style-deemphasized\">").append(serverTZName).append("</label>");
        out.append("</td></tr><tr><td></td><td>");
        RenderUtils.renderRadio(out, "timeZoneType", "U", !disabled, false, null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "userTime", "label_U");
        // Width defaults to 40 columns. With a stored zone it is the display name's length plus 2,
        // so a 30-character name gives size 32.
        String tzName = "";
        String size = "40";
        if (!disabled) {
            tzName = TimeZoneUtils.getTZDisplayName(renderContext, TimeZone.getTimeZone(tzId), now);
            size = String.valueOf(tzName.length() + 2);
        }
        // Converts the stored zone id to the selector's node id, which is the form processSave
        // expects back in "userTZInput".
        String idValue = tzId == null ? "" : TimeZoneUtils.getNodeId(tzId);
        out.append("&nbsp<input type=\"hidden\" name=\"userTZInput\" value=\"")
            .append(StringEscapeUtils.escapeHtml(idValue))
            .append("\"/><input type=\"text\" name=\"timeZone\" id=\"").append(guid)
                .append("_timeZone\" class=\"popupField\" size=\"").append(size)
                .append("\" value=\"").append(StringEscapeUtils.escapeHtml(tzName));
        if (disabled) out.append("\" disabled=\"disabled");
        out.append("\" readonly=\"readonly\" autocomplete=\"off\"/></td></tr>");
    }

    /**
     * Writes the themes section. The print select uses the report themes and the remote select
     * uses the display themes, and the stored choices come from settings.getTheme. Field names
     * theme_print and theme_remote are read by processSave.
     */
    private static void renderThemes(RenderContext renderContext, CustomSettings settings,
                                     String themePath, String imageExt) throws IOException
   {
       Writer out = renderContext.getOut();
       Locale locale = renderContext.getLocale();
       String contextPath = renderContext.getContextPath();
       String themePrint = settings.getTheme("print");
       String themeRemote = settings.getTheme("remote");

       out.write("<div style=\"margin-bottom: 6px\">");
           RenderUtils.renderCollapsibleHeader(out, contextPath, themePath, imageExt,
                                               Constants.I18N, locale, "themes", null, false);

           out.write("<div class=\"collapsibleBody\"><table  cellpadding=\"2\" cellspacing=\"2\"><tr><td>");
               RenderUtils.renderLabel(out, Constants.I18N, locale, "print");
               out.write("</td><td>");
               RenderUtils.renderSelect(out, locale, "theme_print", themePrint, ThemeManager.REPORT_THEMES, false, null);
               out.write("</td></tr><tr><td>");
               RenderUtils.renderLabel(out, Constants.I18N, locale, "remote");
               out.write("</td><td>");
               RenderUtils.renderSelect(out, locale, "theme_remote", themeRemote, ThemeManager.DISPLAY_THEMES, false, null);
               out.write("</td></tr></table></div></div>");
    }

    /**
     * Writes the PDF defaults section with page size and orientation selects, pre-set from the
     * stored options. A null stored value shows the default choice.
     */
    private static void renderReportPrefs(RenderContext renderContext, CustomSettings settings, String themePath,
                                          String imageExt) throws IOException
    {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        OptionsDataObject options = settings.getOptions();
        String pageSize = (String)options.get("pageSize");
        String orientation = (String)options.get("orientation");
        String contextPath = renderContext.getContextPath();

        out.write("<div style=\"margin-bottom: 6px\">");
            RenderUtils.renderCollapsibleHeader(out, contextPath, themePath, imageExt,
                                                Constants.I18N, locale, "pdfDefaults", null, false);
        out.write("<div class=\"collapsibleBody\"><table cellpadding=\"2\" cellspacing=\"2\"><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "pageSize");
        out.write("</td><td>");
        RenderUtils.renderSelect(out, locale, "pageSize", pageSize, PAGE_SIZE, false, null);
        out.write("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "orientation");
        out.write("</td><td>");
        RenderUtils.renderSelect(out, locale, "orientation", orientation, ORIENTATION, false, null);
        out.write("</td></tr></table></div></div>");
    }

    /**
     * Writes the units section with one temperature unit select, pre-set from the stored
     * "temperatureUnit" option.
     */
    private static void renderUnits(RenderContext renderContext, CustomSettings settings, String themePath,
                                    String imageExt) throws IOException
    {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        String temperatureUnit = (String) settings.getOptions().get("temperatureUnit");
        String contextPath = renderContext.getContextPath();

        out.write("<div style=\"margin-bottom: 6px\">");
        RenderUtils.renderCollapsibleHeader(out, contextPath, themePath, imageExt,
                                            Constants.I18N, locale, "unitDefaults", null, false);
        out.write("<div class=\"collapsibleBody\"><table cellpadding=\"2\" cellspacing=\"2\"><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "temperature");
        out.write("</td><td>");
        RenderUtils.renderSelect(out, locale, "temperatureUnit", temperatureUnit,
                                 TEMPERATURE_UNIT_OPTIONS, false, null);
        out.write("</td></tr></table></div></div>");
    }

    /**
     * Writes one row for each registered data source type that has at least one instance. Each row
     * is a select named "dsId_" plus the type id, pre-set to the user's default for that type.
     * Types with no instances get no row.
     */
    private static void renderDatasources(RenderContext renderContext, CustomSettings settings, String themePath,
                                          String imageExt)
        throws IOException
    {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        String contextPath = renderContext.getContextPath();
        Collection<DataSourceType> types = DataSourceManager.getTypes();

        out.write("<div>");
        RenderUtils.renderCollapsibleHeader(out, contextPath, themePath, imageExt,
                                            Constants.I18N, locale, "dataSources", null, true);

        out.write("<div class=\"collapsibleBody\" style=\"display: none\"><table cellpadding=\"2\" cellspacing=\"2\">");
        for (DataSourceType type : types) {
            String dataSourceTypeID = type.getId();
            InstanceHandler ih = DataSourceManager.getInstanceHandler(dataSourceTypeID);
            // Checked only when assertions are enabled; otherwise a null handler fails at the next
            // line.
            assert ih != null;
            Collection<String> ids = ih.getInstanceIds();
            if (!ids.isEmpty()) {
                String defaultDSId = settings.getDefaultDataSourceId(dataSourceTypeID, false);
                out.write("<tr><td>");
                RenderUtils.renderLabel(out, DataSourceUtils.getDisplayName(type, locale), null);
                out.append("</td><td>");
                // The flag passed to renderSelect is true only when the type has exactly one
                // instance.
                RenderUtils.renderSelect(out, locale, "dsId_" + dataSourceTypeID, defaultDSId,
                                         new DataSourceOptions(ids), ids.size() == 1, null);
                out.write("</td></tr>");
            }
        }
        out.write("</table></div></div>");
    }

    /**
     * Writes the validation exceptions section with three checkboxes. Each uses the same string as
     * its field name and its option key, and each must be present in the stored options.
     */
    private static void renderValidationExceptions(RenderContext renderContext, CustomSettings settings,
            String themePath, String imageExt) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        String contextPath = renderContext.getContextPath();
        OptionsDataObject options = settings.getOptions();
        boolean allowRendererTypeConversion = (Boolean) options.get(ALLOW_RENDERER_TYPE_CONVERSION);
        boolean allowRendererInputTypeMismatch = (Boolean) options.get(ALLOW_RENDERER_INPUT_TYPE_MISMATCH);
        boolean hideDeprecatedComponentWarning = (Boolean)options.get(HIDE_DEPRECATED_WARNINGS);

        out.write("<div>");
            RenderUtils.renderCollapsibleHeader(out, contextPath, themePath, imageExt,
                                                Constants.I18N, locale, "validationExceptions", null, true);
            out.write("<div class=\"collapsibleBody\" style=\"display: none\"><table cellpadding=\"2\" cellspacing=\"2\"><tr><td>");
                RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "allowRendererTypeConversion",
                                            ALLOW_RENDERER_TYPE_CONVERSION, "true",
                                            "allowRendererTypeConversionDescription", allowRendererTypeConversion,
                                            false, null);
            out.write("</td></tr><tr><td>");
                RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "allowRendererInputTypeMismatch",
                                            ALLOW_RENDERER_INPUT_TYPE_MISMATCH, "true",
                                            "allowRendererInputTypeMismatchDescription",
                                            allowRendererInputTypeMismatch, false, null);
            out.write("</td></tr><tr><td>");
                RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "hideDeprecatedWarnings",
                                                HIDE_DEPRECATED_WARNINGS, "true",
                                                "hideDeprecatedWarningsDescription", hideDeprecatedComponentWarning,
                                                false, null);
            out.write("</td></tr></table></div></div>");
   }

    /**
     * Covers every registered type, not only those render showed. A type with no posted or a blank
     * "dsId_" field gets null as its default.
     */
    private static void saveDatasources(CustomSettings settings, ActionContext actionContext)
    {
        Collection<DataSourceType> types = DataSourceManager.getTypes();
        for (DataSourceType type : types) {
            String dataSourceTypeID = type.getId();
            String dsId = StringUtils.trimToNull(actionContext.getParameter("dsId_" + dataSourceTypeID));
            settings.setDefaultDataSourceId(dataSourceTypeID, dsId);
        }
    }
}
