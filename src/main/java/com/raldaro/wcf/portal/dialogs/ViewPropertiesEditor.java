/*
 * Builds an HTML form for editing a view's name, auto-refresh rate, relevant and allowed roles,
 * optional related domains and activities, help text, background image and publishing options, and
 * copies the submitted values back. The constructor creates the child selectors and image dialog
 * once. The activity and domain selectors are created only when the view's configuration type
 * declares those properties. render loads the view's stored roles into the role models and then
 * writes table rows. updateView reads the same parameter names ("displayName", "interval",
 * "contextHelp", "reportlet", "portlet", "orientation" and the REFRESH_RATE group) and writes them
 * onto a given view and onto this editor's view configuration. The isReport and isPortal flags are
 * fixed from the component id and choose which rows appear and which purposes change.
 */
package com.raldaro.wcf.portal.dialogs;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Activity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.module.references.AssociationCanonicalNameReference;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.StringArrayOptionsModel;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.multiselect.MultiSelect;
import com.raldaro.wcf.portal.models.ActivityMultiSelectModel;
import com.raldaro.wcf.portal.models.DomainMultiSelectModel;
import com.raldaro.wcf.portal.models.RoleMultiSelectModel;
import com.raldaro.wcf.portal.pdf.ReportEnums;
import com.raldaro.wcf.portal.util.DefinitionUtils;
import com.raldaro.wcf.services.role.Role;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewPropertiesEditor
    extends AbstractContainer
{
    /**
     * Name of the radio group and request parameter shared by render and updateView. Its values
     * are "default", "custom" and "never", and only "never" clears the monitor purpose.
     */
    public static final String REFRESH_RATE = "refreshRate";

    private static final String ID = "viewPropertiesEditor";
    /**
     * One attribute pair added to each of the three refresh radios, so that clicking any of them
     * calls the same client-side handler.
     */
    private static final String[][] REFRESH_ATTRS = new String[][] {
        { "onclick", "Portal.handleRefreshRadioBtnChange(this)" }
    };

    private final View view;
    private final RoleMultiSelectModel relevantRolesModel;
    private final MultiSelect<Role> relevantRolesSelector;
    private final RoleMultiSelectModel allowedRolesModel;
    private final MultiSelect<Role> allowedRolesSelector;
    private final ImageReferenceDialog bgImageSelector;
    /**
     * isReport is true only for component id "wcf.report-builder", and isPortal only for
     * "wcf.portal" or "wcf.fixed-portal". No id matches both, so at most one of the report and
     * portal blocks runs.
     */
    private final boolean isReport;
    private final boolean isPortal;
    /**
     * Written out as the hidden "_action" field at the end of render.
     */
    private final String titleKey;

    /**
     * These stay null unless the constructor finds the matching property on the configuration
     * type. Both render and updateView check for null before using them.
     */
    private ActivityMultiSelectModel activitiesModel = null;
    private MultiSelect<Activity> activitiesSelector = null;
    private DomainMultiSelectModel domainsModel = null;
    private MultiSelect<AssociationCanonicalNameReference> domainsSelector = null;

    /**
     * Options for the report page-orientation select. render selects the option matching the
     * name() of the stored orientation enum, and updateView turns the submitted value back into an
     * enum through the configuration type.
     */
    private static final StringArrayOptionsModel PAGE_ORIENTATION =
        new StringArrayOptionsModel(Constants.I18N, new String[][]
        {
            { "current", "default" },
            { "landscape", "landscape" },
            { "portrait", "portrait" },
        });

    /**
     * Child components are registered here, under this editor's path, in the order created. The
     * view reference is kept and read again on every render and update.
     */
    public ViewPropertiesEditor(@NotNull String parentPath, @NotNull View view, @Nullable String titleKey)
    {
        super(ID, parentPath);

        this.view = view;
        // A null titleKey falls back to parentPath, so the hidden "_action" field always has a
        // value.
        this.titleKey = (titleKey == null) ? parentPath : titleKey;
        this.isReport = "wcf.report-builder".equals(view.getComponentId());
        this.isPortal = "wcf.portal".equals(view.getComponentId()) || "wcf.fixed-portal".equals(view.getComponentId());

        relevantRolesModel = new RoleMultiSelectModel();
        relevantRolesSelector = new MultiSelect<Role>(path, "relevantRolesSelector", relevantRolesModel);
        addComponent(relevantRolesSelector);

        allowedRolesModel = new RoleMultiSelectModel(true);
        allowedRolesSelector = new MultiSelect<Role>(path, "allowedRolesSelector", allowedRolesModel);
        addComponent(allowedRolesSelector);

        bgImageSelector = new ImageReferenceDialog(path, "bgImageSelector");
        bgImageSelector.setModule(view.getModule());
        addComponent(bgImageSelector);

        ConfigDataObject config = view.getConfiguration();
        // With no configuration, neither the activity nor the domain selector exists, and those
        // rows are skipped in render.
        if (config != null)
        {
            if (config.getType().hasProperty("relatedActivities"))
            {
                // The model is seeded from the list already stored in the configuration, so the
                // selector first shows what was saved.
                activitiesModel = new ActivityMultiSelectModel(config.getList("relatedActivities"));
                activitiesSelector = new MultiSelect<Activity>(path, "activitiesSelector", activitiesModel);
                addComponent(activitiesSelector);
            }

            if (config.getType().hasProperty("relatedDomains"))
            {
                domainsModel = new DomainMultiSelectModel(config.getList("relatedDomains"));
                domainsSelector = new MultiSelect<AssociationCanonicalNameReference>(path, "domainsSelector",
                                                                                     domainsModel);
                addComponent(domainsSelector);
            }
        }
    }

    /**
     * Writes the whole form as a table inside renderContext's writer, with an error box first and
     * the hidden "_action" field after the table.
     */
    @Override
    public void render(@NotNull final RenderContext renderContext)
        throws IOException
    {
        // Selections are reloaded from the view on every render, replacing whatever the models
        // held before.
        relevantRolesModel.setSelectedItems(view.getRelevantRoles());
        allowedRolesModel.setSelectedItems(view.getAllowedRoles());

        Module module = view.getModule();
        if (module != null)
        {
            // Module-level roles are given as fallbacks only when the view belongs to a module.
            relevantRolesModel.setFallback(module.getRelevantRoles());
            allowedRolesModel.setFallback(module.getAllowedRoles());
        }

        Set<View.Purpose> purposes = view.getPurposes();
        int viewRate = view.getRefreshInterval();
        // Assumes the user's settings hold an Integer under "refresh". It is the rate shown as the
        // default choice.
        int userRate = (Integer) CustomSettings.getUserSettings(renderContext.getUserModuleName())
                                               .getOptions()
                                               .get("refresh");

        boolean isMonitor = purposes.contains(View.Purpose.monitor);
        // selected picks the default radio over custom. viewRate 0 gives true. viewRate 30 with
        // userRate 30 also gives true. viewRate 45 with userRate 30 gives false, so custom is
        // checked and 45 is shown.
        boolean selected = (viewRate == 0) || (viewRate == userRate);

        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();
        String name = view.getDisplayName(locale);
        // A blank display name is replaced by a generated default name from the working module.
        if (StringUtils.isBlank(name))
        {
            name = DefinitionUtils.getDefaultName(renderContext.getWorkingModule(),
                                                  ModuleItemType.view,
                                                  "myDashboard",
                                                  locale);
        }

        final List<String> errors = renderContext.getErrors();
        // The error box is always written so it exists in the page, and it is hidden with
        // display:none when there are no errors.
        out.append("<div class=\"error\" id=\"viewProperties_errorBox");
        if (errors.isEmpty())
        {
            out.append("\" style=\"display:none");
        }
        out.append("\">");

        if (!errors.isEmpty())
        {
            RenderUtils.renderErrors(out, errors);
        }
        out.append("</div>");
        out.append("<table width=\"300\" cellpadding=\"5\" cellspacing=\"5\"><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "name");
        out.append("</td><td>");
        RenderUtils.renderTextInput(out, "displayName", "80", name, false, null);
        out.append("</td></tr>");
        // Report views get no refresh rows, and updateView likewise skips refresh handling for
        // them.
        if (!isReport)
        {
            out.write("<tr valign=\"top\"><td style=\"white-space: noWrap\">");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "autoRefreshRate");
            out.write("</td><td><label>");
            // Exactly one radio is checked: default when monitoring at the default rate, custom
            // when monitoring at another rate, and never when the view has no monitor purpose.
            RenderUtils.renderRadio(out, REFRESH_RATE, "default", isMonitor && selected, false, REFRESH_ATTRS);
            out.append("<span>")
               .append(Constants.I18N.getHtmlString(locale, "defaultRefreshRate", userRate))
               .append("</span></label><br/>");
            RenderUtils.renderRadioField(out, Constants.I18N, locale, "every", REFRESH_RATE, "custom", isMonitor
                && !selected, false, REFRESH_ATTRS);
            out.append("&nbsp;");
            // The boolean passed here is true exactly when the custom radio is not checked. The
            // field still shows viewRate either way.
            RenderUtils.renderTextInput(out,
                                        "interval",
                                        "4",
                                        String.valueOf(viewRate),
                                        !isMonitor || selected,
                                        (String[][]) null);
            out.append("&nbsp;")
               .append(Constants.I18N.getHtmlString(locale, "seconds"))
               .append("<br/>");
            RenderUtils.renderRadioField(out, Constants.I18N, locale, "never", REFRESH_RATE, "never", !isMonitor,
                                         false, REFRESH_ATTRS);
            out.write("</td></tr>");
        }
        out.write("<tr><td valign=\"top\" style=\"white-space: nowrap\">");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "relevantRoles", null);
        out.write("</td><td>");
        relevantRolesSelector.render(renderContext);
        out.write("</td></tr>");

        out.write("<tr><td valign=\"top\" style=\"white-space: nowrap\">");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "allowedRoles", null);
        out.write("</td><td>");
        allowedRolesSelector.render(renderContext);
        out.write("</td></tr>");

        // Domain and activity rows appear only when the constructor created their selectors.
        if (domainsSelector != null)
        {
            out.write("<tr><td valign=\"top\" style=\"white-space: nowrap\">");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "relatedDomains", null);
            out.write("</td><td>");
            domainsSelector.render(renderContext);
            out.write("</td></tr>");
        }

        if (activitiesSelector != null)
        {
            out.write("<tr><td valign=\"top\" style=\"white-space: nowrap\">");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "relatedActivities", null);
            out.write("</td><td>");
            activitiesSelector.render(renderContext);
            out.write("</td></tr>");
        }

        out.write("<tr valign=\"top\"><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "help", null);
        out.append("</td><td>");
        RenderUtils.renderTextArea(out, "contextHelp", "77", "3", view.getContextHelp(), false);
        out.write("</td></tr>");
        // The background image rows are drawn by the image dialog from the view's configuration.
        bgImageSelector.renderSelectorWithIcon(renderContext, view.getConfiguration());
        if (this.isReport)
        {
            out.append("<tr><td colspan=\"2\">");
            RenderUtils.renderCheckboxField(out,
                                            Constants.I18N,
                                            locale,
                                            "allowInReports",
                                            "reportlet",
                                            null,
                                            null,
                                            purposes.contains(View.Purpose.reportlet),
                                            false,
                                            (String[][]) null);

            out.append("</td></tr>");

            out.write("<tr><td colspan=\"2\"><div class=\"horizontalSeparator\"/></td></tr>");

            out.write("<tr><td>");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "pdfReportPageOrientation");
            out.write("</td><td>");
            // Assumes report views have a configuration holding an "orientation" enum value.
            ReportEnums.Orientation report_orientation =
                (ReportEnums.Orientation) view.getConfiguration().getEnum("orientation");
            RenderUtils.renderSelect(out,
                                     locale,
                                     "orientation",
                                     report_orientation.name(),
                                     (OptionsModel) PAGE_ORIENTATION,
                                     false,
                                     (String[][]) null);
            out.write("</td></tr>");
        }
        else if (this.isPortal)
        {
            out.append("<tr><td colspan=\"2\">");
            RenderUtils.renderCheckboxField(out,
                                            Constants.I18N,
                                            locale,
                                            "allowInPortals",
                                            "portlet",
                                            null,
                                            null,
                                            purposes.contains(View.Purpose.portlet),
                                            false,
                                            (String[][]) null);
            out.append("</td></tr>");
        }

        out.write("</table>");
        // Carries titleKey back with the submitted form.
        RenderUtils.renderHidden(out, "_action", this.titleKey);
    }

    /**
     * Copies the form into inputView and into the configuration of this editor's view. Returns
     * true only when the background image changed. Name, help and roles are set before validation,
     * so they stay on inputView even when false is returned for a role error; so does the monitor
     * purpose when false is returned for an interval error.
     */
    public boolean updateView(@NotNull ComponentContext componentContext, @NotNull View inputView)
    {
        // StringUtils.trim leaves null as null, but a blank name becomes an empty string rather
        // than null.
        String displayName = StringUtils.trim(componentContext.getParameter("displayName"));
        inputView.setDisplayName(displayName);

        // Blank help text is stored as null.
        inputView.setContextHelp(StringUtils.trimToNull(componentContext.getParameter("contextHelp")));

        inputView.setRelevantRoles(relevantRolesModel.getSelected());
        inputView.setAllowedRoles(allowedRolesModel.getSelected());

        // An empty allowed set skips the check. With allowed {A} and relevant {A, B}, B is not
        // allowed, so an error is added and false is returned.
        if (!inputView.getAllowedRoles().isEmpty())
        {
            if (!inputView.getAllowedRoles().containsAll(inputView.getRelevantRoles()))
            {
                componentContext.getErrors()
                                .add(Constants.I18N.getString(componentContext.getLocale(),
                                                              "relevantRolesMustBeAllowed"));
                return false;
            }
        }

        // Purpose changes below go into the set returned by inputView. setPublic, by contrast, is
        // called on this editor's view.
        Set<View.Purpose> purpose = inputView.getPurposes();
        if (!this.isReport)
        {
            // Any value other than "never", including "default", "custom" or a missing parameter,
            // keeps the monitor purpose.
            boolean monitor = !"never".equals(componentContext.getParameter(REFRESH_RATE));
            final String interval = StringUtils.trimToNull(componentContext.getParameter("interval"));
            if (monitor)
            {
                purpose.add(View.Purpose.monitor);
            }
            else
            {
                purpose.remove(View.Purpose.monitor);
            }

            // A blank interval stores 0. Render treats 0 as the user's default rate. One that is not
            // a whole number is rejected with "invalidInteger".
            try
            {
                // The interval is parsed whichever radio was chosen. For example, " 45 " is
                // trimmed to 45, while "4.5" adds an invalidInteger error.
                inputView.setRefreshInterval((interval == null) ? 0 : Integer.parseInt(interval));
            }
            catch (NumberFormatException e)
            {
                componentContext.getErrors()
                                .add(Constants.I18N.getString(componentContext.getLocale(),
                                                              "invalidInteger", new Object[] { interval }));
                return false;
            }
        }

        String imageRefString = componentContext.getParameter("backgroundImage");

        // Activities, domains, background and orientation are written to this editor's view
        // configuration, not to inputView.
        ConfigDataObject rootConfig = view.getConfiguration();
        if (activitiesModel != null)
        {
            // The current selections replace the stored lists on each update, even when the image
            // is unchanged.
            rootConfig.set("relatedActivities", activitiesModel.getSelectedItems());
        }

        if (domainsModel != null)
        {
            rootConfig.set("relatedDomains", domainsModel.getSelectedItems());
        }

        // The "background" sub-object is created if absent, so it exists afterwards even when no
        // image is set.
        ConfigDataObject backgroundConfig = rootConfig.getOrCreate("background");
        ImageReference newValue = null;
        // A blank parameter leaves newValue null, which means no image.
        if (StringUtils.isNotBlank(imageRefString))
        {
            assert imageRefString != null;
            newValue = new ImageReference(imageRefString);
        }

        ImageReference oldValue = (ImageReference) backgroundConfig.get("image");
        // If old is null and new is null, the result is false. If old is null and new is X, it is
        // true. If old is X and new is null, it is true. If old and new are equal, it is false.
        boolean shouldSetNewBackground = oldValue == null ? newValue != null : ! oldValue.equals(newValue);

        if (shouldSetNewBackground)
        {
            backgroundConfig.set("image", newValue);
            // The configuration is stored back only when the image changed. The same rootConfig
            // object already carries the activity and domain lists set above.
            view.setConfiguration(rootConfig);
        }
        {
            if (this.isReport)
            {
                // Any non-blank "reportlet" value counts as checked. It makes the view public and
                // adds the reportlet purpose, while an absent value reverses both.
                String reportlet = StringUtils.trimToNull(componentContext.getParameter("reportlet"));
                if (reportlet != null)
                {
                    view.setPublic(true);
                    purpose.add(View.Purpose.reportlet);
                }
                else
                {
                    view.setPublic(false);
                    purpose.remove(View.Purpose.reportlet);
                }

                final String pageOrientation =
                    StringUtils.trimToNull(componentContext.getParameter("orientation"));
                // When no orientation is submitted, the stored orientation is left as it is.
                if (pageOrientation != null)
                {
                    // The submitted name is converted to an enum by the value type declared for
                    // "orientation" on the configuration type.
                    EnumConfigType orientationType =
                        (EnumConfigType) (rootConfig.getType()
                                                                     .getProperty("orientation"))
                                                                     .getValueType();
                    rootConfig.set("orientation", orientationType.getEnum(pageOrientation));
                }
            }

            if (this.isPortal)
            {
                // One "portlet" checkbox drives both the portlet and pagelet purposes together,
                // along with the view's public flag.
                String portlet = StringUtils.trimToNull(componentContext.getParameter("portlet"));
                if (portlet != null)
                {
                    view.setPublic(true);
                    purpose.add(View.Purpose.portlet);
                    purpose.add(View.Purpose.pagelet);
                }
                else
                {
                    view.setPublic(false);
                    purpose.remove(View.Purpose.portlet);
                    purpose.remove(View.Purpose.pagelet);
                }
            }
        }
        // The result reports only whether the background image changed. The other changes above
        // are applied either way.
        return shouldSetNewBackground;
    }
}
