/*
 * Shows WCF Views through a history of RootComponents, and the current entry drives help, menus,
 * panel contents, popups and rendering. getComponent first resolves the fixed ids header,
 * navigationPanel, pagePanel, help and wcf.createPortal, and only then falls back to the history.
 * To create a portal, getComponent("wcf.createPortal") lazily builds a Wizard and the
 * CreatePortalDirector behind it. handleAddPortal takes the director's generated view and passes
 * it to updateView. updateView copies context values from the current view component into the new
 * view's input defaults, stores the working module and selects the new view in the container. Full
 * page requests render the header, errors and current root as HTML. Fragment requests go to
 * renderDefaultPart, which wraps incremental or forced full output in an XML document.
 */
package com.raldaro.wcf.portal.frames;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl;
import com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl;
import com.raldaro.wcf.core.module.view.impl.CompositeViewImpl;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.BookType;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.HistoryFrame;
import com.raldaro.wcf.portal.MenuOption;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.PopupWindow;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.SwitchableContainer;
import com.raldaro.wcf.portal.WindowHistory;
import com.raldaro.wcf.portal.components.CollapsibleContainer;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.Wizard;
import com.raldaro.wcf.portal.components.header.AdvancedHeader;
import com.raldaro.wcf.portal.components.header.RemoteHeader;
import com.raldaro.wcf.portal.components.header.ViewComponentHeader;
import com.raldaro.wcf.portal.components.menu.MenuSectionImpl;
import com.raldaro.wcf.portal.components.menu.ScriptMenuOption;
import com.raldaro.wcf.portal.help.ContextHelp;
import com.raldaro.wcf.portal.portalcomponents.BookmarkRootComponent;
import com.raldaro.wcf.portal.portalcomponents.ViewRootComponent;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.PerformanceService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Frame that presents WCF Views and keeps a history of their root components.
 *
 */
public abstract class ViewComponentFrame extends BaseFrame implements HistoryFrame
{
  /**
   * Looked up once from the Registry when the class loads and shared by all frames.
   */
  protected static final WizardDirectorFactory WIZARD_DIRECTOR_FACTORY = Registry.getInstance(WizardDirectorFactory.class);
  protected static final AuthorizationService AUTHORIZATION_SERVICE = Registry.getInstance(AuthorizationService.class);
  private static final String HEADER_ID = "header";

  private static final Log LOG = LogFactory.getLog(ViewComponentFrame.class);
  private static final PerformanceService PERFORMANCE_SERVICE = Registry.getInstance(PerformanceService.class);

  /**
   * Holds this frame's RootComponents; its current entry is the one rendered and queried.
   */
  protected final WindowHistoryImpl history = new WindowHistoryImpl();
  /**
   * For remote books this is a RemoteHeader; for every other book type it is an AdvancedHeader.
   */
  private final ViewComponentHeader windowHeader;

  /**
   * Per-frame counter that nextComponentId turns into the ids "0", "1", "2" and so on, in call
   * order.
   */
  private int containerCounter;

  /**
   * Both menu options are built once in the constructor and reused by every updateMenu call.
   */
  private final MenuOption printOption;
  private final MenuOption createPortalOption;

  /**
   * Stays null until createHelpTab runs, so getComponent("help") returns null before then.
   */
  private CollapsibleContainer helpTab;
  /**
   * Set only by getPortalWizard; handleAddPortal reads its generated view.
   */
  private CreatePortalDirector portalDirector;
  /**
   * Cached wizard, cleared by addPortal and cancelPortal so that the next request builds a fresh
   * wizard and director.
   */
  private Wizard createPortalWizard;


  protected ViewComponentFrame(final FrameContainer container, final String id, final PortalSession portalSession)
  {
    super(container, id, portalSession);
    // AdvancedHeader receives the user's stored "wcf.timeRangePanelState" config so the time range
    // panel reopens in its saved state.
    windowHeader = container.getType() == BookType.remote
                   ? new RemoteHeader(history)
                   : new AdvancedHeader(path, HEADER_ID, history,
                                        ComponentUtils.getCustomConfig(portalSession.getUserSettings(), "wcf.timeRangePanelState", "TimeRangePanelState"));
    // Opens the container's page with _pfmt=true in a new window.
    printOption = new ScriptMenuOption("print...", Constants.I18N, "window.open(contextPath + '/page" + container.getPath() + "?_pfmt=true')");
    // The id "wcf.createPortal" passed here is the one getComponent resolves to the wizard or the
    // read-only dialog.
    createPortalOption = new ScriptMenuOption("createPortal...", Constants.I18N, "ReportWizard.createReportal('" + path + "', '" + "wcf.createPortal" + "', true)");
  }

  @NotNull
  public CollapsibleContainer createHelpTab(final @NotNull RenderContext renderContext)
  {
    final Locale locale = renderContext.getLocale();
    // Unlike NonViewFrame, the tab is not put in a component map; getComponent returns it through
    // the helpTab field.
    helpTab = new CollapsibleContainer("help", path, pagePanelConfig.getOrCreate("help"));
    final RootComponent current = history.getCurrent();
    // Takes the help of the current history entry, or NO_HELP when the history is empty.
    final Component help = current == null ? ContextHelp.NO_HELP : current.getContextHelp();
    helpTab.addSection(null, getTitle(locale), help, null, "contextHelp");
    return helpTab;
  }


  @NotNull
  public WindowHistory getHistory()
  {
    return history;
  }

  @Override
  public RootComponent getCurrent()
  {
    return history.getCurrent();
  }

  @NotNull
  public String getPath()
  {
    return path;
  }

  @NotNull
  public String getFullPath()
  {
    RootComponent current = getCurrent();
    // With a current root this is that root's path, otherwise the frame's own path.
    return current != null ? current.getPath() : path;
  }

  public Component getComponent(@NotNull final String id)
  {
    if (HEADER_ID.equals(id))
    {
      return windowHeader;
    }
    if ("navigationPanel".equals(id))
    {
      return navigationPanel;
    }
    if ("pagePanel".equals(id))
    {
      return pagePanel;
    }
    if ("help".equals(id))
    {
      return helpTab;
    }
    if ("wcf.createPortal".equals(id))
    {
      final PortalSession session = getContainer().getPortalSession();
      Module module = session.getWorkingModule();
      // When canStore returns a non-null value for the working module, the user gets an
      // information dialog instead of the wizard.
      if (module.canStore(session.getLocale()) != null)
      {
        return Dialog.createMessage(path, "messageDialog", Constants.I18N, "information", "readOnlyWorkingModule");
      }
      else
      {
        // Reuses the same wizard across requests until addPortal or cancelPortal clears it.
        if (createPortalWizard == null)
        {
          createPortalWizard = getPortalWizard();
        }
        return createPortalWizard;
      }
    }

    // Any other id is looked up among the history's root components.
    return history.getComponent(id);
  }

  @Override
  public void selectComponent(final Component component)
  {
    // Only RootComponents change the selection; other components are ignored.
    if (component instanceof RootComponent)
    {
      history.select((RootComponent) component);
    }
  }

  @NotNull
  public RootComponent createRootComponent(@NotNull final String viewId)
  {
    // Each call consumes a counter value, so ids are unique within this frame.
    String componentId = nextComponentId();
    // A "bookmark:" view id gets a BookmarkRootComponent; any other id gets a ViewRootComponent.
    if (viewId.startsWith("bookmark:"))
    {
      return new BookmarkRootComponent(componentId, this, viewId, portalSession);
    }
    else
    {
      return new ViewRootComponent(componentId, this, viewId, portalSession);
    }
  }

  public void prepareForRender(@NotNull final RenderContext renderContext)
  {
    RootComponent rootComponent = history.getCurrent();
    if (rootComponent != null)
    {
      // Full page requests suspend the current root before preparing it; fragment requests skip
      // this step.
      if (!renderContext.isFragmentRequest())
      {
        rootComponent.suspend();
      }
      rootComponent.prepareForRender(renderContext);
    }
    if (navigationPanel != null)
    {
      populateMenus(renderContext);
      // Every root in the current history contributes to the navigation panel, while only the
      // current root fills the page panel.
      for (RootComponent rc : history.getCurrentHistory())
      {
        rc.updateNavigationPanel(renderContext, navigationPanel);
      }
      if (rootComponent != null)
      {
        rootComponent.updatePagePanel(renderContext, pagePanel);
      }
      addThemesSection();
    }
  }

  public String processAbout(final ActionContext actionContext)
  {
    // Open the view in a popup of the active RootComponent.
    String viewId = actionContext.getParameter("id");
    assert viewId != null : "Missing parameter id";
    RootComponent rootComponent = history.getCurrent();
    // Without a current root, the view is selected in the container and the request redirects to
    // the container's path.
    if (rootComponent == null)
    {
      // no active RootComponent: select component and return path of that Frame's container.
      container.selectComponent(container.getComponent(viewId));
      return container.getPath();
    }
    // The view component must be set on the context before the popup is created from it.
    actionContext.setViewComponent(rootComponent.getViewComponent());
    // The popup is permanent and opened from the current root; its path becomes the redirect
    // target.
    PopupWindow popup = rootComponent.createPopupWindow(actionContext, viewId, PopupType.permanent, null);
    return popup.getPath();
  }

  public void suspend()
  {
    RootComponent rootComponent = history.getCurrent();
    if (rootComponent != null)
    {
      rootComponent.suspend();
    }
  }

  public void renderTimeRangeLabel(final RenderContext renderContext) throws IOException
  {
    // Writes nothing when the history is empty.
    final RootComponent rootComponent = getCurrent();
    if (rootComponent != null)
    {
      final Writer out = renderContext.getOut();
      out.append("<timeRangeLabel><![CDATA[");
      windowHeader.renderTimeRangeLabel(renderContext, rootComponent);
      out.append("]]></timeRangeLabel>\n");
    }
  }

  // EVENTS

  @ProcessAction("history")
  public String processHistory(final ActionContext actionContext) throws IOException
  {
    final String id = actionContext.getParameter("id");
    assert id != null;
    // An unknown id leaves the current selection unchanged; either way the request redirects to
    // the container.
    RootComponent component = history.getComponent(id);
    if (component != null)
    {
      history.select(component);
    }
    else
    {
      component = history.getCurrent();
      assert component != null;
    }
    return container.getPath();
  }

  @ProcessAction("addPortal")
  public String handleAddPortal(final @NotNull ActionContext actionContext) throws IOException
  {
    // Reads the director that getPortalWizard stored when the wizard was built.
    final CompositeView portalView = portalDirector.getGeneratedView();
    createPortalWizard = null;
    return updateView(actionContext, portalView);
  }


  @ProcessAction("cancelPortal")
  public String handleCancelPortal(final @NotNull ActionContext actionContext)
  {
    createPortalWizard = null;
    return null;
  }

  // RENDER HANDLERS

  @RenderPart("default")
  public void renderDefaultPart(final @NotNull FragmentContext fragmentContext) throws IOException
  {
    // Produces one XML fragment; the script block is written even when the history is empty.
    fragmentContext.setContentType("text/xml; charset=UTF-8");
    final Writer out = fragmentContext.getOut();

    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>\n");
    final RootComponent rootComponent = history.getCurrent();
    if (rootComponent != null)
    {
      rootComponent.prepareForRender(fragmentContext);
      // The comparison is by reference, so only Boolean.TRUE itself (autoboxed true included)
      // selects the full render branch.
      if (fragmentContext.getAttribute("wcf.forceFullRender") != Boolean.TRUE)
      {
        // Incremental branch: the time range menu, any errors, then only the components the root
        // reports as changed.
        out.append("<timeRangeMenu><![CDATA[");
        windowHeader.renderTimeRangeMenu(fragmentContext);
        out.append("]]></timeRangeMenu>\n");

        List<String> errors = fragmentContext.getErrors();
        if (!errors.isEmpty())
        {
          out.append("<errors><![CDATA[");
          renderErrors(fragmentContext, errors);
          out.append("]]></errors>\n");
        }
        rootComponent.renderChangedComponents(fragmentContext, PERFORMANCE_SERVICE.maximizeBrowserPerformance());
      }
      else
      {
        // Full branch: side panels first, then popups into prmPopupContainer, then the whole page
        // with its styles into pageContents.
        rootComponent.renderSidePanelComponents(fragmentContext, false);

        out.append("<html target=\"prmPopupContainer\"><![CDATA[");
        rootComponent.renderPopups(fragmentContext);
        out.append("]]></html>\n");

        out.write("<html target=\"pageContents\"><![CDATA[");
        renderCurrentWindow(fragmentContext);
        RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
        out.write("]]></html>\n");
      }
    }

    RenderUtils.renderScript(out, fragmentContext.getScriptOut(), true);
    out.write("</fragment>\n");
  }

  @RenderPart("errors")
    public void renderErrors(final FragmentContext fragmentContext) throws IOException
  {
    // Render part "errors", selected by updateView when the action context already holds errors.
    ComponentUtils.renderErrorsList(fragmentContext, fragmentContext.getErrors());
  }

  @Override
  protected void updateMenu(final RenderContext renderContext, final Map<String, MenuSection> sections)
  {
    final MenuSectionImpl actions = new MenuSectionImpl("actions", Constants.I18N);
    sections.put("actions", actions);
    // Created before the root and container update the sections so they can add to it.
    sections.put("globalActionsMenu", new MenuSectionImpl("globalActionsMenu", Constants.I18N));

    final RootComponent rootWindow = history.getCurrent();
    if (rootWindow != null)
    {
      rootWindow.updateMenu(renderContext, sections);
    }
    container.updateMenu(renderContext, sections);

    // The make-initial option appears only at the first history position, and only when this view
    // is not already the user's "initialView".
    if (history.getCurrentIndex() == 0 && !getIdForInitialView().equals(portalSession.getUserSettings().getOptions().get("initialView")))
    {
      actions.addOption(makeInitial);
    }
    if (AUTHORIZATION_SERVICE.checkPermission("htmlPrint"))
    {
      actions.addOption(printOption);
    }

    // The global actions, such as creating a portal, go in the "globalActionsMenu" section made above.
    final MenuSection globalActions = sections.get("globalActionsMenu");
    if (AUTHORIZATION_SERVICE.checkPermission("createPortal"))
    {
      globalActions.addOption(createPortalOption);
    }
  }


  protected void renderCurrentWindow(final RenderContext renderContext) throws IOException
  {
    final RootComponent rootComponent = history.getCurrent();

    renderHeader(renderContext);

    renderErrors(renderContext);
    if (rootComponent != null)
    {
      rootComponent.render(renderContext);
    }
  }

  protected void renderHeader(final RenderContext renderContext) throws IOException
  {
    windowHeader.render(renderContext);
  }

  protected String nextComponentId()
  {
    // Post-increment: the first call returns "0".
    return String.valueOf(containerCounter++);
  }

  // ERROR CONTENTS

   protected static void renderErrors(final RenderContext renderContext) throws IOException
  {
    final Writer out = renderContext.getOut();
    // The pageErrors div is always written and stays empty when there are no errors.
    out.append("<div id=\"pageErrors\" class=\"error\">");
    final List<String> errors = renderContext.getErrors();
    if(!errors.isEmpty())
    {
      renderErrors(renderContext, errors);
    }
    out.append("</div>");
  }

  private static void renderErrors(final RenderContext renderContext, final List<String> errors) throws IOException
  {
    // The theme URL, image extension, context path and locale let the error list build its icon
    // URLs and localized text.
    String themePath = renderContext.getTheme().getRequestUrl();
    String imageExt = renderContext.getUserAgent().getImageExt();
    RenderUtils.renderErrorContents(renderContext.getOut(), renderContext.getContextPath(), themePath, imageExt,
                                    renderContext.getLocale(), errors);
  }

  /**
   * Get the view component for the currently active tab
   *
   * @return selected component or {@code null}
   */
  @Nullable
  public ViewComponent getCurrentViewComponent()
  {
    RootComponent rootComponent = history.getCurrent();
    if (rootComponent != null)
    {
      ViewComponent vc = rootComponent.getViewComponent();
      // A switchable container is unwrapped to its currently shown child.
      if (vc instanceof SwitchableContainer)
      {
        vc = ((SwitchableContainer) vc).getCurrentComponent();
      }
      return vc;
    }
    return null;
  }

  /**
   * Save new Portal or Report to current user module and select the corresponding component node.
   *
   * @param actionContext portal session context
   * @param view          newly created view node
   * @return the path to redirect to
   */
  public String updateView(final @NotNull ActionContext actionContext, final @NotNull CompositeView view) throws IOException
  {
    // When errors already exist, nothing is saved; the errors part is rendered and the request
    // stays on this frame's path.
    if (!actionContext.getErrors().isEmpty())
    {
      // add error contents to fragment.
      actionContext.setPart("errors");

      return path;
    }
    final RootComponent rootComponent = history.getCurrent();
    if (rootComponent != null)
    {
      ViewComponent vc = rootComponent.getViewComponent();
      if (vc instanceof SwitchableContainer)
      {
        vc = ((SwitchableContainer) vc).getCurrentComponent();
      }
      if (vc != null)
      {
        final Context context = vc.getContext();
        // set input defaults (except time range)
        for (final ContextInput input : view.getContextInputs().values())
        {
          String key = input.getName();
          // The time range input is skipped, so the default time range input that createView adds
          // keeps its own default.
          if (!"timeRange".equals(key))
          {
            // Context values are converted by createRV; values it maps to null leave the input's
            // default untouched.
            final Object value = createRV(context.get(key));
            if (value != null)
            {
              input.setDefaultValue(value);
            }
          }
        }
      }
    }

    final Module userModule = portalSession.getWorkingModule();
    userModule.addView(view);
    try
    {
      // A failed store is logged and reported as "errorSavingView", but the new view is still
      // selected in the container.
      ModuleManager.storeModule(userModule);
    }
    catch (IOException e)
    {
      LOG.warn("Error saving module: " + userModule.getDisplayName());
      actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "errorSavingView"));
    }
    final Component component = container.getComponent(view.getFullyQualifiedId());
    container.selectComponent(component);
    return container.getPath();
  }

  public boolean canRenderReportsMenu()
  {
    return false;
  }

  @NotNull
  private Wizard getPortalWizard()
  {
    // The director's id is the frame path plus "/wcf.createPortal", and it starts from a blank
    // "wcf.portal" template and the current view component.
    portalDirector = WIZARD_DIRECTOR_FACTORY.createPortalDirector(path + '/' + "wcf.createPortal",
                                                                  createView("wcf.portal", View.Purpose.portal),
                                                                  getCurrentViewComponent());
    return new Wizard(path, "wcf.createPortal", Constants.I18N, "createPortal", "70", "40",
                      "function(form) { form.done = true }",
                      portalDirector);
  }

  @NotNull
  public static CompositeViewImpl createView(@NotNull final String viewKey, @NotNull View.Purpose purpose)
  {
    // For example, createView("wcf.portal", portal) yields a view with the purposes dashboard and
    // portal, a default time range input and a config built from its key.
    final CompositeViewImpl portalView = new CompositeViewImpl(viewKey, null, true);
    portalView.addPurpose(View.Purpose.dashboard);
    portalView.addPurpose(purpose);
    portalView.addContextInput(ContextInputImpl.createDefaultTimeRangeInput());
    portalView.setConfiguration(ConfigDataUtils.createComponentConfig(viewKey));
    return portalView;
  }

  @Nullable
  private static Object createRV(final @Nullable Object value)
  {
    Object retValue;
    // Converts context values into runtime values for view defaults. A DataObject with a data
    // source type that DataObjectUtils finds reloadable becomes a DataObjectRuntimeValueImpl; any
    // other DataObject becomes null. A List is converted item by item with null results dropped,
    // so [reloadable object, plain object, "x"] becomes a list runtime value of [runtime value,
    // "x"]. A list always yields a non-null list value, even when empty, and every other value is
    // returned unchanged.
    if (value instanceof DataObject)
    {
      final DataObject dataObject = (DataObject) value;
      retValue = dataObject.getDataSourceType() != null && DataObjectUtils.isReloadable(dataObject) ? new DataObjectRuntimeValueImpl(dataObject) : null;
    }
    else if (value instanceof List)
    {
      final List<?> list = (List<?>) value;
      List<Object> params = new ArrayList<>(list.size());
      for (final Object item : list)
      {
        final Object tmp = createRV(item);
        if (tmp != null)
        {
          params.add(tmp);
        }
      }
      retValue = new ListRuntimeValueImpl.Builder().parameters(params).build();
    }
    else
    {
      retValue = value;
    }
    return retValue;
  }
}
