/*
 * Manages a portal book whose pages are frames, each built from a view, a module, a bookmark, a
 * factory frame id or the welcome page, and streams server events to the browser over a
 * replaceable connection. Frames are resolved by id through getFrame, optionally cached, and one
 * of them is held in current; rendering and actions always work on that frame. User notifications,
 * site option changes and payload lists become ServerEvent objects that postEvent sends at once or
 * queues under connectionLock until setConnection flushes them. When the connection is cleared, a
 * timer task removes the book from the session unless a new connection arrives first.
 */
package com.raldaro.wcf.portal.books;

import com.raldaro.forge.ui.core.entities.RootContainer;
import com.raldaro.forge.ui.core.util.TimerManager;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.notification.Message;
import com.raldaro.wcf.core.notification.MessageEvent;
import com.raldaro.wcf.core.notification.MessageListener;
import com.raldaro.wcf.core.notification.NotificationManager;
import com.raldaro.wcf.core.settings.Bookmark;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.settings.PropertyChangeEvent;
import com.raldaro.wcf.core.settings.PropertyChangeListener;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.MultiStageCache;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Connection;
import com.raldaro.wcf.portal.ConnectionHandler;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.Frame;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.HistoryFrame;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.PopupWindow;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.SelectingContainer;
import com.raldaro.wcf.portal.ServerEvent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.config.Factory;
import com.raldaro.wcf.portal.util.BackgroundComponentContext;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.services.BrandingService;
import com.raldaro.wcf.services.PerformanceService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.TaskManagerService;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for view-based books.
 */
public abstract class BaseViewBook extends BaseBook implements FrameContainer, ConnectionHandler, MessageListener, PropertyChangeListener {
   private static final Log LOG = LogFactory.getLog(BaseViewBook.class);

   /**
    * Upper bound on messages sent to the page by renderMessagesScript; older ones are dropped, but
    * the reported total still counts them.
    */
   private static final int MAX_MESSAGES = 20;
   /**
    * Scales the sessionTimeout option before it is sent to the heartbeat script, e.g. a value of
    * 30 becomes 1800000.
    */
   private static final long TIMEOUT_MULTIPLIER = 60000L;

   private static final String WELCOME = "welcome";

   protected static final String TIMEOUT_PAGE = "timeoutPage";

   protected static final BrandingService BRANDING_SERVICE = Registry.getInstance(BrandingService.class);
   protected static final PerformanceService PERFORMANCE_SERVICE = Registry.getInstance(PerformanceService.class);
   protected static final TaskManagerService TASK_MANAGER_SERVICE = Registry.getInstance(TaskManagerService.class);

   /**
    * Frame that rendering and actions target; null until prepareForRender or a selection sets it.
    */
   protected Frame current;

   /**
    * False until the first renderMessagesScript, which sends it as "quiet" and then sets it, so
    * only later renders are quiet.
    */
   private boolean messagesDisplayed;

   /**
    * Live push channel; read and written only under connectionLock, and null between
    * clearConnection and the next setConnection.
    */
   private Connection connection;
   /**
    * Pending disconnect check, scheduled by clearConnection and cancelled by setConnection or
    * suspend.
    */
   private CheckConnectionTask task;
   private RootContainer rootContainer;

   /**
    * Frame cache keyed by requested id; null unless the keepAllFrames option is set, in which case
    * getFrame falls back to reusing only the current frame.
    */
   private final MultiStageCache<String, Frame> frames;
   /**
    * Guards connection, task and eventQueue together so an event can never be queued after a flush
    * has already run.
    */
   private final Object connectionLock = new Object();
   /**
    * Events waiting for a connection; expected to be empty whenever connection is non-null,
    * because setConnection drains it and postEvent only adds while disconnected.
    */
   private final List<ServerEvent> eventQueue = new LinkedList<ServerEvent>();

   protected BaseViewBook(@NotNull String id, @NotNull PortalSession portalSession) {
      super(id, portalSession);

      // The keepAllFrames option must be present; unboxing a null here would throw, which the
      // assert documents.
      Boolean keepAllFrames = (Boolean) portalSession.getUserSettings().getOptions().get("keepAllFrames");
      assert keepAllFrames != null;
      this.frames = keepAllFrames ? new MultiStageCache<String, Frame>() : null;

      // Both listeners registered here are removed again in suspend, so a suspended book stops
      // receiving messages and option changes.
      NotificationManager.addMessageListener(portalSession.getUser(), this);

      CustomSettings.getSiteSettings().getOptions().addPropertyChangeListener(this);
   }

   @Override
   public String getTitle(Locale locale) {
      String applicationTitle = BRANDING_SERVICE.getApplicationTitle(locale);
      // With a frame selected the bookTitle resource combines the application title and the frame
      // title; before that, only the application title is used.
      return (current == null) ? applicationTitle : Constants.I18N.getString(locale, "bookTitle", applicationTitle, current.getTitle(locale));
   }

   @Override
   public void prepareForRender() {
      if (current == null) {
         setCurrentFrame(getInitialViewId());
      }
   }

   @Override
   public void suspend() {
      // Cancelling the disconnect check first keeps a suspended book from being removed by a timer
      // still scheduled from clearConnection.
      synchronized (connectionLock) {
         if (task != null) {
            task.cancel();
            task = null;
         }
      }

      CustomSettings.getSiteSettings().getOptions().removePropertyChangeListener(this);
      NotificationManager.removeMessageListener(portalSession.getUser(), this);

      if (current != null) {
         current.suspend();
      }
   }

   @Override
   @Nullable
   public Component getComponent(@NotNull String id) {
      return getFrame(id);
   }

   @Override
   public void selectComponent(@Nullable Component component) {
      // Only frames can be selected; any other component, including null, leaves current
      // unchanged. When there was no current frame yet, the new frame is reported as a visit;
      // otherwise the previous frame is suspended instead.
      if (component instanceof Frame) {
         Frame frame = (Frame) component;
         if (current != null) {
            current.suspend();
         }
         else {
            reportVisit(frame);
         }
         current = frame;
      }
   }

   @NotNull
   public HistoryFrame createFrame(@NotNull View view) {
      // Views without a fully qualified id all share the id "test", so such frames replace each
      // other in the cache.
      String id = view.getFullyQualifiedId();
      if (id == null) {
         // views without a fully qualified ID
         id = "test";
      }
      DashboardFrame frame = createDashboardFrame(view, id, null);
      if (frames != null) {
         frames.put(id, frame);
      }
      selectComponent(frame);
      return frame;
   }

   @ProcessAction("displayComponent")
   public String processDisplayComponent(ActionContext actionContext) {
      String id = actionContext.getParameter("id");
      Component c = this;
      // Walks a slash-separated path from this book, e.g. "a/b" asks this book for "a", then asks
      // that component for "b"; every component reached before the last must be a Container or the
      // cast fails.
      for (String cid : StringUtils.split(id, '/')) {
         Container cc = (Container) c;
         c = cc.getComponent(cid);

         // A selecting container is told about the child even when the lookup returned null,
         // before the loop stops.
         if (cc instanceof SelectingContainer) {
            ((SelectingContainer) cc).selectComponent(c);
         }
         if (c == null) {
            break;
         }
      }

      // Reported after the walk so the visit reflects the frame that the path finally selected.
      reportVisit(current);

      return path;
   }

   @ProcessAction("about")
   public String processAbout(ActionContext actionContext) {
      // Delegates to the current frame, so a frame must already be selected.
      return current.processAbout(actionContext);
   }

   @ProcessAction("disconnect")
   public String processDisconnect(ActionContext actionContext) {
      // Switches the response to the timeout page part, whose renderer also removes the book from
      // the session.
      actionContext.setPart(TIMEOUT_PAGE);
      return path;
   }

   @ProcessAction("displayMessageView")
   public String processDisplayMessageView(ActionContext actionContext) {
      String id = actionContext.getParameter("id");
      assert id != null : "Missing parameter id";

      Message message = NotificationManager.getMessage(id);
      if (message == null) {
         return null;
      }
      String templateId = message.getTemplateId();

      // The view context is pushed so runtime values of the association see the message values; it
      // is popped before displaying the view, and popped in the RuntimeValueException handler if
      // evaluation fails partway.
      try {
         Association association = ModuleManager.getAssociation(templateId);
         Context viewContext = new SimpleContext();
         actionContext.pushContext(viewContext);

         Map<String, Object> context = message.getContext();
         if (context != null) {
            // Only entries declared as context inputs of the association are copied from the
            // message context.
            ContextUtils.copyValidEntries(association.getContextInputs(), context, viewContext);
         }
         ContextUtils.evaluateRuntimeValues(actionContext, association.getContext(), viewContext);

         ConfigDataObject config = association.getConfiguration();
         ViewReference ref = (ViewReference) PropertyAccessor.get(actionContext, config, "view");
         assert ref != null : "The view should not be null";
         String viewId = ref.getViewId();
         boolean popup = PropertyAccessor.getBoolean(actionContext, config, "popup");

         actionContext.popContext();
         // The popup flag from the association configuration decides between a modal popup on the
         // current page and a full page switch; both receive the evaluated view context as initial
         // values.
         return popup ? displayViewAsPopup(actionContext, viewId, viewContext) : displayViewAsPage(actionContext, viewId, viewContext);
      }
      catch (DefinitionNotFoundException e) {
         LOG.warn("Message not found: " + templateId);
      }
      catch (RuntimeValueException e) {
         actionContext.popContext();
         LOG.warn("Error evaluating message properties", e);
      }
      return null;
   }

   @ProcessAction("removeMessages")
   public String processRemoveMessages(ActionContext actionContext) {
      // Each id is removed for the current user; removals reach the page back through
      // messageRemoved as MessageRemoved events.
      String[] ids = actionContext.getParameterValues("id");
      assert ids != null : "There are no message IDs";
      String user = portalSession.getUser();
      for (String id : ids) {
         NotificationManager.removeMessage(id, user);
      }
      return null;
   }

   /**
    * Builds an XML fragment with the frame path and escaped title as attributes, and HTML parts in
    * CDATA sections aimed at named targets.
    */
   @RenderPart("default")
   public void renderAsFragment(FragmentContext fragmentContext) throws IOException {
      // Dereferences current, so a frame must be selected first, as prepareForRender does.
      prepareCurrentFrame(fragmentContext);

      RootComponent rootComponent = getRootComponent();

      fragmentContext.setContentType("text/xml; charset=UTF-8");
      Writer out = fragmentContext.getOut();

      out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n").append("<fragment path=\"").append(current.getFullPath()).append("\" title=\"");
      StringEscapeUtils.escapeXml(out, getTitle(fragmentContext.getLocale()));
      out.append("\">");

      // The popup container part is only sent when the current frame is a HistoryFrame with a
      // loaded root component.
      if (rootComponent != null) {
         out.append("<html target=\"prmPopupContainer\"><![CDATA[");
         rootComponent.renderPopups(fragmentContext);
         out.append("]]></html>");
      }

      out.append("<html target=\"bookBody\"><![CDATA[");
      renderBody(fragmentContext, rootComponent);

      // Styles collected during the body render are written inside the same CDATA block, after the
      // body.
      RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
      out.append("]]></html>");

      // The script is written after the body block so it can only run once the body content is in
      // place.
      RenderUtils.renderScript(out, fragmentContext.getScriptOut(), true);

      out.append("</fragment>");
   }

   @RenderPart(TIMEOUT_PAGE)
   public void renderTimeoutPage(RenderContext renderContext) throws IOException {
      // The book is dropped from the session before the page is written, so the reconnect button
      // builds a new book.
      portalSession.removeBook(id);

      UserAgent userAgent = renderContext.getUserAgent();
      Locale locale = renderContext.getLocale();
      String contextPath = renderContext.getContextPath();

      Writer out = renderContext.getOut();
      // Uses the HTML5 doctype when the user agent supports it, otherwise the HTML 4.01 strict
      // doctype.
      out.append(userAgent.supports(UserAgent.Feature.html5) ? "<!DOCTYPE html>\n" :
                  "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n")
            .append("<html>\n<head>\n<title>");
      StringEscapeUtils.escapeHtml(out, getTitle(locale));
      out.append("</title>\n<link rel=\"stylesheet\" href=\"").append(contextPath).append("/timeout.css").append(BUILD_REQUEST_PARAMETER).append("\" type=\"text/css\" />\n")
            .append("</head>\n<body><div id=\"box\"><div id=\"header\"><img src=\"").append(contextPath).append("/images/timeout/clock").append(userAgent.getImageExt())
            .append("\" alt=\"\"/><span>").append(Constants.I18N.getHtmlString(locale, "pageExpiredTitle"))
            .append("</span></div><div id=\"message\">").append(Constants.I18N.getHtmlString(locale, "pageExpiredText", (Object) portalSession.getUserSettings().getOptions().get("sessionTimeout")))
            .append("</div><div id=\"buttonBox\"><input type=\"button\" value=\"").append(Constants.I18N.getHtmlString(locale, "reconnect"))
            .append("\" onclick=\"location.replace('").append(contextPath).append(getType().path());
      // The reconnect URL reopens the book type path, plus the id of the frame that was showing,
      // if any.
      if (current != null) {
         out.append('/').append(current.getId());
      }
      out.append("')\"/></div></div></body\n</html>\n");
   }

   @Override
   public void setConnection(@NotNull Connection connection) {
      // The daily payload is posted before the swap; if there is no connection at that moment it
      // is queued and then flushed through the new connection below.
      Collection<String> payload = PayloadManager.getDailyPayload();
      if (!payload.isEmpty()) {
         postEvent(new PayloadGenerated(payload));
      }

      synchronized (connectionLock) {
         // A new connection cancels any pending disconnect check, so a reconnect within the check
         // interval keeps the book alive.
         if (task != null) {
            task.cancel();
            task = null;
         }
         // Only one connection is held at a time; an earlier one is closed before being replaced.
         if (this.connection != null) {
            this.connection.close();
         }
         this.connection = connection;
         // Queued events are sent in the order they were posted, then discarded.
         if (!eventQueue.isEmpty()) {
            connection.sendAll(eventQueue);
            eventQueue.clear();
         }
      }
   }

   @Override
   public void clearConnection() {
      // Does nothing when already disconnected, so repeated calls schedule at most one check.
      synchronized (connectionLock) {
         if (connection != null) {
            connection.close();
            connection = null;
            task = new CheckConnectionTask();
            // The session check interval is multiplied by 1000 for the timer delay; if no
            // connection exists when it fires, the task removes the book.
            TimerManager.schedule(task, PERFORMANCE_SERVICE.getSessionCheckInterval() * 1000L, false);
         }
      }
   }

   @Override
   public boolean hasSidePanels() {
      return false;
   }

   @NotNull
   @Override
   public PortalSession getPortalSession() {
      return portalSession;
   }

   @Override
   public RootContainer getRootContainer() {
      return rootContainer;
   }

   @Override
   public void setRootContainer(@NotNull RootContainer rootContainer) {
      this.rootContainer = rootContainer;
   }

   @Override
   public void updateMenu(ComponentContext componentContext, Map<String, MenuSection> sections) {
      // no sections
   }

   @Override
   public void notifyPageLoad(@NotNull String viewId) {
      // Sends the payload list tied to the loaded view, if it has any entries.
      Collection<String> payload = PayloadManager.getPayload(viewId);
      if (!payload.isEmpty()) {
         postEvent(new PayloadGenerated(payload));
      }
   }

   public void messageSent(@NotNull MessageEvent evt) {
      // The message is rendered later, when the event is serialized, so it gets its own background
      // context for this session and book.
      postEvent(new MessageReceived(new BackgroundComponentContext(portalSession, this), evt.getMessage()));
   }

   public void messageRemoved(@NotNull MessageEvent evt) {
      postEvent(new MessageRemoved(evt.getMessage()));
   }

   public void optionChanged(@NotNull PropertyChangeEvent evt) {
      // Only sessionTimeout changes reach the page, converted with the same multiplier as
      // renderHeartbeatScript.
      if ("sessionTimeout".equals(evt.getOptionName())) {
         Integer newValue = (Integer) evt.getNewValue();
         assert newValue != null : "The new value of sessionTimeout should not be null";
         postEvent(new HeartbeatTimeoutChanged(newValue.intValue() * TIMEOUT_MULTIPLIER));
      }
   }

   /**
    * Subclasses write the book body; rootComponent is null when the current frame is not a
    * HistoryFrame or has nothing loaded.
    */
   protected abstract void renderBody(@NotNull RenderContext renderContext, @Nullable RootComponent rootComponent) throws IOException;

   @Override
   @Nullable
   public Frame getCurrentFrame() {
      return current;
   }

   /**
    * Same suspend-or-report rule as selectComponent, but the frame is resolved by id through
    * getFrame.
    */
   protected void setCurrentFrame(String id) {
      Frame frame = getFrame(id);
      if (current != null) {
         current.suspend();
      }
      else {
         reportVisit(frame);
      }
      current = frame;
   }

   protected void prepareCurrentFrame(@NotNull RenderContext renderContext) {
      // A frame gets its panels (and so its menus) before its first render.
      if (current.getNavigationPanel() == null) {
         current.createFramePanels(renderContext);
      }
      current.prepareForRender(renderContext);
   }

   @Nullable
   protected RootComponent getRootComponent() {
      RootComponent rootComponent = null;
      // Only history frames carry a root component; for any other frame this returns null.
      if (current instanceof HistoryFrame) {
         rootComponent = ((HistoryFrame) current).getCurrent();
      }
      return rootComponent;
   }

   protected void renderHistoryIframe(@NotNull RenderContext renderContext) throws IOException {
      // With the history state API the URL is replaced in place by script; otherwise a hidden
      // iframe loads the history page for the frame path.
      if (renderContext.getUserAgent().supports(UserAgent.Feature.historyState)) {
         Writer scriptOut = renderContext.getScriptOut();
         scriptOut.append("history.replaceState('").append(current.getFullPath()).append("', '")
               .append(StringEscapeUtils.escapeJavaScript(getTitle(renderContext.getLocale()))).append("');\n");
      }
      else {
         Writer out = renderContext.getOut();
         out.append("<iframe name=\"historyFrame\" src=\"").append(renderContext.getContextPath()).append("/history")
               .append(current.getFullPath()).append("\" style=\"display: none\" onload=\"HistoryManager.frameLoaded()\"></iframe>");
      }
   }

   protected void renderHeartbeatScript(@NotNull Writer scriptOut) throws IOException {
      // sessionTimeout must be set; unboxing a null would throw. The script gets both the scaled
      // timeout and the multiplier itself.
      Integer sessionTimeout = (Integer) portalSession.getUserSettings().getOptions().get("sessionTimeout");
      assert sessionTimeout != null;
      long timeout = sessionTimeout.intValue() * TIMEOUT_MULTIPLIER;
      scriptOut.append("Heartbeat.start(").append(String.valueOf(timeout)).append(", ").append(String.valueOf(TIMEOUT_MULTIPLIER)).append(", '").append(path).append("');\n");
   }

   protected void renderMessagesScript(@NotNull RenderContext renderContext) throws IOException {
      List<Message> received = NotificationManager.getMessages(portalSession.getUser());

      // Total is taken before trimming, e.g. 25 received messages send a total of 25 while the
      // loop removes the first 5 and sends the remaining 20.
      int count = received.size();
      while (received.size() > MAX_MESSAGES) {
         received.remove(0);
      }

      SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(renderContext);

      Writer scriptOut = renderContext.getScriptOut();
      scriptOut.append("MessageWindow.processEvents({\"total\":").append(String.valueOf(count))
          .append(", \"quiet\":").append(String.valueOf(messagesDisplayed)).append(", \"received\":[");
      for (Iterator<Message> it = received.iterator(); it.hasNext();) {
         Message message = it.next();
         // Each message is rendered in a fresh context so context values of one message don't leak
         // into the next.
         renderContext.pushContext(new SimpleContext());
         renderMessage(renderContext, scriptOut, message, timeRange);
         renderContext.popContext();
         if (it.hasNext()) {
            scriptOut.append(", ");
         }
      }
      scriptOut.append("]});\n");

      if (!messagesDisplayed) {
         messagesDisplayed = true;
      }
   }

   /**
    * Writes one JSON object for a message, falling back to an "error" entry whose details explain
    * the cause when the association is missing, is not a message, fails evaluation or yields a
    * null level, text or details.
    */
   private static void renderMessage(@NotNull ComponentContext componentContext, @NotNull Writer out, @NotNull Message message, @NotNull SpecificTimeRange timeRange) throws IOException {
      String templateId = message.getTemplateId();
      try {
         Association association = ModuleManager.getAssociation(templateId);
         // An association used for anything other than a message is still rendered, as an error
         // naming its id.
         if (association.getUsage() != Association.Usage.message) {
            renderMessage(out, message.getId(), "error", message.getTimestamp(), Constants.I18N.getString(componentContext.getLocale(), "error"),
                 "The association with ID \"" + association.getFullyQualifiedId() + "\" is not a message", false);
         }
         else {
            Map<String, Object> sourceContext = message.getContext();

            Context targetContext = componentContext.getContext();
            if (sourceContext != null) {
               Map<String, ContextInput> contextInputs = association.getContextInputs();
               // Declared inputs present in the message context are copied first; the loop then
               // fills in defaults only for declared inputs the message context lacks.
               ContextUtils.copyValidEntries(contextInputs, sourceContext, targetContext);

               // add missing entries with default values
               for (ContextInput input : contextInputs.values()) {
                  String key = input.getName();

                  Object value = input.getDefaultValue();
                  // Inputs without a default are left unset; a runtime-value default is evaluated
                  // in the current context and written as null if that fails.
                  if (value != null && !sourceContext.containsKey(key)) {
                     if (value instanceof RuntimeValue) {
                        try {
                           value = ((RuntimeValue) value).getValue(componentContext);
                        }
                        catch (RuntimeValueException e) {
                           LOG.error("Error evaluating default value for context input: " + key, e);
                           value = null;
                        }
                     }

                     targetContext.put(key, value);
                  }
               }
            }
            // Association context values are evaluated after the inputs are in place, so they can
            // refer to them.
            ContextUtils.evaluateRuntimeValues(componentContext, association.getContext(), targetContext);

            ConfigDataObject config = association.getConfiguration();
            DataObject levelDO = PropertyAccessor.getDataObject(componentContext, config, "level");
            // Level is a data object whose "value" is read for the given time range; a missing
            // data object gives a null level.
            String level = levelDO == null ? null : (String) levelDO.get("value", timeRange);
            String text = PropertyAccessor.getString(componentContext, config, "text");
            String details = PropertyAccessor.getString(componentContext, config, "details");
            // A view reference only decides whether the link part of the details becomes an
            // anchor.
            ViewReference ref = (ViewReference) PropertyAccessor.get(componentContext, config, "view");

            // Each null property adds its own sentence, so several nulls appear together in one
            // error details string.
            if (level == null || text == null || details == null) {
               StringBuilder sb = new StringBuilder(64);
               if (level == null) {
                  sb.append("The level for the message ").append(association.getFullyQualifiedId()).append(" evaluated to null.");
               }
               if (text == null) {
                  sb.append("The text for the message ").append(association.getFullyQualifiedId()).append(" evaluated to null.");
               }
               if (details == null) {
                  sb.append("The details message ").append(association.getFullyQualifiedId()).append(" evaluated to null.");
               }
               renderMessage(out, message.getId(), "error", message.getTimestamp(), Constants.I18N.getString(componentContext.getLocale(), "error"), sb.toString(), false);
            }
            else {
               renderMessage(out, message.getId(), level, message.getTimestamp(), text, details, ref != null);
            }
         }
      }
      catch (DefinitionNotFoundException e) {
         renderMessage(out, message.getId(), "error", message.getTimestamp(),
               Constants.I18N.getString(componentContext.getLocale(), "error"), "Message not found: " + templateId, false);
         LOG.warn("Message not found: " + templateId, e);
      }
      catch (RuntimeValueException e) {
         renderMessage(out, message.getId(), "error", message.getTimestamp(),
               Constants.I18N.getString(componentContext.getLocale(), "error"), "Error evaluating message properties", false);
         LOG.warn("Error evaluating message properties", e);
      }
   }

   /**
    * Emits a JSON object whose strings are Java-escaped; details are HTML-escaped first because
    * the page inserts them as markup.
    */
   private static void renderMessage(@NotNull Writer scriptOut, @NotNull String id, @NotNull String level, long time,
                                     @NotNull String text, @NotNull String details, boolean hasView) throws IOException {
      scriptOut.append("{\"id\":\"").append(id).append("\", \"time\": ").append(String.valueOf(time)).append(", \"level\":\"").append(level).append("\", \"text\":\"");
      StringEscapeUtils.escapeJava(scriptOut, text);
      scriptOut.append("\", \"details\":\"");
      // Only the first link marker is handled; 6 and 7 are the lengths of the opening and closing
      // link tags. For "See <link>here</link> now", s is 4 and e is 14, giving "See ", then
      // "here", then " now".
      int s = details.indexOf("<link>");
      if (s == -1) {
         StringEscapeUtils.escapeJava(scriptOut, StringEscapeUtils.escapeHtml(details));
      }
      else {
         int e = details.indexOf("</link>", s);
         int length = details.length();
         // Without a closing tag the link text runs to the end and no tail follows.
         if (e == -1) {
            e = length;
         }
         if (s > 0) {
            StringEscapeUtils.escapeJava(scriptOut, StringEscapeUtils.escapeHtml(details.substring(0, s)));
         }
         // Nothing is written for an empty link text; the anchor tags are added only when the
         // message has a view, otherwise the text is plain.
         if (e > s + 6) {
            if (hasView) {
               // The quotes are pre-escaped because this markup goes straight into the JSON string
               // without passing through escapeJava.
               scriptOut.append("<a href=\\\"#\\\">");
            }
            StringEscapeUtils.escapeJava(scriptOut, StringEscapeUtils.escapeHtml(details.substring(s + 6, e)));
            if (hasView) {
               scriptOut.append("</a>");
            }
         }
         if (e < length) {
            StringEscapeUtils.escapeJava(scriptOut, StringEscapeUtils.escapeHtml(details.substring(e + 7)));
         }
      }
      scriptOut.append("\"}");
   }

   private void reportVisit(@Nullable Frame frame) {
      // only HistoryFrames are reported, and only if they are loaded with a View
      if (frame instanceof HistoryFrame) {
         RootComponent rootComponent = ((HistoryFrame) frame).getCurrent();
         if (rootComponent != null) {
            // The root component is assumed to hold a view component; only views with a fully
            // qualified id trigger a payload lookup.
            ViewComponent viewComponent = rootComponent.getViewComponent();
            View view = viewComponent.getView();
            if (view != null && view.getFullyQualifiedId() != null) {
               notifyPageLoad(view.getFullyQualifiedId());
            }
         }
      }
   }

   /**
    * Returns a cached frame or builds one, and never returns null. Lookup uses the requested id,
    * but "default" is first replaced by the initial view id, so that frame is cached under the
    * resolved id.
    */
   private Frame getFrame(String id) {
      Frame frame;

      if (frames != null) {
         frame = frames.get(id);
      }
      else {
         // Without a cache only the current frame can be reused; every other id builds a new
         // frame.
         frame = current != null && id.equals(current.getId()) ? current : null;
      }

      if (frame == null) {
         if ("default".equals(id)) {
            id = getInitialViewId();
         }

         if (WELCOME.equals(id)) {
            frame = new WelcomeFrame(this, WELCOME, portalSession);
         }
         else {
            String frameId = id;
            Bookmark bookmark = null;
            // A bookmark id keeps its full id for the frame but is resolved to its view id for the
            // type choice; an unresolvable bookmark keeps the full id as frameId.
            if (id.startsWith("bookmark:")) {
               bookmark = ComponentUtils.getBookmarkFromQualifiedId(id);
               if (bookmark != null) {
                  frameId = bookmark.getViewId();
               }
            }
            // The characters in frameId pick the frame type: no colon means a factory frame, a
            // colon without a dot means a module's main view, and a colon with a dot means a view
            // looked up through the user's view mapping.
            if (frameId.indexOf(':') == -1) {
               frame = Factory.createFrame(this, frameId, id, portalSession);
            }
            else if (frameId.indexOf('.') == -1) {
               frame = createModuleDashboardFrame(frameId, id);
            }
            else {
               try {
                  String viewId = portalSession.getUserSettings().getViewMapping(frameId);
                  View view = ModuleManager.getResolvedView(viewId);
                  frame = createDashboardFrame(view, id, bookmark);
               }
               catch (DefinitionNotFoundException e) {
                  // A view that can't be found still yields a frame, with no view, so the page
                  // opens empty instead of failing.
                  frame = new SimpleDashboardFrame(this, id, portalSession, null);
               }
            }
         }

         if (frames != null) {
            frames.put(id, frame);
         }
      }
      return frame;
   }

   /**
    * Picks the first valid candidate in order: the user's initial view only when it differs from
    * the site's, then the first bookmark, then the site's initial view, then the branding initial
    * view, then the welcome page.
    */
   @NotNull
   private String getInitialViewId() {
      CustomSettings settings = portalSession.getUserSettings();
      String initialUserViewId = (String) settings.getOptions().get("initialView");
      String initialSiteViewId = (String) CustomSettings.getSiteSettings().getOptions().get("initialView");
      String initialAppViewId = BRANDING_SERVICE.getInitialViewId();
      Collection<Bookmark> bms = settings.getBookmarks();

      String viewId = null;
      // A user choice equal to the site choice is skipped here and picked up later at the site
      // step, so it sits below the first bookmark in priority.
      if (initialUserViewId != null && !initialUserViewId.equals(initialSiteViewId) && validateViewId(initialUserViewId)) {
         viewId = initialUserViewId;
      }

      if (viewId == null && !bms.isEmpty()) {
         String tempId = ComponentUtils.getQualifiedBookmarkId(portalSession.getUserModuleName(), bms.iterator().next().getId());
         if (validateViewId(tempId)) {
            viewId = tempId;
         }
      }

      if (viewId == null && initialSiteViewId != null && validateViewId(initialSiteViewId)) {
         viewId = initialSiteViewId;
      }

      if (viewId == null && initialAppViewId != null && validateViewId(initialAppViewId)) {
         viewId = initialAppViewId;
      }

      if (viewId == null) {
         viewId = WELCOME;
      }

      return viewId;
   }

   /**
    * Accepts an id when it names a factory frame, a resolvable view after the user's view mapping,
    * or a module with a main view; a bookmark id is first reduced to its view id, and an unknown
    * bookmark is rejected.
    */
   private boolean validateViewId(@NotNull String viewId) {
      if (viewId.startsWith("bookmark:")) {
         Bookmark bookmark = ComponentUtils.getBookmarkFromQualifiedId(viewId);
         if (bookmark == null) {
            return false;
         }
         else {
            viewId = bookmark.getViewId();
         }
      }

      if (Factory.getFrames().contains(viewId)) {
         return true;
      }
      else {
         viewId = portalSession.getUserSettings().getViewMapping(viewId);
         try {
            ModuleManager.getResolvedView(viewId);
            return true;
         }
         catch (DefinitionNotFoundException e) {
            try {
               Module module = ModuleManager.getModule(viewId);
               if (module.getMainView() == null) {
                  return false;
               }
               else {
                  return true;
               }
            }
            catch (ModuleOperationException e1) {
               return false;
            }
         }
      }
   }

   /**
    * Falls back to an empty dashboard frame when the module can't be loaded or has no main view.
    */
   @NotNull
   private DashboardFrame createModuleDashboardFrame(@NotNull String moduleId, @NotNull String id) {
      try {
         Module module = ModuleManager.getModule(moduleId);
         View mainView = module.getMainView();
         if (mainView != null) {
            return createDashboardFrame(mainView, id, null);
         }
      }
      catch (ModuleOperationException e) {
         // fall through
      }
      return new SimpleDashboardFrame(this, id, portalSession, null);
   }

   @NotNull
   private DashboardFrame createDashboardFrame(@NotNull View view, @NotNull String id, @Nullable Bookmark bookmark) {
      DashboardFrame frame;
      String viewComponentId = view.getComponentId();
      // The view's component id chooses the frame class; any id other than the two named ones gets
      // a simple dashboard frame that also keeps the bookmark.
      if ("wcf.browser".equals(viewComponentId)) {
         frame = new BrowserDashboardFrame(this, id, portalSession, view);
      }
      else if ("wcf.external".equals(viewComponentId)) {
         frame = new ForwardDashboardFrame(this, id, portalSession, view);
      }
      else {
         frame = new SimpleDashboardFrame(this, id, portalSession, view, bookmark);
      }
      return frame;
   }

   private String displayViewAsPage(@NotNull ActionContext actionContext, @NotNull String viewId, @Nullable Map<String, Object> context) {
      // getComponent never yields null here, so a frame is always selected, even for an unknown
      // view id.
      Component component = getComponent(viewId);
      selectComponent(component);

      if (component instanceof HistoryFrame) {
         HistoryFrame historyFrame = (HistoryFrame) component;
         // Resets the frame history to its first entry before the new context is applied.
         historyFrame.getHistory().select(0);

         if (context != null) {
            RootComponent rootComponent = historyFrame.getCurrent();
            if (rootComponent != null) {
               ViewComponent viewComponent = rootComponent.getRootViewComponent().getNestedViewComponent();
               actionContext.pushViewComponent(viewComponent);
               // The passed values go into the nested view component's context before initContext
               // runs, so initialization sees them.
               actionContext.getContext().putAll(context);
               viewComponent.initContext(actionContext);
               actionContext.popViewComponent();
            }
         }
      }

      return path;
   }

   private String displayViewAsPopup(@NotNull ActionContext actionContext, @NotNull String viewId, @Nullable Map<String, Object> context) {
      RootComponent rootComponent = getRootComponent();
      // A popup needs a loaded root component on the current frame; without one the view is shown
      // as a page instead.
      if (rootComponent == null) {
         return displayViewAsPage(actionContext, viewId, context);
      }
      else {
         // The view mapping is applied here before the popup is created; the page path passes the
         // raw id to getComponent, which applies the mapping only for ids with a colon and a dot.
         viewId = portalSession.getUserSettings().getViewMapping(viewId);
         ViewComponent viewComponent = rootComponent.getRootViewComponent().getNestedViewComponent();
         actionContext.pushViewComponent(viewComponent);
         PopupWindow popup = rootComponent.createPopupWindow(actionContext, viewId, PopupType.modal, context);
         actionContext.popViewComponent();
         // Returns the popup path rather than the book path so the response targets the popup.
         return popup.getPath();
      }
   }

   private void postEvent(@NotNull ServerEvent event) {
      synchronized (connectionLock) {
         if (connection != null) {
            assert eventQueue.isEmpty() : "The event queue should be empty";
            // A failed send is expected to have cleared the connection already, so the event is
            // queued for the next setConnection instead of being lost.
            if (!connection.send(event)) {
               assert connection == null : "The connection should be null";
               eventQueue.add(event);
            }
         }
         else {
            eventQueue.add(event);
         }
      }
   }

   /**
    * Serializes as {"event": name, "data": ...}, with each subclass writing only the data value.
    */
   private abstract static class BaseServerEvent implements ServerEvent {
      @Override
      public void serialize(@NotNull Writer out) throws IOException {
         out.append("{\"event\":\"").append(name()).append("\", \"data\":");
         serializeData(out);
         out.append('}');
      }

      protected abstract void serializeData(@NotNull Writer out) throws IOException;
   }

   private static class MessageReceived extends BaseServerEvent {
      private final ComponentContext componentContext;
      private final Message message;

      public MessageReceived(@NotNull ComponentContext componentContext, @NotNull Message message) {
         this.componentContext = componentContext;
         this.message = message;
      }

      @Override
      @NotNull
      public String name() {
         return "messageReceived";
      }

      @Override
      protected void serializeData(@NotNull Writer out) throws IOException {
         try {
            // The background context is installed on the thread for the render and always removed
            // in the finally block, even when rendering throws.
            ContextManager.setContext(componentContext);
            componentContext.setContext(new SimpleContext());
            renderMessage(componentContext, out, message, SpecificTimeRange.getInstance());
         }
         finally {
            ContextManager.clearContext();
         }
      }
   }

   private static class MessageRemoved extends BaseServerEvent {
      private final Message message;

      public MessageRemoved(@NotNull Message message) {
         this.message = message;
      }

      @Override
      @NotNull
      public String name() {
         return "messageRemoved";
      }

      @Override
      protected void serializeData(@NotNull Writer out) throws IOException {
         // Data is the message id as an escaped JSON string.
         out.append('"');
         StringEscapeUtils.escapeJava(out, message.getId());
         out.append('"');
      }
   }

   private static class HeartbeatTimeoutChanged extends BaseServerEvent {
      private final long timeout;

      public HeartbeatTimeoutChanged(long timeout) {
         this.timeout = timeout;
      }

      @Override
      @NotNull
      public String name() {
         return "sessionTimeoutChanged";
      }

      @Override
      protected void serializeData(@NotNull Writer out) throws IOException {
         // Data is the already scaled timeout as a bare number; the event name is
         // sessionTimeoutChanged.
         out.append(String.valueOf(timeout));
      }
   }

   private static class PayloadGenerated extends BaseServerEvent {
      private final Collection<String> payload;

      public PayloadGenerated(@NotNull Collection<String> payload) {
         this.payload = payload;
      }

      @Override
      @NotNull
      public String name() {
         return "payloadGenerated";
      }

      @Override
      protected void serializeData(@NotNull Writer out) throws IOException {
         // Writes a JSON array of escaped strings with comma separators; an empty payload gives
         // [].
         boolean first = true;
         out.append('[');
         for (String item : payload) {
            if (first) {
               first = false;
            }
            else {
               out.append(", ");
            }
            out.append('"');
            StringEscapeUtils.escapeJava(out, item);
            out.append('"');
         }
         out.append(']');
      }
   }

   private class CheckConnectionTask extends TimerTask {
      @Override
      public void run() {
         try {
            boolean disconnect;
            synchronized (connectionLock) {
               // Only the check is done under the lock; removing the book happens outside it. A
               // connection set in the meantime leaves the book alone.
               disconnect = connection == null;
            }
            if (disconnect) {
               portalSession.removeBook(id);
            }
         }
         catch (Exception e) {
            LOG.warn("Ignoring exception on running CheckConnectionTask", e);
         }
      }
   }
}
