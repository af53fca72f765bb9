/*
 * Provides a dashboard frame that holds one root component in its history and adds report
 * features. The constructor picks a bookmark or view root component from the id and view, then
 * restarts history with it. The global menu and the showReport fragment offer create, run and
 * manage report options, each gated by its permission, and these lead to the actions here.
 * getComponent lazily builds the create-report wizard and its director. addReportal reads the
 * director's generated view unless branding skips the wizard; both addReportal and cancelReportal
 * drop the wizard so the next request builds a fresh one. createReportPopupWindow chooses the
 * context to pass, optionally prepares template inputs, and opens the report view in a modal
 * popup.
 */
package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.settings.Bookmark;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.PopupWindow;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.SwitchableContainer;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.Wizard;
import com.raldaro.wcf.portal.components.menu.ScriptMenuOption;
import com.raldaro.wcf.portal.frames.CreatePortalDirector;
import com.raldaro.wcf.portal.menu.AssociatedViewItem;
import com.raldaro.wcf.portal.menu.DataItem;
import com.raldaro.wcf.portal.menu.PopupMenu;
import com.raldaro.wcf.portal.portalcomponents.BookmarkRootComponent;
import com.raldaro.wcf.portal.portalcomponents.ViewRootComponent;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.DefinitionUtils;
import com.raldaro.wcf.services.BrandingService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleDashboardFrame extends DashboardFrame
{
  private static final Log LOG = LogFactory.getLog(SimpleDashboardFrame.class);

  /**
   * Looked up once at class load; its skipCreateReportWizard flag decides both how addReportal
   * obtains its view and the data flag on the build-report menu item.
   */
  private static final BrandingService BRANDING_SERVICE = Registry.getInstance(BrandingService.class);
  /**
   * Keys of global CustomSettings options naming the views used to run a report with a template,
   * run a report, and manage reports.
   */
  private static final String RUN_REPORT_VIEW_WITH_TEMPLATE = "run_report_view_with_template";
  private static final String RUN_REPORT_VIEW = "run_report_view";
  private static final String MANAGE_REPORT_VIEW = "manage_report_view";
  /**
   * Keys under which prepareContextForReport stores the template view id and its collected inputs
   * in the action context.
   */
  private static final String VIEW_ID = "viewId";
  private static final String REPORT_INPUTS = "reportInputs";

  /**
   * Null until getReportWizard runs; handleAddReportal reads it when the wizard is not skipped, so
   * the wizard must have been built through getComponent first.
   */
  private CreatePortalDirector reportalDirector;
  /**
   * Cached wizard instance; null means getComponent builds a new wizard and director on the next
   * wcf.createReport request.
   */
  private Wizard createReportalWizard;

  protected SimpleDashboardFrame(@NotNull final FrameContainer container, @NotNull final String id, @NotNull final PortalSession portalSession, @Nullable final View view)
  {
    this(container, id, portalSession, view, null);
  }
  
  protected SimpleDashboardFrame(@NotNull final FrameContainer container, @NotNull final String id,
      @NotNull final PortalSession portalSession, @Nullable final View view, @Nullable final Bookmark bookmark)
  {
    super(container, id, portalSession, view);

    // Apply restart for root component.
    // either set view root component w/specified view or w/default view if no identifier declared
    //  or set bookmark root component if identifier is for a bookmark
    final RootComponent rootWindow = id.startsWith("bookmark:") ? new BookmarkRootComponent(nextComponentId(), this, id, portalSession, view, bookmark)
                                     : (view == null ? new ViewRootComponent(nextComponentId(), this, id, portalSession)
                                                     : new ViewRootComponent(nextComponentId(), this, view, portalSession));
    // History begins from the chosen root component, which later actions read through
    // history.getCurrent.
    history.restart(rootWindow);
  }
 
  /**
   * {@inheritDoc}
   */
  @Override
  public void render(@NotNull final RenderContext renderContext) throws IOException
  {
    final Writer scriptOut = renderContext.getScriptOut();
    scriptOut.append("new StretchContentsLayout();\n");

    final Writer out = renderContext.getOut();
    out.write("<div id=\"portalContents\" class=\"center\" style=\"width: 100%; ");

    // Only the print format gives the contents area a full height.
    if (renderContext.isPrintFmt())
    {
      out.append("height: 100%; ");
    }

    out.append("position: relative;\"><div id=\"pageContents\" class=\"maximized\">");

    renderCurrentWindow(renderContext);

    out.write("</div></div>");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void updateMenu(final RenderContext renderContext, final Map<String, MenuSection> sections)
  {
    // The base menu is built first; the report option is then appended to the globalActionsMenu
    // section, which must be present in the map.
    super.updateMenu(renderContext, sections);

    // If user has permission to create, run, or manage reports, then add a menu
    // for them.
    if (AUTHORIZATION_SERVICE.checkPermission("createReport") ||
      AUTHORIZATION_SERVICE.checkPermission("runReport") ||
      AUTHORIZATION_SERVICE.checkPermission("manageReport"))
    {
      // The option's script opens the reports popup for component id wcf.createReport on this
      // frame's path, which getComponent resolves to the wizard.
      sections.get("globalActionsMenu").addOption(new ScriptMenuOption("createReport...",
                                                                       Constants.I18N,
                                                                       "PageHeader.showReportsPopup(this, 'wcf.createReport', '" + path + "')"));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Component getComponent(@NotNull final String componentId)
  {
    if ("wcf.createReport".equals(componentId))
    {
      final PortalSession session = getContainer().getPortalSession();
      final Module workingModule = session.getWorkingModule();
      // A non-null result from canStore yields a message dialog instead of the wizard.
      if (workingModule.canStore(session.getLocale()) != null)
      {
        return Dialog.createMessage(path, "messageDialog", Constants.I18N, "information", "readOnlyWorkingModule");
      }
      // Built lazily and reused across requests until addReportal or cancelReportal clears it.
      if (createReportalWizard == null)
      {
        createReportalWizard = getReportWizard();
      }
      return createReportalWizard;
    }
    return super.getComponent(componentId);
  }

  @ProcessAction("addReportal")
  public String handleAddReportal(final ActionContext actionContext) throws IOException
  {
    // With the wizard skipped, a new report-builder view is created directly; otherwise the view
    // produced by the wizard's director is used.
    final CompositeView reportalView = BRANDING_SERVICE.skipCreateReportWizard() ? createView("wcf.report-builder", View.Purpose.report) : reportalDirector.getGeneratedView();
    // Names the new view with a default name derived from "myReport" for the working module and
    // the request locale.
    reportalView.setDisplayName(DefinitionUtils.getDefaultName(portalSession.getWorkingModule(),
                                                               ModuleItemType.view,
                                                               "myReport",
                                                               actionContext.getLocale()));
    // Cleared so a later create request starts with a new wizard and director.
    createReportalWizard = null;
    return updateView(actionContext, reportalView);
  }

  @ProcessAction("cancelReportal")
  public String handleCancelReportal(final ActionContext actionContext)
  {
    createReportalWizard = null;
    return null;
  }

  @ProcessAction("runReport")
  public String processRunReport(final ActionContext actionContext)
  {
    // Uses the view named by the run_report_view option; createReportPopupWindow returns null when
    // that option is empty.
    return createReportPopupWindow(actionContext, CustomSettings.getGlobalSettings().getOption(RUN_REPORT_VIEW));
  }

  @ProcessAction("manageReport")
  public String processManageReport(final ActionContext actionContext)
  {
    final String viewId = CustomSettings.getGlobalSettings().getOption(MANAGE_REPORT_VIEW);
    // When the manage-report option is empty or missing, the method falls through and returns
    // null.
    if (StringUtils.isNotEmpty(viewId))
    {
      assert viewId != null;
      final ViewComponent currentViewComponent = getCurrentViewComponent();
      if (currentViewComponent != null && viewId.equals(currentViewComponent.getViewId()))
      {
        // if the current view is manage report there is nothing to do.
        return null;
      }
      RootComponent rootComponent = history.getCurrent();
      // With no root component in history, the container's own component for that view id is
      // selected instead of changing this frame.
      if (rootComponent == null)
      {
        // Just select the component.
        container.selectComponent(container.getComponent(viewId));
        return container.getPath();
      }
      else
      {
        try
        {
          // Show the manage report view as the current root component.
          ModuleManager.getResolvedView(viewId);
          rootComponent = createRootComponent(viewId);
          history.addOrReplace(actionContext, rootComponent);
          return container.getPath();
        }
        catch (DefinitionNotFoundException e)
        {
          // After logging, control falls through to return null, leaving history unchanged.
          LOG.error("Failed to find manage report view");
        }
      }
    }
    return null;
  }

  @RenderPart("showReport")
  public void renderShowReport(@NotNull final FragmentContext fragmentContext) throws IOException
  {
    final RootComponent rootWindow = history.getCurrent();
    if (rootWindow != null)
    {
      // If user has permission to run or manage reports, then render a menu for them.
      if (AUTHORIZATION_SERVICE.checkPermission("runReport"))
      {
        PopupMenu menu = new PopupMenu();
        // Each associated report becomes a run-report item carrying the report view's fully
        // qualified id and the path of the component it is associated with.
        final Collection<Pair<String, View>> reports = rootWindow.getViewComponent().getAssociatedReports(fragmentContext, 3).values();
        for (final Pair<String, View> entry : reports)
        {
          final View reportView = entry.getSecond();
          final String componentPath = entry.getFirst();
          final String fqId = reportView.getFullyQualifiedId();
          menu.addMenuItem(new AssociatedViewItem(reportView.getDisplayName(fragmentContext.getLocale()), "runReport", "runReport", "report/toolbar/", fqId, componentPath));
        }
        // The separator is written only when associated reports were rendered, dividing them from
        // the general report menu below.
        if (!menu.isEmpty())
        {
          menu.render(fragmentContext);

          final Writer out = fragmentContext.getOut();
          out.append("<li class=\"separator\"></li>");
        }
      }

      PopupMenu menu = new PopupMenu();
      if (AUTHORIZATION_SERVICE.checkPermission("createReport"))
      {
        // The final argument is "true" only when branding skips the create-report wizard.
        menu.addMenuItem(new DataItem(Constants.I18N, "customReport", "buildReport", "add16", "toolbar/", (BRANDING_SERVICE.skipCreateReportWizard() ? "true" : "")));
      }
      if (AUTHORIZATION_SERVICE.checkPermission("runReport"))
      {
        menu.addMenuItem(new DataItem(Constants.I18N, "runReport", "runReport", "runReport", "report/toolbar/"));
      }
      if (AUTHORIZATION_SERVICE.checkPermission("manageReport"))
      {
        menu.addMenuItem(new DataItem(Constants.I18N, "manageReports", "manageReport", "manageReport", "report/toolbar/"));
      }
      if (!menu.isEmpty())
      {
        menu.render(fragmentContext);
      }
    }
  }

  @Nullable
  public String createReportPopupWindow(@NotNull final ActionContext actionContext, @Nullable String reportViewId)
  {
    // A null or empty view id returns null without opening anything.
    if (StringUtils.isEmpty(reportViewId))
    {
      return null;
    }

    final RootComponent rootComponent = history.getCurrent();
    // With no root component, the matching container component is selected instead of opening a
    // popup.
    if (rootComponent == null)
    {
      // Just select the component.
      assert reportViewId != null;
      container.selectComponent(container.getComponent(reportViewId));
      return container.getPath();
    }
    final ViewComponent viewComponent = rootComponent.getViewComponent();
    actionContext.setViewComponent(viewComponent);
    // The context defaults to the root view component's; a "path" request parameter naming a
    // nested view component found by findViewComponent switches to that component's context.
    Context ctx = viewComponent.getContext();
    final String componentPath = StringUtils.trimToNull(actionContext.getParameter("path"));
    final ViewComponent vc = componentPath == null ? null : findViewComponent(viewComponent, componentPath);
    if (vc != null)
    {
      // If vc found, then use the context from there.
      ctx = vc.getContext();
    }
    // An optional "id" parameter names a report template view. If it is found, its inputs are
    // copied into the action context and the view to open becomes the one named by
    // run_report_view_with_template. If the lookup throws, only a warning is logged and the
    // original report view opens.
    final String reportTemplateId = StringUtils.trimToNull(actionContext.getParameter("id"));
    if (reportTemplateId != null)
    {
      View reportTemplate = null;
      try
      {
        reportTemplate = ModuleManager.getView(reportTemplateId);
      }
      catch (DefinitionNotFoundException e)
      {
        LOG.warn("Report template view cannot be found - " + reportTemplateId);
      }
      if (reportTemplate != null)
      {
        prepareContextForReport(actionContext, reportTemplateId, ctx, reportTemplate);
        // Use the view configured for running a report with a template.
        reportViewId = CustomSettings.getGlobalSettings().getOption(RUN_REPORT_VIEW_WITH_TEMPLATE);
      }
    }
    // The popup is modal, receives the chosen context, and its path is returned for the client.
    final PopupWindow popup = rootComponent.createPopupWindow(actionContext, reportViewId, PopupType.modal, ctx);
    return popup.getPath();
  }

  @NotNull
  private Wizard getReportWizard()
  {
    // The director's path is this frame's path plus /wcf.createReport, matching the wizard id, and
    // it gets a fresh report-builder view and the current view component.
    reportalDirector = WIZARD_DIRECTOR_FACTORY.createReportalDirector(path + '/' + "wcf.createReport",
                                                                      createView("wcf.report-builder", View.Purpose.report),
                                                                      getCurrentViewComponent());

    return new Wizard(path, "wcf.createReport", Constants.I18N, "createReport", "70", "40", "function(form) { form.done = true }", reportalDirector);
  }

  @Override
  public boolean canRenderReportsMenu()
  {
    // This frame always reports that it can render the reports menu.
    return true;
  }

  /**
   * Stores the template view id under viewId and, under reportInputs, a LinkedHashMap of the
   * report view's context inputs that have a non-null value in ctx, each converted with
   * getObjectForContext. Keys keep the order of getContextInputs. Example: inputs a and b, where
   * ctx holds only b, give reportInputs containing just b with its converted value.
   */
  public static void prepareContextForReport(@NotNull final ActionContext actionContext, @NotNull final String reportViewId, @NotNull final Context ctx, @NotNull final View reportView)
  {
    actionContext.getContext().put(VIEW_ID, reportViewId);

    final Map<String, Object> tmp = new LinkedHashMap<String, Object>();
    for (final Map.Entry<String, ContextInput> entry : reportView.getContextInputs().entrySet())
    {
      final String key = entry.getKey();
      final Object obj = ctx.get(key);

      if (obj == null)
      {
        continue;
      }
      final Object objectForContext = ComponentUtils.getObjectForContext(obj, false);
      assert objectForContext != null : "Incorrect assumption that the object is null, even though false is passed in for skipNonDataObject.";
      tmp.put(key, objectForContext);
    }
    actionContext.getContext().put(REPORT_INPUTS, tmp);
  }
  
  /**
   * Depth-first search for a view component by path. The starting component matches when the path
   * merely ends with its id. A SwitchableContainer only has its current component's full path
   * compared and is not searched further. Other components compare each child's full path and then
   * recurse into that child, returning the first match, or null when none matches.
   */
  @Nullable
  private static ViewComponent findViewComponent(@NotNull final ViewComponent viewComponent, @NotNull final String componentPath)
  {
    if (componentPath.endsWith(viewComponent.getId()))
    {
      return viewComponent;
    }
    ViewComponent vc = null;
    if (viewComponent instanceof SwitchableContainer)
    {
      final ViewComponent component = ((SwitchableContainer) viewComponent).getCurrentComponent();
      if (component != null && componentPath.equals(component.getPath()))
      {
        return component;
      }
    }
    else
    {
      for (final ViewComponent component : viewComponent.getComponents())
      {
        if (componentPath.equals(component.getPath()))
        {
          // Do the check before passing it to next level.
          return component;
        }
        // Pass it to next level.
        vc = findViewComponent(component, componentPath);
        if (vc != null)
        {
          // If found then just return it.
          return vc;
        }
      }
    }
    return vc;
  }
}
