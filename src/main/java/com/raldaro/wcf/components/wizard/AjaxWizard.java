/*
 * Runs a multi-card wizard over AJAX. It renders the current panel's view inside a body with
 * Previous, Next, Finish and Cancel buttons, and it emits the client script for those buttons and
 * for the card's validators. Each panel's view delegate is created once and cached by view id, so
 * rendering, form input and validators for a card all go through the same delegate. Next and
 * Finish merge form input, then run the panel's validation and commit runtime values; if either
 * raises messages, the action returns the path of a status dialog instead of moving on. Moving
 * forward pushes the old panel on a stack that Previous pops, and Cancel clears the stack and goes
 * back in history. The pending action and warning context carry an interrupted Next or Finish over
 * to a later proceed.
 */
package com.raldaro.wcf.components.wizard;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.messages.ErrorMessage;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.datasupport.progress.ProgressException;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.HistoryFrame;
import com.raldaro.wcf.portal.ajax.AjaxDelegateFactory;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AjaxWizard extends BaseAjaxDelegate<WizardComponent>
{
  private static final Log LOG = LogFactory.getLog(AjaxWizard.class);

  public static final String
    NEXT_CARD =     "nextCard",
    PREV_CARD =     "prevCard",
    PROCEED =       "proceed",
    FINISH =        "finish",
    CANCEL =        "cancel",

    CURRENT_CARD =  "currentCard";



  /**
   * MESSAGE_DIALOG_ID is the id under which getComponent returns the message dialog. SUMMARY is
   * appended to the wizard guid for the summary div, which renderPanelSummaryIfChanged targets.
   */
  private static final String
    MESSAGE_DIALOG_ID = "_popup",
    SUMMARY =           "_summary";

  /**
   * Set by validateCard and on a commit error result, so that proceed can push it back and commit
   * against the same context.
   */
  private Context warningContext;    // context during which an action occurred

  /**
   * Records which action was interrupted, so proceed knows whether to advance to the next card or
   * run the finish reaction.
   */
  private PendingAction pendingAction;

  /**
   * Holds the i18n key for the dialog title and is set before each setupMessageDialog call.
   */
  private String titleKey;
  /**
   * Collects messages for the next dialog. Actions clear it before reading form input, and
   * setupMessageDialog clears it once a dialog is built.
   */
  @NotNull private List<StatusMessage> messages = new ArrayList<StatusMessage>();
  /**
   * Rebuilt by setupMessageDialog. Every action branch that returns this dialog's path sets it up
   * first.
   */
  private StatusMessageDialog messageDialog;

  /**
   * These are the title and description last written by renderPanelSummary, used by
   * renderPanelSummaryIfChanged to skip output when nothing differs.
   */
  private String lastTitle, lastDescription;


  public enum PendingAction { next, finish }

  /**
   * The card shown now. It starts from the component's current panel and is pushed back to it
   * through setCurrentPanel after each move.
   */
  private Panel currentPanel;
  /**
   * Delegates are keyed by view id and created lazily by getCachedDelegate, which also lets
   * getComponent resolve a card delegate by its id.
   */
  private final Map<String, AjaxDelegate> cachedPanels = new HashMap<String, AjaxDelegate>();
  /**
   * Holds the panels left by Next, newest on top. Previous pops from it and Cancel clears it.
   */
  private final ArrayStack panelStack = new ArrayStack();

  /**
   * Tracks whether the last render had its data ready. renderComponentIfChanged forces a full
   * fragment render whenever readiness differs from this.
   */
  private boolean previousDataReady;

  public AjaxWizard(@NotNull WizardComponent viewComponent, @NotNull Container container)
  {
    super(viewComponent, container);

    currentPanel = viewComponent.getCurrentPanel();
  }

  @Override
  protected void renderComponent(@NotNull RenderContext renderContext) throws IOException
  {
    // Marks the data as ready for the next renderComponentIfChanged comparison; renderDataNotReady
    // sets it back to false.
    previousDataReady = true;


    // The client wizard object is created only in editable renders. An example is new
    // WizardComponent('<guid>_componentBody', '<path>', false), followed by a validators argument
    // only when the current card has any.
    if (!renderContext.isReadOnly()) {

      Writer scriptOut = renderContext.getScriptOut();
      scriptOut.append("new WizardComponent('").append(getJSComponentId()).
        append("', '").append(path).
        append("', ").append(viewComponent.isPopup() ? "true" : "false");
      List<Pair<String, String>> validators = new ArrayList<Pair<String, String>>();
      // The validators come from the current card's delegate, not from the wizard itself.
      addValidators(renderContext, validators);
      if (!validators.isEmpty()) {
        scriptOut.append(", ");
        renderValidators(scriptOut, validators);
      }
      scriptOut.append(");\n");
    }

    renderCurrentCard(renderContext);
  }

  @Override
  protected void renderDataNotReady(@NotNull RenderContext renderContext, @Nullable ProgressTracker tracker, int progress, long interval) throws IOException
  {
    super.renderDataNotReady(renderContext, tracker, progress, interval);
    previousDataReady = false;
  }

  @Override
  public void addValidators(@NotNull ComponentContext componentContext, @NotNull List<Pair<String, String>> validators)
  {
    getCachedDelegate(currentPanel.getViewComponent()).addValidators(componentContext, validators);
  }

  @Override
  public void renderComponentIfChanged(@NotNull RenderContext renderContext, boolean maximizeBrowserPerformance) throws IOException
  {
    // Falls back to a full fragment render unless browser-performance mode is on and the data was
    // and still is ready. For example, ready=true with previousDataReady=false still goes to
    // renderInFragment.
    boolean ready = viewComponent.isDataReady(renderContext);
    if (!maximizeBrowserPerformance || !ready || previousDataReady != ready) {
      renderInFragment(renderContext);
      return;
    }

    if (getConfiguration().getBoolean("showCardSummary"))
      renderPanelSummaryIfChanged(renderContext);

    ViewComponent childViewComponent = currentPanel.getViewComponent();
    // The card renders in its own view scope; the pop comes after the card script so that the
    // script is also written within that scope.
    renderContext.pushViewComponent(childViewComponent);

    AjaxDelegate ad = getCachedDelegate(childViewComponent);

    ad.renderContentsIfChanged(renderContext, maximizeBrowserPerformance);

    // Passes release=false here, unlike the full card fragment, which passes true.
    renderCardScript(renderContext, false);

    renderContext.popViewComponent();
  }

  @Override
  public Component getComponent(@NotNull String componentId)
  {
    // Lookup order is the dialog id, then the cached delegates, then a view under the wizard
    // (which gets a delegate created for it), and finally the base class.
    if (MESSAGE_DIALOG_ID.equals(componentId))
      return messageDialog;

    if (cachedPanels.containsKey(componentId))
      return cachedPanels.get(componentId);

    ViewComponent vc = viewComponent.getViewComponent(componentId);
    if (vc != null)
      return getCachedDelegate(vc);

    return super.getComponent(componentId);
  }

  @Override
  public void processFormInput(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> statusMessages)
  {
    // ctx is captured before the push, so putAll copies what the card's context holds back into
    // the wizard's context before the pop.
    ViewComponent vc = currentPanel.getViewComponent();
    Context ctx = componentContext.getContext();
    componentContext.pushViewComponent(vc);
    getCachedDelegate(vc).processFormInput(componentContext, statusMessages);
    ctx.putAll(componentContext.getContext());
    componentContext.popViewComponent();
  }

  @Override
  public void suspend()
  {
    super.suspend();
    // The current card's delegate is suspended along with the wizard.
    suspendCurrentPanel();
  }

  @RenderPart(CURRENT_CARD)
  public void renderCardFragment(@NotNull FragmentContext fragmentContext) throws IOException
  {
    Writer out = fragmentContext.getOut();

    // This header tells the client that the response carries a card.
    fragmentContext.addHeader("X-WCF-ResponseContent", "card");

    // Writes the card markup first, then its button script, then appends the collected styles and
    // script inline into the fragment.
    renderCurrentCard(fragmentContext);
    renderCardScript(fragmentContext, true);

    RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
    RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
  }

  @ProcessAction(NEXT_CARD)
  public String nextPage(@NotNull ActionContext actionContext) throws IOException
  {
    // Holds the context that was current before form input and contextUpdated ran, and restores it
    // so validation and commit run against it.
    Context tmpCtx = actionContext.getContext();

    // Clears messages left from earlier actions. Conversion messages from the form input land in
    // the same list, which validateCard then extends.
    messages.clear();
    processFormInput(actionContext, messages);

    viewComponent.contextUpdated(actionContext, null);
    actionContext.setContext(tmpCtx);

    // Commit runs only if validation passes. On either failure the dialog has already been set up.
    if (validateCard(actionContext, PendingAction.next) && commitCard(actionContext, PendingAction.next))
    {
      messages.clear();
      return processNext(actionContext);
    }

    return messageDialog.getPath();
  }

  @ProcessAction(PROCEED)
  public String proceed(@NotNull ActionContext actionContext) throws IOException
  {
    String result;

    // Commits in the context saved when the messages were raised, then restores the previous
    // context.
    actionContext.pushContext(warningContext);

    boolean committed = commitCard(actionContext, pendingAction);

    actionContext.popContext();
    if (!committed)
      result = messageDialog.getPath();

    else if (pendingAction == PendingAction.next)
      result = processNext(actionContext);

    else        // pendingAction == PendingAction.finish
      result = executeReaction(actionContext, currentPanel.getFinishReaction());

    return result;
  }

  @ProcessAction(PREV_CARD)
  public String prevPage(@NotNull ActionContext actionContext) throws IOException
  {
    // Form input is processed without collecting messages, so going back is never blocked by input
    // errors.
    processFormInput(actionContext, null);
    viewComponent.contextUpdated(actionContext, null);

    suspendCurrentPanel();

    currentPanel = (Panel) panelStack.pop();

    viewComponent.setCurrentPanel(actionContext, currentPanel);

    // Selecting this part makes the response render only the current card through
    // renderCardFragment.
    actionContext.setPart(CURRENT_CARD);

    return path;
  }

  @ProcessAction(FINISH)
  public String finishWizard(@NotNull ActionContext actionContext) throws IOException
  {
    // Follows the same sequence as nextPage, except that success runs the panel's finish reaction
    // instead of advancing.
    Context tmpCtx = actionContext.getContext();

    messages.clear();
    processFormInput(actionContext, messages);

    viewComponent.contextUpdated(actionContext, null);
    actionContext.setContext(tmpCtx);

    if (validateCard(actionContext, PendingAction.finish) && commitCard(actionContext, PendingAction.finish))
    {
      messages.clear();
      return executeReaction(actionContext, currentPanel.getFinishReaction());
    }

    return messageDialog.getPath();
  }

  @ProcessAction(CANCEL)
  public String cancelWizard(@NotNull ActionContext actionContext) throws IOException
  {
    suspendCurrentPanel();

    panelStack.clear();
    // Resets to the panel stored under the key "___first___" and records it as current on the
    // component.
    currentPanel = viewComponent.getPanel("___first___");
    viewComponent.setCurrentPanel(actionContext, currentPanel);

    // The root component's container is cast to HistoryFrame. The wizard steps back one history
    // page and returns the path of that frame's container.
    HistoryFrame historyFrame = (HistoryFrame) getRootComponent().getContainer();
    historyFrame.getHistory().previousPage();

    return historyFrame.getContainer().getPath();
  }


  private void renderCurrentCard(@NotNull RenderContext renderContext) throws IOException
  {
    I18n i18n = getI18n();
    Locale locale = renderContext.getLocale();
    Writer out = renderContext.getOut();

    ViewComponent panelComponent = currentPanel.getViewComponent();

    if (getConfiguration().getBoolean("showCardSummary"))
      renderPanelSummary(renderContext);

    String guid = panelComponent.getGuid();
    // Panels with explicit scrollbars get an inline style on the body. All other panels get a
    // sizing-pane script and an extra wrapper div with the id guid_sp, which is closed after the
    // body.
    boolean legacySizing = panelComponent.getScrollbars() != null;

    if (!legacySizing) {
      ComponentUtils.renderSizingPane(renderContext.getScriptOut(), guid, panelComponent);
      out.append("<div id=\"").append(guid).append("_sp\">");
    }

    out.append("<div id=\"").append(guid).append("_componentBody").
      append("\" class=\"contents");
    if (legacySizing) {
      // Closes the class attribute and opens a style attribute; the closing quote comes after the
      // scrollbar style.
      out.append('\"').append(" style=\"");
      ComponentUtils.renderScrollbarsStyle(out, panelComponent);
    }
    out.append("\">");

    renderContext.pushViewComponent(panelComponent);
    getCachedDelegate(panelComponent).render(renderContext);
    renderContext.popViewComponent();

    out.append("</div>");					// component body

    if (!legacySizing)
      out.append("</div>");


    out.append("<div class=\"buttons\">");
    // A button is disabled by closing the name attribute early and adding a disabled attribute,
    // for example name="prevCard" disabled="disabled". Previous and Next use the wizard's I18n,
    // while Finish and Cancel use Constants.I18N.
    out.append("<input type=\"button\" value=\"").
      append(i18n.getHtmlString(locale, "previous")).
      append("\" name=\"").append(PREV_CARD).
      append(currentPanel.hasPrevButton() ? "" : "\" disabled=\"disabled").append("\"/>");

    out.append("<input type=\"button\" value=\"").
      append(i18n.getHtmlString(locale, "next")).
      append("\" name=\"").append(NEXT_CARD).
      append(currentPanel.hasNextButton(renderContext) ? "" : "\" disabled=\"disabled").append("\"/>");

    out.append("<input type=\"button\" value=\"").
      append(Constants.I18N.getHtmlString(locale, "finish")).
      append("\" name=\"").append(FINISH).
      append(currentPanel.hasFinishButton() ? "" : "\" disabled=\"disabled").append("\"/>");

    // The Cancel button is always enabled.
    out.append("<input type=\"button\" name=\"").append(CANCEL).
      append("\" value=\"").
      append(Constants.I18N.getHtmlString(locale, "cancel")).append("\"/>");

    ComponentUtils.renderHelpButton(renderContext, viewComponent.getView().getFullyQualifiedId());

    out.append("</div>");
  }

  private void renderCardScript(@NotNull RenderContext renderContext, boolean release) throws IOException
  {
    Writer scriptOut = renderContext.getScriptOut();
    // Sends the button states and the release flag to the client, for example
    // WizardComponent.validateNew('<guid>_componentBody', false, true, false, true), with
    // validators added only when there are any.
    scriptOut.append("WizardComponent.validateNew('").
      append(getJSComponentId()).append("', ").
      append(Boolean.toString(currentPanel.hasPrevButton())).append(", ").
      append(Boolean.toString(currentPanel.hasNextButton(renderContext))).append(", ").
      append(Boolean.toString(currentPanel.hasFinishButton())).append(", ").
      append(Boolean.toString(release));

    List<Pair<String, String>> validators = new ArrayList<Pair<String, String>>();
    addValidators(renderContext, validators);
    if (!validators.isEmpty()) {
      scriptOut.append(", ");
      renderValidators(scriptOut, validators);
    }

    scriptOut.append(");\n");
  }

  private String getJSComponentId()
  {
    // The client-side id is the wizard's guid with _componentBody appended.
    return getGuid() + "_componentBody";
  }

  private String processNext(@NotNull ActionContext actionContext) throws IOException
  {
    // nextCardID is either a fixed card id String or a RuntimeValue evaluated now and cast to
    // String. Any other type leaves subsequent null and leads to the error dialog.
    Object next = currentPanel.getNextCardID();
    Panel subsequent = null;

    if (next instanceof String)
      subsequent = viewComponent.getPanel((String) next);

    else if (next instanceof RuntimeValue)
    {
      RuntimeValue nextRV = (RuntimeValue) next;
      try
      {
        Object result = nextRV.getValue(actionContext);
        subsequent = viewComponent.getPanel((String) result);
      }
      catch (RuntimeValueException rve)
      {
        // An evaluation failure is only logged, and control falls through to the "not valid"
        // message below.
        LOG.warn("Error evaluating Next Page runtime value", rve);
      }
    }

    if (subsequent != null)
    {
      // The leaving card is suspended and pushed so that Previous can return to it, then the new
      // card becomes current and only its part is rendered.
      suspendCurrentPanel();

      panelStack.push(currentPanel);

      currentPanel = subsequent;
      viewComponent.setCurrentPanel(actionContext, currentPanel);

      actionContext.setPart(CURRENT_CARD);

      return path;
    }

    // unable to find the target card
    I18n i18n = getI18n();
    Locale locale = actionContext.getLocale();

    String msg;
    // A null next gives "nextPageNotDefined"; otherwise the message includes the value that failed
    // to resolve.
    if (next == null)
      msg = i18n.getString(locale, "nextPageNotDefined");
    else
      msg = i18n.getString(locale, "nextPageNotValid", new Object[] { next.toString() });

    messages.add(new ErrorMessage(msg));
    titleKey = "nextPageNotify";

    setupMessageDialog(actionContext, null);
    return messageDialog.getPath();
  }

  private boolean validateCard(@NotNull ActionContext actionContext, PendingAction action) throws IOException
  {
    // Records the context and action up front, so a proceed after the warnings can commit the same
    // card.
    warningContext = actionContext.getContext();
    pendingAction = action;
    titleKey = "validationNotify";

    // With a tracker, validation may still be running. The dialog then shows progress, and the
    // card passes only when the dialog has nothing to show.
    ProgressTracker tracker = getTracker(actionContext);
    if (null != tracker)
    {
      setupMessageDialog(actionContext, tracker);
      return !messageDialog.needToShow();
    }

    // no tracker, so validation is complete - display any messages
    messages.addAll(
      StatusMessageDialog.getStatusMessages(actionContext, viewComponent.getCurrentPanel().getValidateCard(),
        null, viewComponent.getI18n()));
    // Any message blocks the card here, including form input messages collected before validation.
    boolean hasMessages = !messages.isEmpty();

    if (hasMessages)
      setupMessageDialog(actionContext, null);

    return !hasMessages;
  }

  @Nullable ProgressTracker getTracker(@NotNull ComponentContext componentContext)
  {
    // The tracker is optional. An evaluation failure is logged and treated as having no tracker,
    // so validation then runs without progress.
    final RuntimeValue trackerRv = currentPanel.getValidateCardTracker();

    if (trackerRv != null)
    {
      try
      {
        return (ProgressTracker) trackerRv.getValue(componentContext);
      }
      catch (RuntimeValueException rve)
      {
        LOG.warn("Error getting progress tracker: ", rve);
      }
    }

    return null;
  }

  private boolean commitCard(@NotNull ActionContext actionContext, @NotNull PendingAction action) throws IOException
  {
    // A panel without a commit value always commits successfully.
    boolean result = true;

    RuntimeValue commit = currentPanel.getCommitCard();
    if (commit != null)
      try
      {
        StatusMessage commitInfo = (StatusMessage) commit.getValue(actionContext);
        // Only an error status blocks the card; a null or non-error result lets it commit.
        if (commitInfo != null && commitInfo.isError())
        {
          messages.add(commitInfo);

          warningContext = actionContext.getContext();
          pendingAction = action;
          titleKey = "commitNotify";

          result = false;
        }
      }
      catch (RuntimeValueException rve)
      {
        // When evaluation throws, the message is built from "commitFailed" with the exception
        // text, and the pending action and warning context are left unchanged.
        LOG.warn("Error committing wizard card " + id, rve);

        Locale locale = actionContext.getLocale();
        messages.add(new ErrorMessage(
          getI18n().
            getString(locale, "commitFailed", new Object[] { rve.getMessage() })));

        titleKey = "commitNotify";
        result = false;
      }

    if (!result)
      setupMessageDialog(actionContext, null);

    return result;
  }

  AjaxDelegate getCachedDelegate(ViewComponent vc)
  {
    // The delegate is created on first request for a view id and reused on every later call with
    // that id.
    String viewId = vc.getId();
    if (!cachedPanels.containsKey(viewId)) {
      cachedPanels.put(viewId, AjaxDelegateFactory.create(this, vc));
    }

    return cachedPanels.get(viewId);
  }

  private void setupMessageDialog(@NotNull ActionContext actionContext, @Nullable ProgressTracker tracker) throws IOException
  {
    // This header tells the client to show a dialog rather than a card.
    actionContext.addHeader("X-WCF-ResponseContent", "dialog");

    try
    {
      // There are three cases: a finished tracker adds its final validation messages to the list,
      // a running tracker gets a progress dialog, and no tracker builds the dialog from the list.
      // A ProgressException adds an error message that points to the application logs.
      if (tracker != null)
      {
        if (StatusMessageDialog.isComplete(tracker))
        {
          messages.addAll(
            StatusMessageDialog.getStatusMessages(actionContext, viewComponent.getCurrentPanel().getValidateCard(),
              tracker, viewComponent.getI18n()));
          messageDialog =
            new StatusMessageDialog(path, MESSAGE_DIALOG_ID, getI18n(), titleKey, messages, getJSComponentId());
        } else
        {
          messageDialog = new StatusMessageDialog(path, MESSAGE_DIALOG_ID, getI18n(), titleKey, tracker,
            viewComponent.getCurrentPanel().getValidateCard(), getJSComponentId());
        }
      } else
      {
        messageDialog =
          new StatusMessageDialog(path, MESSAGE_DIALOG_ID, getI18n(), titleKey, messages, getJSComponentId());
      }
    } catch (ProgressException e)
    {
      LOG.error("Failed to complete ProgressTracker", e);
      String error = e.getMessage() + " " +
        Constants.I18N.getString(actionContext.getLocale(), "checkApplicationLogs");
      ErrorMessage message = new ErrorMessage(error);
      messages.add(message);
      messageDialog =
        new StatusMessageDialog(path, MESSAGE_DIALOG_ID, getI18n(), titleKey, messages, getJSComponentId());
    }

    // Clears the list once the dialog is built, so the next action starts empty.
    messages.clear();
  }

  private void suspendCurrentPanel()
  {
    getCachedDelegate(currentPanel.getViewComponent()).suspend();
  }

  private void renderPanelSummary(@NotNull RenderContext renderContext) throws IOException
  {
    ViewComponent panelComponent = currentPanel.getViewComponent();
    View view = panelComponent.getView();
    Locale locale = renderContext.getLocale();
    // Stores the title and description for the later comparison in renderPanelSummaryIfChanged.
    lastTitle = view.getDisplayName(locale);
    lastDescription = view.getContextHelp(locale);

    Writer out = renderContext.getOut();
    out.append("<div id=\"").append(getGuid()).append(SUMMARY).append("\" class=\"wizardSummary pageTitle\">");
    renderSummary(out, lastTitle, lastDescription);
    out.append("</div>");
  }

  private void renderPanelSummaryIfChanged(@NotNull RenderContext renderContext) throws IOException
  {
    ViewComponent panelComponent = currentPanel.getViewComponent();
    View view = panelComponent.getView();
    Locale locale = renderContext.getLocale();
    String title = view.getDisplayName(locale);
    String description = view.getContextHelp(locale);

    // The title is compared with equals, while the description may be null and is compared
    // null-safely. Changes are sent as an html element targeting the summary div, with the markup
    // wrapped in CDATA.
    if (!title.equals(lastTitle) || !StringUtils.equals(description, lastDescription)) {
      Writer out = renderContext.getOut();
      out.append("<html target=\"").append(getGuid()).append(SUMMARY).append("\" release=\"true\"><![CDATA[");
      renderSummary(out, title, description);
      out.append("]]></html>\n");
    }
  }

  private static void renderSummary(@NotNull Writer out, @NotNull String title, @Nullable String description) throws IOException
  {
    out.append("<div class=\"summaryTitle\">").append(title).append("</div>");
    // The description div is omitted when there is no description.
    if (description != null)
      out.append("<div class=\"summaryDescription\">").append(description).append("</div>");
  }
}
