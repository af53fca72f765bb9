/*
 * Carries out flow reactions for an Ajax request. execute hands a reaction to a ReactionExecutor
 * built over this helper, which calls back into the show, redraw and scope methods. Those methods
 * may swap the current Ajax delegate and raise the shared pathLevel, and execute then maps the
 * highest level reached to the path of the component that must be re-rendered. The scope methods
 * only queue Action objects. Each action later resolves the scope's wrapping data source, wraps
 * the scope with the request's specific time range and applies it to the root container's main
 * view. Some reactions answer with JavaScript or a redirect instead of a re-render.
 */
package com.raldaro.wcf.portal.ajax;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.data.HashDataMap;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.entities.RootContainer;
import com.raldaro.forge.ui.core.runtime.ActionQueue;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.TaskComponent;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.flow.PreviousUpdateType;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionType;
import com.raldaro.wcf.core.module.flow.ViewType;
import com.raldaro.wcf.core.module.flow.impl.ExecutionHelper;
import com.raldaro.wcf.core.module.flow.impl.ReactionExecutor;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.datasource.WrappingDataSource;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.BookType;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.Frame;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.HistoryFrame;
import com.raldaro.wcf.portal.PopupWindow;
import com.raldaro.wcf.portal.PortalComponentContext;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.WindowHistory;
import com.raldaro.wcf.services.BrandingService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AjaxExecutionHelper implements ExecutionHelper {
  private static final Log LOG = LogFactory.getLog(AjaxExecutionHelper.class);
  private static final BrandingService BRANDING_SERVICE = Registry.getInstance(BrandingService.class);

  // Don't change the order of the following constants
  private static final int CONTAINER = 1;
  /**
   * setPathLevel compares these values numerically and keeps the largest, so each higher level
   * names a wider area to re-render. For example, showPopup asks for 1 and a later addError asks
   * for 3 through redraw; the result is 3, so execute returns the frame container's path.
   */
  private static final int POPUP_REMOVER = 2;
  private static final int FRAME = 3;
  private static final int BOOK = 4;

  /**
   * Looked up once by registered name; its get(name) turns an activity name into the value that is
   * handed to the main view.
   */
  private static final Type ACTIVITY = (Type) NameRegistry.getObject("forge.ui.main.Activity");

  private final ActionContext actionContext;
  private final ReactionExecutor executor;
  /**
   * Not final, because showView, showPopup and showPrevious replace it with the delegate of the
   * component they show. execute then computes the render path relative to that new delegate.
   */
  private AjaxDelegate ajaxComponent;
  /**
   * Starts at 0, which means no refresh. Only setPathLevel changes it, and only upwards.
   */
  private int pathLevel;

  /**
   * Creates a new AjaxExecutionHelper for the specified context and component.
   * @param actionContext The action context
   * @param ajaxComponent The Ajax component
   */
  public AjaxExecutionHelper(@NotNull ActionContext actionContext, @NotNull BaseAjaxDelegate<?> ajaxComponent) {
    this.actionContext = actionContext;
    this.ajaxComponent = ajaxComponent;
    // The executor is built over this helper, so every reaction it visits, including nested
    // fallback reactions, calls back into the methods below.
    executor = new ReactionExecutor(this);
  }

  /**
   * Executes a reaction.
   * @param reaction The reaction to execute
   * @return The path to the level that must be rendered, or null if no refresh is requested
   * @throws IOException if an I/O error occurs
   */
  @Nullable
  public String execute(@NotNull Reaction reaction) throws IOException {
    // Visiting may change ajaxComponent and pathLevel several times; the switch reads only their
    // final state.
    reaction.accept(executor);
    switch (pathLevel) {
      case 0:
        return null;
      case CONTAINER:
        // CONTAINER: renders the container of the current delegate, which after showPopup is the
        // popup's nested component.
        return ajaxComponent.getContainer().getPath();
      case POPUP_REMOVER:
        // Only this level selects the popupRemover part, so the root component is rendered for
        // that part rather than in full.
        actionContext.setPart("popupRemover");
        return ajaxComponent.getRootComponent().getPath();
      case FRAME:
        // FRAME renders the root component's container; BOOK goes one level further, to the
        // container that holds that frame.
        return ajaxComponent.getRootComponent().getContainer().getPath();
      case BOOK:
        // The cast assumes the root component's container is a Frame, as the show and scope
        // methods also assume.
        return ((Frame) ajaxComponent.getRootComponent().getContainer()).getContainer().getPath();
      default:
        // Reached only if pathLevel holds a value other than 0 and the four constants.
        throw new IllegalStateException("Unexpected path level: " + pathLevel);
    }
  }

  /** {@inheritDoc} */
  @NotNull
  public ActionContext getActionContext() {
    return actionContext;
  }

  /** {@inheritDoc} */
  @Nullable
  public TaskComponent getTaskComponent(@NotNull String id) {
    return getPortalSession().getTaskComponent(id);
  }

  /** {@inheritDoc} */
  public void addError(@NotNull I18n i18n, @NotNull String key, Object... args) {
    // The message is localized with the request locale and added to the action context's errors.
    // redraw then raises the level so the frame that shows the errors is re-rendered.
    Locale locale = actionContext.getLocale();
    actionContext.getErrors().add(i18n.getString(locale, key, args));
    redraw();
  }

  /** {@inheritDoc} */
  public void keepTimestamp() {
    // Copies the delegate's timestamp into the action context.
    actionContext.setTimestamp(ajaxComponent.getTimestamp());
  }

  /** {@inheritDoc} */
  public void startDiagnosticWorkflow() {
    Context context = actionContext.getContext();
    // The timeRange entry may be a RuntimeValue, which is evaluated against the action context. If
    // evaluation fails, the error is logged and the unevaluated object goes on to the type check
    // below.
    Object tmp = context.get("timeRange");
    if (tmp instanceof RuntimeValue) {
      try {
        tmp = ((RuntimeValue) tmp).getValue(actionContext);
      } catch (RuntimeValueException e) {
        LOG.warn("Error evaluating runtime value", e);
      }
    }
    // A non-null value that is not a TimeRange is discarded with a warning, as if the key were
    // absent.
    if (tmp != null && !(tmp instanceof TimeRange)) {
      LOG.warn("The value for the context key timeRange is not a time range is a: " + tmp.getClass().getName() + ", this value will be ignored");
      tmp = null;
    }
    TimeRange timeRange = (TimeRange) tmp;
    if (timeRange == null) {
      // Without a usable context entry, the action context's own time range is used.
      timeRange = actionContext.getTimeRange();
    }
    // Only a range that includes the request timestamp is replaced in the context by its frozen
    // form from TimeRangeUtils.freeze. A range that excludes it leaves the context untouched.
    if (timeRange.includesNow(actionContext.getTimestamp())) {
      context.put("timeRange", TimeRangeUtils.freeze(timeRange, actionContext));
    }
  }

  /** {@inheritDoc} */
  public void redraw() {
    setPathLevel(FRAME);
  }

  /** {@inheritDoc} */
  public void updateCurrentViewComponent() {
    Context context = actionContext.getContext();
    ViewComponent currentViewComponent = ajaxComponent.getViewComponent();
    // Components with a legacy context are notified through their container, which is told which
    // component changed. Others are notified directly with no source.
    if (currentViewComponent.isLegacyContext()) {
      ViewComponentContainer container = currentViewComponent.getContainer();
      container.contextUpdated(actionContext, currentViewComponent);
    } else {
      currentViewComponent.contextUpdated(actionContext, null);
    }
    // Writes back the Context read on entry, so the action context ends with that object whatever
    // the notified components set in between. showView, showPopup and showPrevious do the same.
    actionContext.setContext(context);
  }

  /** {@inheritDoc} */
  public void showView(@NotNull String id, boolean resetHistory, @Nullable String restartId,
      @Nullable Reaction onMissing, @Nullable Reaction onViewNotFound,
      @NotNull Map<String, Object> initialContext, @NotNull ReactionType reactionType) throws IOException {
    Context context = actionContext.getContext();
    // The requested id is first mapped through the user's view mapping; all later lookups and
    // components use the mapped id.
    String newId = getMappedViewId(id);
    Frame frame = (Frame) ajaxComponent.getRootComponent().getContainer();
    try {
      // Throws DefinitionNotFoundException for an unknown id, which is handled by the catch block
      // below.
      View view = ModuleManager.getResolvedView(newId);
      // Fills the view's context inputs from the initial context and returns the names of the
      // inputs that stay unfilled.
      List<String> missing = ContextUtils.fillContext(actionContext, view.getContextInputs(), initialContext);
      if (missing.isEmpty()) {  // no missing context entries
        FrameContainer frameContainer = frame.getContainer();
        // A new book is opened for a new-window reaction, for any adapter book, and for a remote
        // book whose view lacks the portlet purpose. Otherwise the view replaces the page in the
        // current frame.
        if (reactionType == ReactionType.newWindow || frameContainer.getType() == BookType.adapter
            || frameContainer.getType() == BookType.remote && !view.hasPurpose(View.Purpose.portlet)) {
          // redirect to a newly created book and display the view
          BookType bType = reactionType == ReactionType.newWindow ? BookType.remote : BookType.main;
          FrameContainer main = (FrameContainer) getPortalSession().createBook(bType);
          // The new book is expected to hold a history frame under the view id.
          HistoryFrame historyFrame = (HistoryFrame) main.getComponent(newId);
          assert historyFrame != null : "The history frame for '" + newId + "' should never be null";
          main.selectComponent(historyFrame);
          WindowHistory history = historyFrame.getHistory();
          RootComponent rootComponent = historyFrame.createRootComponent(newId);
          rootComponent.getRootViewComponent().contextUpdated(actionContext, null);
          // The history of the new book starts with just this page.
          history.restart(rootComponent);
          // This branch leaves pathLevel unchanged. The header tells the client whether to follow
          // the redirect in a new window or as a full page, and the redirect target is the book's
          // path under /page.
          actionContext.addHeader("X-WCF-Redirect-Mode", reactionType == ReactionType.newWindow ? "new-window" : "full-page");
          actionContext.sendRedirect("/page" + main.getPath());
        } else {
          frameContainer.notifyPageLoad(view.getFullyQualifiedId());
          // update the page
          HistoryFrame historyFrame = (HistoryFrame) frame;
          RootComponent rootComponent = historyFrame.createRootComponent(newId);
          rootComponent.getRootViewComponent().contextUpdated(actionContext, null);
          WindowHistory history = historyFrame.getHistory();
          // resetHistory wins over restartId; addOrReplace is used only when neither is given.
          if (resetHistory) {
            history.restart(rootComponent);
          } else if (restartId != null) {
            history.restartFrom(restartId, rootComponent);
          } else {
            history.addOrReplace(actionContext, rootComponent);
          }
          // The delegate becomes the new root component's. Its frame is the same, so BOOK still
          // renders the current book.
          ajaxComponent = rootComponent.getAjaxDelegate();
          setPathLevel(BOOK);
        }
      } else {
        // display the on-null workflow
        if (onMissing != null) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Missing context entries, executing on-null reaction. The missing entries are: " + missing);
          }
          // The missing names are stored before the fallback runs so that it can read them. For
          // example, missing [from, to] is stored as "from, to".
          context.put("missingContextKeys", StringUtils.join(missing.iterator(), ", "));
          onMissing.accept(executor);
        } else {
          Locale locale = actionContext.getLocale();
          // Without a fallback, the error names the view and the missing inputs. Through addError
          // this also raises the level to FRAME.
          addError(Constants.I18N, "missingContextInputsNoFallback", view.getDisplayName(locale), missing.toString());
        }
      }
    } catch (DefinitionNotFoundException e) {
      if (onViewNotFound != null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("View \"" + newId + "\" not found, executing fallback reaction", e);
        }
        // The fallback reaction runs through the same executor, so it can raise pathLevel or swap
        // the delegate itself.
        onViewNotFound.accept(executor);
      } else if (frame instanceof HistoryFrame) {
        HistoryFrame historyFrame = (HistoryFrame) frame;
        // With no fallback, a history frame still drills down to a root component created for the
        // unresolved id. Any other frame only logs a warning and leaves the level as it was.
        RootComponent rootComponent = historyFrame.createRootComponent(newId);
        WindowHistory history = historyFrame.getHistory();
        history.drilldown(rootComponent);
        ajaxComponent = rootComponent.getAjaxDelegate();
        setPathLevel(BOOK);
      } else {
        LOG.warn("View \"" + newId + "\" not found");
      }
    }
    actionContext.setContext(context);
  }

  /** {@inheritDoc} */
  public void showPopup(@NotNull String id, @NotNull PopupType popupType, @Nullable Reaction onViewNotFound,
      @NotNull Map<String, Object> initialContext) throws IOException {
    String mappedId = getMappedViewId(id);
    // The view is checked for existence only when a fallback exists; without one, the popup is
    // created for the id unchecked.
    if (onViewNotFound != null) {
      try {
        ModuleManager.getView(mappedId);
      } catch (DefinitionNotFoundException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("View \"" + mappedId + "\" not found, executing fallback reaction", e);
        }
        onViewNotFound.accept(executor);
        return;
      }
    }
    Context context = actionContext.getContext();
    RootComponent rootWindow = ajaxComponent.getRootComponent();
    // A request parameter _type equal to dwell forces a dwell popup, whatever the reaction asked
    // for.
    boolean dwell = "dwell".equals(actionContext.getParameter("_type"));
    PopupWindow popup = rootWindow.createPopupWindow(actionContext, mappedId, dwell ? PopupType.dwell : popupType, initialContext);
    // Later reactions and the CONTAINER render path now refer to the popup's nested component.
    ajaxComponent = popup.getNestedComponent();
    setPathLevel(CONTAINER);
    actionContext.setContext(context);
  }

  /** {@inheritDoc} */
  public void showPrevious(@NotNull PreviousUpdateType updateType, @NotNull Map<String, Object> initialContext) throws IOException {
    Context context = actionContext.getContext();
    // The outermost delegate's container tells whether the current view is a page in a history
    // frame or a popup.
    Container tlc = getTopLevelComponent().getContainer();
    if (tlc instanceof RootComponent) {
      HistoryFrame historyFrame = (HistoryFrame) ((RootComponent) tlc).getContainer();
      // Steps the history back; getCurrent then returns the previous page, which must exist.
      historyFrame.getHistory().previousPage();
      RootComponent rootComponent = historyFrame.getCurrent();
      assert rootComponent != null;
      // For a context update, the previous page's view inputs are refilled from the initial
      // context and its root view component is notified before it is shown.
      if (updateType == PreviousUpdateType.context) {
        View view = rootComponent.getViewComponent().getView();
        ContextUtils.fillContext(actionContext, view.getContextInputs(), initialContext);
        rootComponent.getRootViewComponent().contextUpdated(actionContext, null);
      }
      ajaxComponent = rootComponent.getAjaxDelegate();
      setPathLevel(BOOK);
    } else if (tlc instanceof PopupWindow) {
      PopupWindow popup = (PopupWindow) tlc;
      if (updateType == PreviousUpdateType.context) {
        // Runtime values in the initial context are evaluated into the current context. The
        // popup's view is then notified while the popup still exists, before it is removed.
        ContextUtils.evaluateRuntimeValues(actionContext, initialContext, context);
        ViewComponent viewComponent = popup.getNestedComponent().getViewComponent();
        viewComponent.contextUpdated(actionContext, null);
      }
      RootComponent rootComponent = (RootComponent) popup.getContainer();
      rootComponent.removePopup(tlc.getId());
      ajaxComponent = rootComponent.getAjaxDelegate();
      // With nothing to update, only the popup-removal part of the root is rendered; any other
      // update type redraws the whole frame.
      setPathLevel(updateType == PreviousUpdateType.nothing ? POPUP_REMOVER : FRAME);
    } else {
      throw new IllegalStateException("Unknown type of container: " + tlc.getClass().getName());
    }
    actionContext.setContext(context);
  }

  /** {@inheritDoc} */
  public void displayHelpTopic(@NotNull String topicId) throws IOException {
    // The response body is this script, UTF-8 encoded with a JavaScript content type, for the
    // client to run. pathLevel is left as it was.
    String script = "Help.displayTopic('" + topicId + "')";
    actionContext.setResponseData("text/javascript; charset=UTF-8", script.getBytes("UTF-8"), null);
  }

  /** {@inheritDoc} */
  public void showCreateViewDialog(@NotNull ViewType viewType) throws IOException {
    // The path of the current frame is passed to the client-side wizard.
    String path = ajaxComponent.getRootComponent().getContainer().getPath();
    String script;
    if (viewType == ViewType.portal) {
      script = "ReportWizard.createReportal('" + path + "', '" + "wcf.createPortal" + "', true)";
    } else {
      // Only the report variant passes the branding service's flag for skipping the create-report
      // wizard.
      script = "ReportWizard.createReportal('" + path + "', '" + "wcf.createReport" + "', true, " + BRANDING_SERVICE.skipCreateReportWizard() + ")";
    }
    actionContext.setResponseData("text/javascript; charset=UTF-8", script.getBytes("UTF-8"), null);
  }

  /** {@inheritDoc} */
  public void replaceScopePath(@NotNull List<?> scopePath, @Nullable String activity, @Nullable Map<String, Object> hints) throws IOException {
    // The book that holds the current frame supplies the root container. Without one, only a
    // warning is logged and nothing is queued.
    FrameContainer frameContainer = ((Frame) ajaxComponent.getRootComponent().getContainer()).getContainer();
    RootContainer rootContainer = frameContainer.getRootContainer();
    if (rootContainer != null) {
      // The change is only queued; the specific time range is taken from the request now and
      // stored in the action.
      replaceScopePath(rootContainer.getMainView(), scopePath, activity, hints, TimeRangeUtils.getSpecificTimeRange(actionContext));
      // Books other than adapter books are sent to / with a full-page redirect; adapter books get
      // no redirect.
      if (frameContainer.getType() != BookType.adapter) {
        actionContext.addHeader("X-WCF-Redirect-Mode", "full-page");
        actionContext.sendRedirect("/");
      }
    } else {
      LOG.warn("Root container not found");
    }
  }

  /** {@inheritDoc} */
  public void pushScope(@NotNull Object scope, @Nullable String activity, @Nullable Map<String, Object> hints) throws IOException {
    FrameContainer frameContainer = ((Frame) ajaxComponent.getRootComponent().getContainer()).getContainer();
    RootContainer rootContainer = frameContainer.getRootContainer();
    if (rootContainer != null) {
      // Same flow as replaceScopePath, but it queues a single scope to push.
      pushScope(rootContainer.getMainView(), scope, activity, hints, TimeRangeUtils.getSpecificTimeRange(actionContext));
      if (frameContainer.getType() != BookType.adapter) {
        actionContext.addHeader("X-WCF-Redirect-Mode", "full-page");
        actionContext.sendRedirect("/");
      }
    } else {
      LOG.warn("Root container not found");
    }
  }

  /** {@inheritDoc} */
  public void switchScope(@NotNull Object scope, @Nullable String activity, @Nullable Map<String, Object> hints) throws IOException {
    FrameContainer frameContainer = ((Frame) ajaxComponent.getRootComponent().getContainer()).getContainer();
    RootContainer rootContainer = frameContainer.getRootContainer();
    if (rootContainer != null) {
      // Same flow as replaceScopePath, but it queues a single scope to switch to.
      switchScope(rootContainer.getMainView(), scope, activity, hints, TimeRangeUtils.getSpecificTimeRange(actionContext));
      if (frameContainer.getType() != BookType.adapter) {
        actionContext.addHeader("X-WCF-Redirect-Mode", "full-page");
        actionContext.sendRedirect("/");
      }
    } else {
      LOG.warn("Root container not found");
    }
  }

  /** {@inheritDoc} */
  public void setActivityManagerProperties(@Nullable Object scope, @Nullable String activity, @Nullable Map<String, Object> hints) throws IOException {
    FrameContainer frameContainer = ((Frame) ajaxComponent.getRootComponent().getContainer()).getContainer();
    RootContainer rootContainer = frameContainer.getRootContainer();
    if (rootContainer != null) {
      // Same flow as replaceScopePath, but every argument may be null; the queued action then sets
      // only the properties that were given.
      setActivityManagerProperties(rootContainer.getMainView(), scope, activity, hints, TimeRangeUtils.getSpecificTimeRange(actionContext));
      if (frameContainer.getType() != BookType.adapter) {
        actionContext.addHeader("X-WCF-Redirect-Mode", "full-page");
        actionContext.sendRedirect("/");
      }
    } else {
      LOG.warn("Root container not found");
    }
  }

  private PortalSession getPortalSession() {
    // Assumes the action context is a PortalComponentContext; any other context fails here with a
    // ClassCastException.
    return ((PortalComponentContext) actionContext).getPortalSession();
  }

  private String getMappedViewId(String id) {
    return getPortalSession().getUserSettings().getViewMapping(id);
  }

  /**
   * Climbs while each container is itself a delegate and returns the outermost one. Its container
   * is not a delegate, which showPrevious expects to be a RootComponent or a PopupWindow.
   */
  private AjaxDelegate getTopLevelComponent() {
    Container container;
    AjaxDelegate delegate = ajaxComponent;
    while ((container = delegate.getContainer()) instanceof AjaxDelegate) {
      delegate = (AjaxDelegate) container;
    }
    return delegate;
  }

  private void setPathLevel(int level) {
    // For example, at level 3 a request for level 1 is ignored, so a wider render area is never
    // narrowed.
    if (level > pathLevel) {
      pathLevel = level;
    }
  }

  private static void replaceScopePath(@NotNull com.raldaro.forge.ui.core.entities.View mainView, @NotNull List<?> scopePath, @Nullable String activity, @Nullable Map<String, Object> hints, @NotNull SpecificTimeRange timeRange) {
    // The action is appended to ActionQueue with the main view as its frame argument, so the view
    // changes when the queue runs, not during this call.
    ActionQueue.append(1, Collections.<Action>singletonList(new ReplaceScopePath(mainView, scopePath, activity, hints, timeRange)), new Object[] { mainView });
  }

  private static void pushScope(@NotNull com.raldaro.forge.ui.core.entities.View mainView, @NotNull Object scope, @Nullable String activity, @Nullable Map<String, Object> hints, @NotNull SpecificTimeRange timeRange) {
    ActionQueue.append(1, Collections.<Action>singletonList(new PushScope(mainView, scope, activity, hints, timeRange)), new Object[] { mainView });
  }

  private static void switchScope(@NotNull com.raldaro.forge.ui.core.entities.View mainView, @NotNull Object scope, @Nullable String activity, @Nullable Map<String, Object> hints, @NotNull SpecificTimeRange timeRange) {
    ActionQueue.append(1, Collections.<Action>singletonList(new SwitchScope(mainView, scope, activity, hints, timeRange)), new Object[] { mainView });
  }

  private static void setActivityManagerProperties(@NotNull com.raldaro.forge.ui.core.entities.View mainView, @Nullable Object scope, @Nullable String activity, @Nullable Map<String, Object> hints, @NotNull SpecificTimeRange timeRange) {
    ActionQueue.append(1, Collections.<Action>singletonList(new SetProperties(mainView, scope, activity, hints, timeRange)), new Object[] { mainView });
  }

  @Nullable
  private static DataSource dataSourceForObject(@NotNull Object object) {
    if (!(object instanceof DataObject)) {
      LOG.warn("The scope object must be a data object");
      return null;
    }
    DataObject dataObject = (DataObject) object;
    String dataSourceTypeId = dataObject.getDataSourceType();
    String dataSourceId = dataObject.getDataSourceId();
    if (dataSourceTypeId == null || dataSourceId == null) {
      LOG.warn("The scope object must have a data source type and data source identifier");
      return null;
    }
    InstanceHandler handler = DataSourceManager.getInstanceHandler(dataSourceTypeId);
    if (handler == null) {
      LOG.warn("Instance handler not found for data source type: " + dataSourceTypeId);
      return null;
    }
    DataSource dataSource = handler.getInstance(dataSourceId);
    if (dataSource == null) {
      LOG.warn("Data source not found: " + dataSourceId);
      return null;
    }
    if (!(dataSource instanceof WrappingDataSource)) {
      LOG.warn("The data source '" + dataSourceTypeId + ':' + dataSourceId + "' doesn't implement WrappingDataSource");
      return null;
    }
    return dataSource;
  }

  /**
   * Queued action that resolves the whole scope path through the data source of its last element
   * and passes the wrapped path to the main view's replaceScopePath method.
   */
  private static class ReplaceScopePath implements Action {
    private final com.raldaro.forge.ui.core.entities.View mainView;
    private final String activity;
    private final List<?> scopePath;
    private final Map<String, Object> hints;
    private final SpecificTimeRange timeRange;

    private ReplaceScopePath(@NotNull com.raldaro.forge.ui.core.entities.View mainView, @NotNull List<?> scopePath, @Nullable String activity, @Nullable Map<String, Object> hints, @NotNull SpecificTimeRange timeRange) {
      this.mainView = mainView;
      this.scopePath = scopePath;
      this.activity = activity;
      this.hints = hints;
      this.timeRange = timeRange;
    }

    public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull Object[] frame) {
      // An empty path has no last element to resolve a data source from, so the action logs and
      // does nothing.
      if (scopePath.isEmpty()) {
        LOG.warn("The scope path must not be empty.");
        return null;
      }
      Object scope = scopePath.get(scopePath.size() - 1);
      DataSource dataSource = dataSourceForObject(scope);
      if (dataSource == null) {
        return null;
      }
      // All elements are wrapped with the data source of the last one and the time range captured
      // when the action was queued.
      List<?> wrappedList = ((WrappingDataSource) dataSource).wrapList(scopePath, timeRange);
      Type viewType = mainView.getType();
      // The method is looked up by name on the view's runtime type. When it is missing, only a
      // warning is logged.
      Method replaceScope = viewType.getMethod("replaceScopePath");
      if (replaceScope != null) {
        try {
          // The activity name is converted through ACTIVITY; a null name is passed on as null.
          Object act = activity == null ? null : ACTIVITY.get(activity);
          replaceScope.invoke(mainView, null, new Object[] { wrappedList, act, hints });
        } catch (InvocationException ie) {
          LOG.warn("Error invoking replaceScopePath", ie);
        }
      } else {
        // if the view has no replaceScopePath() method we display an warning.
        LOG.warn("The method replaceScopePath() was not found.");
      }
      return null;
    }

    /**
     * No two queued actions count as equal. hashCodeInQueue uses the identity hash, because the
     * class does not override hashCode.
     */
    public boolean equalsInQueue(@NotNull Action other) {
      return false;
    }

    public int hashCodeInQueue() {
      return hashCode();
    }

    public String toString() {
      return "ReplaceScopePath";
    }

  }

  /**
   * Queued action that wraps one scope object and passes it to the main view's pushScope method.
   */
  private static class PushScope implements Action {
    private final com.raldaro.forge.ui.core.entities.View mainView;
    private final Object scope;
    private final String activity;
    private final Map<String, Object> hints;
    private final SpecificTimeRange timeRange;

    private PushScope(@NotNull com.raldaro.forge.ui.core.entities.View mainView, @NotNull Object scope, @Nullable String activity, @Nullable Map<String, Object> hints, @NotNull SpecificTimeRange timeRange) {
      this.mainView = mainView;
      this.scope = scope;
      this.activity = activity;
      this.hints = hints;
      this.timeRange = timeRange;
    }

    public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull Object[] frame) {
      DataSource dataSource = dataSourceForObject(scope);
      if (dataSource == null) {
        return null;
      }
      // wrapList takes a list, so the scope goes into a one-element list and element 0 of the
      // result is the wrapped scope.
      List<Object> scopeList = new ArrayList<Object>();
      scopeList.add(scope);
      List<?> wrapped = ((WrappingDataSource) dataSource).wrapList(scopeList, timeRange);
      Object wrappedScope = wrapped.get(0);
      Type viewType = mainView.getType();
      Method pushScope = viewType.getMethod("pushScope");
      if (pushScope != null) {
        try {
          Object act = activity == null ? null : ACTIVITY.get(activity);
          pushScope.invoke(mainView, null, new Object[] { wrappedScope, act, hints });
        } catch (InvocationException ie) {
          LOG.warn("Error invoking pushScope", ie);
        }
      } else {
        // if the view has no pushScope() method we display an warning.
        LOG.warn("The method pushScope() was not found.");
      }
      return null;
    }

    public boolean equalsInQueue(@NotNull Action other) {
      return false;
    }

    public int hashCodeInQueue() {
      return hashCode();
    }

    public String toString() {
      return "PushScope";
    }

  }

  /**
   * Queued action that works like PushScope but invokes the main view's switchScope method.
   */
  private static class SwitchScope implements Action {
    private final com.raldaro.forge.ui.core.entities.View mainView;
    private final Object scope;
    private final String activity;
    private final Map<String, Object> hints;
    private final SpecificTimeRange timeRange;

    private SwitchScope(@NotNull com.raldaro.forge.ui.core.entities.View mainView, @NotNull Object scope, @Nullable String activity, @Nullable Map<String, Object> hints, @NotNull SpecificTimeRange timeRange) {
      this.mainView = mainView;
      this.scope = scope;
      this.activity = activity;
      this.hints = hints;
      this.timeRange = timeRange;
    }

    public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull Object[] frame) {
      DataSource dataSource = dataSourceForObject(scope);
      if (dataSource == null) {
        return null;
      }
      List<Object> scopeList = new ArrayList<Object>();
      scopeList.add(scope);
      // Single-element wrapping, as in PushScope.
      List<?> wrapped = ((WrappingDataSource) dataSource).wrapList(scopeList, timeRange);
      Object wrappedScope = wrapped.get(0);
      Type viewType = mainView.getType();
      Method switchScope = viewType.getMethod("switchScope");
      if (switchScope != null) {
        try {
          Object act = activity == null ? null : ACTIVITY.get(activity);
          switchScope.invoke(mainView, null, new Object[] { wrappedScope, act, hints });
        } catch (InvocationException ie) {
          LOG.warn("Error invoking switchScope", ie);
        }
      } else {
        // if the view has no switchScope() method we display an warning.
        LOG.warn("The method switchScope() was not found.");
      }
      return null;
    }

    public boolean equalsInQueue(@NotNull Action other) {
      return false;
    }

    public int hashCodeInQueue() {
      return hashCode();
    }

    public String toString() {
      return "SwitchScope";
    }

  }

  /**
   * Queued action that sets the main view's scope, hints and activity properties directly, each
   * only when it was given.
   */
  private static class SetProperties implements Action {
    private final com.raldaro.forge.ui.core.entities.View mainView;
    private final Object scope;
    private final String activity;
    private final Map<String, Object> hints;
    private final SpecificTimeRange timeRange;

    private SetProperties(@NotNull com.raldaro.forge.ui.core.entities.View mainView, @Nullable Object scope, @Nullable String activity, @Nullable Map<String, Object> hints, @NotNull SpecificTimeRange timeRange) {
      this.mainView = mainView;
      this.scope = scope;
      this.activity = activity;
      this.hints = hints;
      this.timeRange = timeRange;
    }

    public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull Object[] frame) {
      if (scope != null) {
        // A scope whose data source cannot be resolved is skipped. Unlike the other actions, the
        // hints and activity are still applied.
        DataSource dataSource = dataSourceForObject(scope);
        if (dataSource != null) {
          List<Object> scopeList = new ArrayList<Object>();
          scopeList.add(scope);
          List<?> wrapped = ((WrappingDataSource) dataSource).wrapList(scopeList, timeRange);
          Object wrappedScope = wrapped.get(0);
          mainView.set("scope", wrappedScope);
        }
      }
      if (hints != null) {
        // The view must already hold a hints map. A new map copies it and then overlays the given
        // hints, so given keys win: existing {a=1, b=2} with hints {b=3} gives {a=1, b=3}.
        Map<String, Object> map = (Map<String, Object>) mainView.get("hints");
        assert map != null;
        Map<String, Object> newMap = new HashDataMap(StandardType.STRING_OBJECT_MAP);
        newMap.putAll(map);
        newMap.putAll(hints);
        // A new map object replaces the old one rather than changing it in place.
        mainView.set("hints", newMap);
      }
      if (activity != null) {
        mainView.set("activity", ACTIVITY.get(activity));
      }
      return null;
    }

    public boolean equalsInQueue(@NotNull Action other) {
      return false;
    }

    public int hashCodeInQueue() {
      return hashCode();
    }

    public String toString() {
      return "SetProperties";
    }

  }

}
