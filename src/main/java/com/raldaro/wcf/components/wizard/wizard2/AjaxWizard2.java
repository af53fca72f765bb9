/*
 * Drives a card wizard over Ajax, drawing a navigation tree of the cards beside the current card,
 * its summary, its view and the previous, next and finish buttons. Next and finish take the card's
 * form input, then validate and commit the card. A failure of either fills the shared messages
 * list, and setupMessageDialog turns that list into a StatusMessageDialog whose path the action
 * returns. validateCard records the pending action and its context. Proceed later replays only the
 * commit in that context, then goes on to next or finish. Each card's view gets one delegate,
 * cached by view id and suspended when the card is left.
 */
package com.raldaro.wcf.components.wizard.wizard2;

import com.raldaro.wcf.components.wizard.AjaxWizard;
import com.raldaro.wcf.components.wizard.AjaxWizard.PendingAction;
import com.raldaro.wcf.components.wizard.StatusMessageDialog;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.flow.Reaction;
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
import com.raldaro.wcf.portal.ajax.AjaxDelegateFactory;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delegate for a Wizard2Component: the navigation tree of its cards (WizardNavigationModel) beside
 * the current card, its summary, its view and the buttons the card allows. Next and finish check
 * the card (validateCard) and commit it (commitCard); messages show in a StatusMessageDialog, whose
 * proceed goes on despite warnings. Next enters a card's nested deck before the deck's next card.
 */
public class AjaxWizard2 extends BaseAjaxDelegate<Wizard2Component> {
    /**
     * Logs progress-tracker and commit failures.
     */
    private static final Log LOG = LogFactory.getLog(AjaxWizard2.class);

    /**
     * Ids of the two child components this delegate serves itself, resolved in getComponent.
     */
    private static final String
        NAVIGATION_ID = "navigation",
        MESSAGE_DIALOG_ID = "_popup";

    private final TreeTable navigation;
    /**
     * One delegate per card view, keyed by the view's id, so a card keeps its state when the user
     * leaves and returns.
     */
    private final Map<String, AjaxDelegate> cachedCards = new HashMap<String, AjaxDelegate>();
    /**
     * Collects messages of the running action; it is cleared before each check and emptied again
     * once a dialog copies it.
     */
    @NotNull private final List<StatusMessage> messages = new ArrayList<StatusMessage>();
    /**
     * The dialog last built; actions return its path whenever a check or commit fails, and every
     * failing path sets it first.
     */
    private StatusMessageDialog messageDialog;
    /**
     * Whether the action waiting on the dialog is next or finish; set by validateCard and read by
     * proceed.
     */
    private PendingAction pendingAction;
    /**
     * The context the check ran in, restored around the commit that proceed replays.
     */
    private Context warningContext;

    public AjaxWizard2(@NotNull Wizard2Component viewComponent, @NotNull Container container) {
        super(viewComponent, container);
        // The tree hides its root and cannot be sorted, so the cards show in the model's order.
        navigation = new TreeTable(path, NAVIGATION_ID, new WizardNavigationModel(viewComponent, getI18n()));
        navigation.getTableState().getTreeState().setRenderRoot(false);
        navigation.getTableState().setSortable(false);
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        if (!renderContext.isReadOnly()) {
            // The client-side wizard object is only registered when the page can act.
            renderContext.getScriptOut().append("new WizardComponent('").append(getJSComponentId()).append("', '").append(path).append("', false);\n");
        }
        Writer out = renderContext.getOut();
        out.append("<table class=\"wizard2\" style=\"width: 100%\"><tr><td class=\"navigation\" style=\"vertical-align: top\">");
        // The cards of the deck the current card stands in show under their parent card.
        navigation.getTableState().getTreeState().expandParents(viewComponent.getCurrentCard());
        navigation.render(renderContext);
        out.append("</td><td>");
        renderCurrentCard(renderContext);
        out.append("</td></tr></table>");
    }

    @Override
    public void addValidators(@NotNull ComponentContext componentContext, @NotNull List<Pair<String, String>> validators) {
        // Only the current card's fields are validated.
        getCachedDelegate(viewComponent.getCurrentCard()).addValidators(componentContext, validators);
    }

    @Override
    public Component getComponent(@NotNull String componentId) {
        if (NAVIGATION_ID.equals(componentId)) {
            return navigation;
        }
        if (MESSAGE_DIALOG_ID.equals(componentId)) {
            return messageDialog;
        }
        // Requests addressed to a card view's id reach that card's cached delegate.
        if (cachedCards.containsKey(componentId)) {
            return cachedCards.get(componentId);
        }
        return super.getComponent(componentId);
    }

    @Override
    public void processFormInput(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> statusMessages) {
        // The card's view is pushed so its delegate reads the form within the card's context. The
        // entries of that context are then copied into the context current before the push, so the
        // values survive the pop.
        ViewComponent vc = viewComponent.getCurrentCard().getNestedComponent();
        Context ctx = componentContext.getContext();
        componentContext.pushViewComponent(vc);
        getCachedDelegate(viewComponent.getCurrentCard()).processFormInput(componentContext, statusMessages);
        ctx.putAll(componentContext.getContext());
        componentContext.popViewComponent();
    }

    @Override
    public void suspend() {
        // The current card's delegate is suspended together with the wizard.
        super.suspend();
        getCachedDelegate(viewComponent.getCurrentCard()).suspend();
    }

    @RenderPart(AjaxWizard.CURRENT_CARD)
    public void renderCardFragment(@NotNull FragmentContext fragmentContext) throws IOException {
        // The header tells the client that the response replaces only the card. The card's styles
        // and scripts are therefore written inline into the fragment.
        fragmentContext.addHeader("X-WCF-ResponseContent", "card");
        renderCurrentCard(fragmentContext);
        RenderUtils.renderStyle(fragmentContext.getOut(), fragmentContext.getStylesOut());
        RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
    }

    @ProcessAction(AjaxWizard.NEXT_CARD)
    public String nextCard(@NotNull ActionContext actionContext) throws IOException {
        // When the check or commit fails, the dialog's path is returned so the client opens the
        // dialog instead of moving on.
        return checkAndCommit(actionContext, PendingAction.next) ? processNext(actionContext) : messageDialog.getPath();
    }

    @ProcessAction(AjaxWizard.FINISH)
    public String finishWizard(@NotNull ActionContext actionContext) throws IOException {
        return checkAndCommit(actionContext, PendingAction.finish) ? processFinish(actionContext) : messageDialog.getPath();
    }

    @ProcessAction(AjaxWizard.PROCEED)
    public String proceed(@NotNull ActionContext actionContext) throws IOException {
        // Validation is not repeated; only the commit runs again, in the context saved when the
        // warnings were found.
        actionContext.pushContext(warningContext);
        boolean committed = commitCard(actionContext, pendingAction);
        actionContext.popContext();
        if (!committed) {
            // A commit error after proceeding shows a new dialog, since commit rebuilt it.
            return messageDialog.getPath();
        }
        // pendingAction was set by the validateCard of the action that raised the dialog.
        return pendingAction == PendingAction.next ? processNext(actionContext) : processFinish(actionContext);
    }

    @ProcessAction(AjaxWizard.PREV_CARD)
    public String prevCard(@NotNull ActionContext actionContext) throws IOException {
        // Going back keeps the form input but neither validates nor commits, and collects no
        // messages.
        processFormInput(actionContext, null);
        viewComponent.updateDeckContext(actionContext, actionContext.getContext());
        Card previous = viewComponent.getPreviousCard(actionContext);
        // On the first card there is no previous card, so the same card is drawn again.
        if (previous != null) {
            getCachedDelegate(viewComponent.getCurrentCard()).suspend();
            viewComponent.setCurrentCard(actionContext, previous);
        }
        return path;
    }

    private void renderCurrentCard(@NotNull RenderContext renderContext) throws IOException {
        I18n i18n = getI18n();
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        Card card = viewComponent.getCurrentCard();

        // The content is drawn through the cached delegate, so the card view's state persists
        // between renders.
        card.renderSummary(renderContext);
        card.renderContent(renderContext, getCachedDelegate(card));

        out.append("<div class=\"buttons\">");
        // All three buttons are always written; those the card does not allow are disabled, not
        // left out.
        renderButton(out, i18n.getHtmlString(locale, "previous"), AjaxWizard.PREV_CARD, card.hasPrevButton());
        renderButton(out, i18n.getHtmlString(locale, "next"), AjaxWizard.NEXT_CARD, card.hasNextButton(renderContext));
        renderButton(out, Constants.I18N.getHtmlString(locale, "finish"), AjaxWizard.FINISH, card.hasFinishButton(renderContext));
        out.append("</div>");
    }

    private static void renderButton(@NotNull Writer out, @NotNull String text, @NotNull String name, boolean enabled) throws IOException {
        // When disabled, the inserted text closes the name attribute and opens disabled, whose
        // quote the last append closes. For example, with name next this gives name="next"
        // disabled="disabled"/>. The text is written unescaped, as the callers pass HTML strings.
        out.append("<input type=\"button\" value=\"").append(text).append("\" name=\"").append(name)
           .append(enabled ? "" : "\" disabled=\"disabled").append("\"/>");
    }

    private String getJSComponentId() {
        return getGuid() + "_componentBody";
    }

    /** Takes the card's form input into the decks' contexts, then checks and commits the card. */
    private boolean checkAndCommit(@NotNull ActionContext actionContext, @NotNull PendingAction action) throws IOException {
        // The context is kept and set back after reading the form and updating the decks, so
        // validation and commit run in the context the action started with.
        Context context = actionContext.getContext();
        messages.clear();
        processFormInput(actionContext, messages);
        viewComponent.updateDeckContext(actionContext, actionContext.getContext());
        actionContext.setContext(context);
        // The commit only runs after a clean validation.
        return validateCard(actionContext, action) && commitCard(actionContext, action);
    }

    private boolean validateCard(@NotNull ActionContext actionContext, @NotNull PendingAction action) throws IOException {
        // Recorded before any check, so proceed can replay the commit even when validation raises
        // the dialog.
        warningContext = actionContext.getContext();
        pendingAction = action;
        Card card = viewComponent.getCurrentCard();
        ProgressTracker tracker = card.getValidateCardTracker(actionContext);
        try {
            // While the card's check still runs, the dialog shows a wait notice. Messages from the
            // form input are dropped, and the action stops.
            if (tracker != null && !StatusMessageDialog.isComplete(tracker)) {
                messageDialog = new StatusMessageDialog(path, MESSAGE_DIALOG_ID, getI18n(), "validationNotify", tracker, null, getJSComponentId());
                actionContext.addHeader("X-WCF-ResponseContent", "dialog");
                messages.clear();
                return false;
            }
        } catch (ProgressException e) {
            // A tracker failure becomes an error message, and the card's own messages are still
            // added below it.
            LOG.error("Failed to complete ProgressTracker", e);
            messages.add(new ErrorMessage(e.getMessage() + " " + Constants.I18N.getString(actionContext.getLocale(), "checkApplicationLogs")));
        }
        messages.addAll(card.getValidateStatusMessages());
        // Any message stops the action, including warnings from the form input; proceed can then
        // commit anyway.
        if (messages.isEmpty()) {
            return true;
        }
        setupMessageDialog(actionContext, "validationNotify");
        return false;
    }

    /** Commits the card, and on finish the root deck; only an error message stops it. */
    private boolean commitCard(@NotNull ActionContext actionContext, @NotNull PendingAction action) throws IOException {
        Card card = viewComponent.getCurrentCard();
        // On next, only the card is committed. On finish, the root deck's commit also runs, unless
        // the card's commit failed or there is no root deck.
        if (!commit(actionContext, card.getCommitCard())) {
            return false;
        }
        Deck rootDeck = viewComponent.getRootDeck();
        return action != PendingAction.finish || rootDeck == null || commit(actionContext, rootDeck.getCommitDeck());
    }

    private boolean commit(@NotNull ActionContext actionContext, @Nullable RuntimeValue commit) throws IOException {
        // A card or deck without a commit expression always passes.
        if (commit == null) {
            return true;
        }
        try {
            Object result = commit.getValue(actionContext);
            // Only an error message stops the step; any other result, a warning message included,
            // counts as success and is not shown.
            if (!(result instanceof StatusMessage) || !((StatusMessage) result).isError()) {
                return true;
            }
            messages.add((StatusMessage) result);
            // The saved context moves to the one the commit failed in, so a later proceed replays
            // the commit there.
            warningContext = actionContext.getContext();
        } catch (RuntimeValueException rve) {
            LOG.warn("Error committing wizard card " + id, rve);
            // A failed evaluation is logged and reported as an error with the commitFailed text,
            // which carries the exception's message.
            messages.add(new ErrorMessage(getI18n().getString(actionContext.getLocale(), "commitFailed", new Object[] { rve.getMessage() })));
        }
        setupMessageDialog(actionContext, "commitNotify");
        return false;
    }

    private void setupMessageDialog(@NotNull ActionContext actionContext, @NotNull String titleKey) {
        actionContext.addHeader("X-WCF-ResponseContent", "dialog");
        // The dialog copies the list, so clearing it here leaves the dialog's messages intact.
        messageDialog = new StatusMessageDialog(path, MESSAGE_DIALOG_ID, getI18n(), titleKey, messages, getJSComponentId());
        messages.clear();
    }

    /** Goes to the next card: into the current card's nested deck first, when it has one. */
    private String processNext(@NotNull ActionContext actionContext) throws IOException {
        Card current = viewComponent.getCurrentCard();
        // Asked for the card's nested deck (with true) before the next card is looked up; the
        // result is not kept here.
        if (!current.isInNested()) {
            current.getNestedDeck(actionContext, true);
        }
        Card next = viewComponent.getNextCard(actionContext);
        // With no next card, the user gets an error dialog and stays on the current card.
        if (next == null) {
            messages.add(new ErrorMessage(getI18n().getString(actionContext.getLocale(), "nextPageNotDefined")));
            setupMessageDialog(actionContext, "nextPageNotify");
            return messageDialog.getPath();
        }
        // The card left behind is suspended and marked passed before the next card becomes
        // current.
        getCachedDelegate(current).suspend();
        current.setPassed(true);
        viewComponent.setCurrentCard(actionContext, next);
        return path;
    }

    /** Runs the wizard's finish reaction, and starts the wizard over at its first card. */
    private String processFinish(@NotNull ActionContext actionContext) throws IOException {
        Reaction reaction = viewComponent.getFinishReaction();
        // Without a finish reaction the wizard is simply drawn again. The reload runs after the
        // reaction, so the reaction sees the finished cards' state.
        String result = reaction == null ? path : executeReaction(actionContext, reaction);
        viewComponent.reloadComponent(actionContext);
        return result;
    }

    /** The delegate of a card's view, made once and kept, so its state lasts while the card is left. */
    @NotNull
    private AjaxDelegate getCachedDelegate(@NotNull Card card) {
        // Keyed by the view's id, which getComponent also uses to route requests to this delegate.
        ViewComponent vc = card.getNestedComponent();
        AjaxDelegate delegate = cachedCards.get(vc.getId());
        if (delegate == null) {
            delegate = AjaxDelegateFactory.create(this, vc);
            cachedCards.put(vc.getId(), delegate);
        }
        return delegate;
    }
}
