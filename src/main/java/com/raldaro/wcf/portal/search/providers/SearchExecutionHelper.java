/*
 * Supplies the callbacks a ReactionExecutor calls while running a drilldown reaction for a search
 * hit. execute sends the reaction to an executor bound to this helper. showView and showPopup both
 * go to the private showView, which resolves the user's mapped view and opens it either in a new
 * main book or in a frame of the current book, then puts the data object into the context under
 * the view's primary input name. Only the current-book branch sets path, which execute returns;
 * the other callbacks throw IllegalStateException. Problems are reported by appending localized
 * messages to the action context's error list.
 */
package com.raldaro.wcf.portal.search.providers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.TaskComponent;
import com.raldaro.wcf.core.module.ContextInput;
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
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.BookType;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.HistoryFrame;
import com.raldaro.wcf.portal.PortalComponentContext;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.WindowHistory;
import com.raldaro.wcf.portal.books.BaseViewBook;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchExecutionHelper implements ExecutionHelper {

    private static final Log LOG = LogFactory.getLog(SearchExecutionHelper.class);

    private final ActionContext actionContext;

    private Book book;

    private final DataObject dataObject;

    /**
     * Created once and reused for fallback reactions, so nested reactions call back into this same
     * helper and share its path.
     */
    private ReactionExecutor executor;

    /**
     * Stays null unless a view is opened in the current book.
     */
    private String path;

    public SearchExecutionHelper(@NotNull ActionContext actionContext, @NotNull Book book, @NotNull DataObject dataObject) {
        this.actionContext = actionContext;
        this.book = book;
        this.dataObject = dataObject;
        this.executor = new ReactionExecutor(this);
    }

    @Nullable
    public String execute(@NotNull Reaction reaction) throws IOException {
        reaction.accept(executor);
        List<String> errors = actionContext.getErrors();
        // The generic error is added only when no view set a path and nothing else recorded an
        // error, so a specific message such as viewNotFound is not joined by this one.
        if (path == null && errors.isEmpty()) {
            addError(Constants.I18N, "errorMissingReaction");
            LOG.error("A view to inspect the search result cannot be found");
        }
        return path;
    }

    @NotNull
    public ActionContext getActionContext() {
        return actionContext;
    }

    @Nullable
    public TaskComponent getTaskComponent(@NotNull String id) {
        return getPortalSession().getTaskComponent(id);
    }

    public void addError(@NotNull I18n i18n, @NotNull String key, Object... args) {
        // The message is localized with the action context's locale, and args are passed to the
        // lookup along with the key.
        actionContext.getErrors().add(i18n.getString(actionContext.getLocale(), key, args));
    }

    public void showView(@NotNull String id, boolean resetHistory, @Nullable String restartId,
            @Nullable Reaction onMissing, @Nullable Reaction onViewNotFound, @NotNull Map<String, Object> initialContext,
            @NotNull ReactionType reactionType) throws IOException {
        // resetHistory, restartId and initialContext are not used; only reactionType chooses
        // between a new window and a frame in the current book.
        showView(id, onMissing, onViewNotFound, reactionType);
    }

    public void showPopup(@NotNull String id, @NotNull PopupType popupType, @Nullable Reaction onViewNotFound,
            @NotNull Map<String, Object> initialContext) throws IOException {
        // A popup is shown as an ordinary in-book view: the null reaction type never matches
        // newWindow, and popupType and initialContext are not used.
        showView(id, null, onViewNotFound, null);
    }

    /**
     * This callback and those below throw IllegalStateException, so any reaction that needs them
     * fails inside execute.
     */
    public void keepTimestamp() {
        throw new IllegalStateException("this is not applicable to SearchExecutionHelper");
    }

    public void startDiagnosticWorkflow() {
        throw new IllegalStateException("this is not applicable to SearchExecutionHelper");
    }

    public void redraw() {
        throw new IllegalStateException("this is not applicable to SearchExecutionHelper");
    }

    public void updateCurrentViewComponent() {
        throw new IllegalStateException("this is not applicable to SearchExecutionHelper");
    }

    public void showPrevious(@NotNull PreviousUpdateType updateType, @NotNull Map<String, Object> context) throws IOException {
        throw new IllegalStateException("this is not applicable to SearchExecutionHelper");
    }

    public void displayHelpTopic(@NotNull String topicId) throws IOException {
        throw new IllegalStateException("this is not applicable to SearchExecutionHelper");
    }

    public void showCreateViewDialog(@NotNull ViewType viewType) throws IOException {
        throw new IllegalStateException("this is not applicable to SearchExecutionHelper");
    }

    public void setActivityManagerProperties(@Nullable Object scope, @Nullable String activity, Map<String, Object> hints) {
        throw new IllegalStateException("this is not applicable to SearchExecutionHelper");
    }

    public void replaceScopePath(@NotNull List<?> scopePath, @Nullable String activity, Map<String, Object> hints) {
        throw new IllegalStateException("this is not applicable to SearchExecutionHelper");
    }

    public void pushScope(@NotNull Object scope, @Nullable String activity, @Nullable Map<String, Object> hints) {
        throw new IllegalStateException("this is not applicable to SearchExecutionHelper");
    }

    public void switchScope(@NotNull Object scope, @Nullable String activity, @Nullable Map<String, Object> hints) {
        throw new IllegalStateException("this is not applicable to SearchExecutionHelper");
    }

    private PortalSession getPortalSession() {
        // Requires the action context to be a PortalComponentContext; any other type causes a
        // ClassCastException.
        return ((PortalComponentContext) actionContext).getPortalSession();
    }

    private String getMappedViewId(String id) {
        // User settings may remap the requested view id, and the mapped id is used for every later
        // lookup.
        return getPortalSession().getUserSettings().getViewMapping(id);
    }

    private void showView(@NotNull String id, @Nullable Reaction onMissing, @Nullable Reaction onViewNotFound,
            @Nullable ReactionType reactionType) throws IOException {
        String newId = getMappedViewId(id);
        try {
            // A missing view definition throws DefinitionNotFoundException, which is handled by
            // the catch below.
            View view = ModuleManager.getResolvedView(newId);
            ContextInput input = view.getPrimaryContextInput();
            // Without a primary context input there is no key to pass the data object under, so
            // the onMissing fallback runs instead.
            if (input != null) {
                String inputKey = input.getName();
                RootComponent rootComponent;
                // The constant is on the left, so the null reaction type passed by showPopup
                // simply selects the else branch.
                if (ReactionType.newWindow == reactionType) {
                    // Opens a fresh main book and selects its history frame registered under the
                    // mapped view id.
                    final FrameContainer main = (FrameContainer) getPortalSession().createBook(BookType.main);
                    final HistoryFrame historyFrame = (HistoryFrame) main.getComponent(newId);
                    assert historyFrame != null : "The history frame for '" + newId + "' should never be null";
                    main.selectComponent(historyFrame);
                    final WindowHistory history = historyFrame.getHistory();
                    rootComponent = historyFrame.createRootComponent(newId);
                    // Restarting the history makes the new root component its first entry.
                    history.restart(rootComponent);
                    actionContext.addHeader("X-WCF-Redirect-Mode", "new-window");
                    // The header marks the redirect for opening in a new window; path is left null
                    // here.
                    actionContext.sendRedirect("/page" + main.getPath());
                } else {
                    // The current book must be a BaseViewBook, or the cast throws
                    // ClassCastException.
                    HistoryFrame frame = ((BaseViewBook)book).createFrame(view);
                    rootComponent = frame.getCurrent();
                    assert rootComponent != null;
                    // The current book's path becomes the result of execute.
                    path = book.getPath();
                }
                // Set the view component to be used
                actionContext.setViewComponent(rootComponent.getViewComponent());
                // Add the data object to the context
                actionContext.getContext().put(inputKey, dataObject);
                // Send contextUpdated call to notify the main view
                rootComponent.getRootViewComponent().contextUpdated(actionContext, null);
            } else {
                // When onMissing is null, nothing happens and no error is added here; execute then
                // adds the generic error if no other was recorded.
                if (onMissing != null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Missing Primary Context Input, executing on-null reaction.");
                    }
                    onMissing.accept(executor);
                }
            }
        } catch (DefinitionNotFoundException e) {
            if (onViewNotFound != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("View \"" + newId + "\" is not found, executing the fallback reaction", e);
                }
                onViewNotFound.accept(executor);
            } else {
                // The user message names the mapped id, while the log names the id the flow asked
                // for.
                addError(Constants.I18N, "viewNotFound", newId);
                LOG.error("The view \"" + id + "\" of the flow cannot be found");
            }
        }
    }
}
