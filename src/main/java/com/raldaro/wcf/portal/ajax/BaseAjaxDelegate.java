package com.raldaro.wcf.portal.ajax;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.ActionScriptRenderer;
import com.raldaro.wcf.core.component.Background;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.FragmentObjectCache;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.ProgressInfo;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.ViewListener;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.HasProgressMessage;
import com.raldaro.wcf.datasupport.progress.PercentageProgressTracker;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.datasupport.progress.UndeterminedProgressTracker;
import com.raldaro.wcf.portal.ChildComponent;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.CsvContext;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.FramePanel;
import com.raldaro.wcf.portal.HistoryFrame;
import com.raldaro.wcf.portal.MenuOption;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.PortalComponentContext;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.TimestampProvider;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.Wizard;
import com.raldaro.wcf.portal.components.design.DesignTab;
import com.raldaro.wcf.portal.components.export.ExportWizard;
import com.raldaro.wcf.portal.components.export.ExportWizardDirector;
import com.raldaro.wcf.portal.components.menu.ActionOption;
import com.raldaro.wcf.portal.components.menu.MenuSectionImpl;
import com.raldaro.wcf.portal.components.menu.Separator;
import com.raldaro.wcf.portal.components.menu.TopLevelOption;
import com.raldaro.wcf.portal.csv.CsvDelegateFactory;
import com.raldaro.wcf.portal.excel.ExcelDelegateFactory;
import com.raldaro.wcf.portal.help.ContextHelp;
import com.raldaro.wcf.portal.help.ViewContextHelp;
import com.raldaro.wcf.portal.pdf.RootPDFComponent;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.FragmentObjectCacheImpl;
import com.raldaro.wcf.portal.util.PortalActionScriptHandler;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;
import com.raldaro.wcf.portal.xml.XmlDelegateFactory;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.PerformanceService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseAjaxDelegate<T extends ViewComponent> extends MinimumAjaxDelegate<T> implements Container, ViewListener {

    /**
     * Logger for this class.
     */
    private static final Log LOG = LogFactory.getLog(BaseAjaxDelegate.class);

    /**
     * An identifier used for the export wizard child component.
     */
    protected static final String EXPORT_WIZARD_ID = "exportWizard";

    /**
     * The name of the update part for updating an entire window.
     */
    private static final String WINDOW = "window";

    /**
     * The name of the update part for updating a view component title.
     */
    private static final String TITLE = "title";

    /**
     * The id of the title action for making a selection from the component title.
     */
    private static final String TITLE_SELECTION = "titleSelection";

    /**
     * The Authorization Service instance for checking authorization.
     */
    private static final AuthorizationService AUTHORIZATION_SERVICE = Registry.getInstance(AuthorizationService.class);

    /**
     * The Performance Service instance used to access base configuration information.
     */
    protected static final PerformanceService PERFORMANCE_SERVICE = Registry.getInstance(PerformanceService.class);

    /**
     * The design tab for the frame panel, or <code>null</code> if the user does not have permission to design dashboards.
     */
    private DesignTab designTab;

    /**
     * The export wizard shown to the user while exporting a view.
     */
    private Wizard exportWizard;

    /**
     * The task that performs the work of exporting the view, detecting the results of each wizard step and preparing the next wizard step
     * to display to the user.
     */
    protected ExportWizardDirector exportWizardDirector;

    /**
     * The timestamp at which the response fragment was being created.
     */
    private Calendar timestamp;

    /**
     * The last title rendered.  This is used during fragment rendering to limit title updates on the client.
     */
    private String renderedTitle;

    /**
     * The last background used.  This is used during fragment rendering to limit background updates on the client.
     */
    private Background lastBackground;

    /**
     * If a view provides page options actions, the list of options generated to populate the Actions menu.
     */
    private final List<ActionOption> pageActions = new ArrayList<>();

    /**
     * If a view provides related links, the list of options generated to populate the Related Links menu.
     */
    private final List<ActionOption> relatedLinks = new ArrayList<>();

    /**
     * Set to <code>true</code> to render the component even while it is collapsed.
     */
    private boolean renderCollapsed = true;

    /**
     * The menu option for showing the view customizer, or <code>null</code> if this component has no customizer.
     */
    private CustomizerOption customizerOption;

    /**
     * The object used to easily access information that was previously cached on the server.
     */
    private FragmentObjectCacheImpl fragmentObjectCache;

    /**
     * The previous object used for comparison when polling server-side object change.
     */
    private Object previousPollObject;

    /**
     * Constructs a delegate for a portal component.
     *
     * @param viewComponent The view component rendered by this
     * @param container The container for this component.
     */
    protected BaseAjaxDelegate(@NotNull T viewComponent, @NotNull Container container) {
        super(viewComponent, container);

        // Page actions are loaded and the change listener is added only when a view exists. A
        // component without a view keeps empty menus and does not follow later view changes.
        View view = viewComponent.getView();
        if (view != null) {
            loadPageActions();
            view.addListener(this);
        }
    }

    /**
     * Returns the container for this component.
     *
     * @return The container for this component.
     */
    public Container getContainer() {
        return container;
    }

    /**
     * Returns the child component with the given identifier.
     *
     * @param componentId The identifier of the child component to find.
     *
     * @return The child component with the given identifier.
     */
    @Nullable
    public Component getComponent(@NotNull String componentId) {

        // Currently only one design tab is supported with a fixed identifier
        if ("design".equals(componentId)) {
            return designTab;
        }

        // Currently just one dynamic child component is supported (by id)
        if (EXPORT_WIZARD_ID.equals(componentId)) {
            return exportWizard;
        }

        return null;
    }

    /**
     * Returns the timestamp for this component.
     *
     * @return The fragment regeneration timestamp, or the earliest timestamp in the ancestry of this component.
     */
    @NotNull
    public Calendar getTimestamp() {
        // A timestamp set by registerMonitor takes precedence over any ancestor's.
        if (timestamp != null) {
            return timestamp;
        }

        Container c;

        // Searches up through child components for the first TimestampProvider. If the chain ends
        // first, c holds the first container that is not a ChildComponent, and it is named in the
        // exception.
        for (c = container; c instanceof ChildComponent; c = ((ChildComponent) c).getContainer()) {
            if (c instanceof TimestampProvider) {
                return ((TimestampProvider) c).getTimestamp();
            }
        }

        throw new IllegalStateException("Illegal component found in hierarchy: " + c);
    }

    /**
     * Returns the context help component to display when the user clicks the context help button.
     *
     * @return The context help component to display when the user clicks the context help button.
     */
    @NotNull
    public Component getContextHelp() {
        return createContextHelp();
    }

    /** {@inheritDoc} */
    public boolean shouldRenderCollapsed() {
        return renderCollapsed;
    }

    /** {@inheritDoc} */
    public void setRenderCollapsed(boolean render) {
        renderCollapsed = render;
    }

    /**
     * Returns the path to the full component rendering.
     *
     * @return The path to the full component rendering.
     */
    public String getFullPageRenderPath()  {
        return getRootComponent().getContainer().getPath();
    }

    /** {@inheritDoc} */
    public I18n getI18n() {
        return viewComponent.getI18n();
    }

    /** {@inheritDoc} */
    public ConfigDataObject getConfiguration() {
        return viewComponent.getConfiguration();
    }

    /**
     * Returns the object that can be used to easily access information that was previously cached on the server.
     *
     * @param componentContext The context information for the component.
     *
     * @return The object that can be used to easily access information that was previously cached on the server.
     */
    public @NotNull FragmentObjectCache getFragmentObjectCache(@NotNull ComponentContext componentContext) {
        // The cache is created on first use with that call's context path. Later calls return the
        // same instance and ignore their argument.
        if (fragmentObjectCache == null) {
            fragmentObjectCache = new FragmentObjectCacheImpl(componentContext.getContextPath(), path);
        }

        return fragmentObjectCache;
    }

    @ProcessAction("cachedAction")
    public String processCachedAction(ActionContext actionContext) throws IOException {
        // If no cache has been created yet, there is nothing cached to act on, so null is returned
        // and no path is rendered.
        Reaction reaction = fragmentObjectCache == null ? null : fragmentObjectCache.getReaction(actionContext);
        return reaction == null ? null : executeReaction(actionContext, reaction);
    }

    /**
     * Handles actions originating from the component title.
     *
     * @param actionContext The context for the action.
     *
     * @return The updated URL path to render, or <code>null</code> if the action did not change the component's render path.
     *
     * @throws IOException An error occurred processing the reaction.
     */
    @ProcessAction("titleSelection")
    public String processTitleAction(ActionContext actionContext) throws IOException {
        Reaction reaction = (Reaction) getConfiguration().get(TITLE_SELECTION);
        return reaction == null ? null : executeReaction(actionContext, reaction);
    }

    /**
     * This method handles actions specified in the view's page option given by the user selecting this component's <b>Page Actions</b>
     * menu option.
     *
     * @param actionContext The context for the action event.
     *
     * @return The URL path to which the update should render.
     *
     * @throws IOException An error occurred while processing the action.
     */
    @ProcessAction("pageAction")
    public String processPageAction(ActionContext actionContext) throws IOException {
        return processCustomAction(actionContext, pageActions);
    }

    /**
     * This method handles related links specified in the view's page option given by the user selecting this component's
     * <b>Related Links</b> menu option.
     *
     * @param actionContext The context for the action event.
     *
     * @return The URL path to which the update should render.
     *
     * @throws IOException An error occurred while processing the action.
     */
    @ProcessAction("relatedLink")
    public String processRelatedLink(ActionContext actionContext) throws IOException {
        return processCustomAction(actionContext, relatedLinks);
    }

    /**
     * Processes an event indicating whether or not the component should be collapsed.
     *
     * @param actionContext The context for the action event.
     *
     * @return The final URL path to render.
     */
    @ProcessAction("setWindowState")
    public String processSetWindowState(ActionContext actionContext) {
        // Any value of the "collapsed" parameter, even an empty one, means collapsed; only its
        // absence means expanded.
        boolean collapsed = actionContext.getParameter("collapsed") != null;
        viewComponent.setCollapsed(collapsed);

        // Collapsing redraws only the title, while expanding redraws the whole window so the body
        // becomes visible again.
        if (collapsed) {
            actionContext.setPart(TITLE);
        } else {
            actionContext.setPart(WINDOW);
        }

        return path;
    }

    /**
     * This method handles periodic polling event.
     *
     * @param actionContext - The context for the action event
     *
     * @return The final URL path to render, or <code>null</code> if no action on the server
     */
    @ProcessAction("poll")
    public String processPoll(ActionContext actionContext) {
        ConfigDataObject polling = getPollingConfig();

        if (polling != null) {
            try {
                Object o = PropertyAccessor.get(actionContext, polling, "object");

                // A refresh is only sent when the polled object differs from the last one seen,
                // compared with equals and with null treated as a value. If both the first poll
                // and the stored value are null, nothing is refreshed. If evaluating the property
                // fails, the stored value is left unchanged and null is returned.
                if (o == null ? previousPollObject == null : o.equals(previousPollObject)) {
                    return null;
                }

                // The new value is stored before refreshing, so the next poll compares against it.
                previousPollObject = o;

                actionContext.setPart("refresh");
                return path;
            } catch (RuntimeValueException e) {
                LOG.warn("Error evaluating polling properties");
            }
        }

        return null;
    }

    /**
     * This method checks for the availability of data.
     *
     * @param actionContext The context for the action event.
     *
     * @return The final URL path to render.
     */
    @ProcessAction("checkDataAvailability")
    public String processCheckDataAvailability(@NotNull ActionContext actionContext) throws IOException {
        ProgressInfo progressInfo = viewComponent.getProgressInfo();

        progressInfo.resetTimestamp();

        // When the whole page is to be updated, the action keeps its own timestamp. Otherwise it
        // uses this component's fragment timestamp, so the refresh matches what the registered
        // timer saw.
        if (progressInfo.isUpdatePage()) {
            actionContext.setTimestamp(actionContext.getTimestamp());
        } else {
            actionContext.setTimestamp(getTimestamp());
        }

        ProgressTracker tracker = progressInfo.getProgressTracker(actionContext);
        if (tracker != null) {
            String message = null;
            if (tracker instanceof HasProgressMessage) {
                message = ((HasProgressMessage) tracker).getMessage();
            }

            // An undetermined tracker reports only the next poll delay and an optional message
            // through the X-JSON header, for example {"interval":30000}. Returning null means no
            // fragment is rendered.
            if (tracker instanceof UndeterminedProgressTracker) {
                // we set the refresh interval to the longer of the tracker's poll interval or the minimum interval specified
                // by the performance service
                long interval = getRefreshInterval(tracker.getPollingInterval());

                StringBuilder sb = new StringBuilder(64);
                sb.append("{\"interval\":").append(interval);

                if (message != null) {
                    // escapeJava escapes quotes, backslashes and control characters, so the
                    // message can sit inside a JSON string literal.
                    sb.append(", \"message\": \"").append(StringEscapeUtils.escapeJava(message)).append("\"");
                }

                sb.append("}");

                actionContext.addHeader("X-JSON", sb.toString());
                return null;
            }

            int progress = progressInfo.getProgress();
            // A percentage between 0 and 100 is sent as text with a percent sign, for example
            // {"current":"40%", "interval":30000}. Any other value is logged and the request falls
            // through to a refresh as if no tracker existed.
            if (progress >= 0 && progress <= 100) {
                // we set the refresh interval to the larger of the tracker's poll interval or the minimum interval specified
                // by the performance service
                long interval = getRefreshInterval(tracker.getPollingInterval());

                StringBuilder sb = new StringBuilder(64);
                sb.append("{\"current\":\"").append(progress).append("%\", \"interval\":").append(interval);

                if (message != null) {
                    sb.append(", \"message\": \"").append(StringEscapeUtils.escapeJava(message)).append("\"");
                }

                sb.append("}");

                actionContext.addHeader("X-JSON", sb.toString());
                return null;
            }

            LOG.warn("The value returned for progress is not valid: " + progress);
        }

        // A failed task, or one that updates only this component, redraws just this component.
        // Otherwise the whole page is redrawn from the root container's path.
        if (progressInfo.hasException() || !progressInfo.isUpdatePage()) {
            actionContext.setPart("refresh");
            return path;
        }

        return getRootComponent().getContainer().getPath();
    }

    /**
     * Processes a custom action specified by its position in the view's (or embedded view's) page options.
     *
     * @param actionContext The context for the action.
     * @param actions The list of actions to process, either "page" or "relatedLink" options.
     *
     * @return The path for rendering after the operation.
     *
     * @throws IOException An error occurred processing the reaction.
     */
    private String processCustomAction(ActionContext actionContext, List<ActionOption> actions) throws IOException {
        String optId = actionContext.getParameter("id");
        assert optId != null;

        // The "id" parameter is the list index assigned in loadPageActions. The view component is
        // attached to the context before the reaction runs.
        Reaction reaction = actions.get(Integer.parseInt(optId)).getReaction();
        actionContext.setViewComponent(viewComponent);

        return executeReaction(actionContext, reaction);
    }

    protected String actionProcessorNotFound(@NotNull ActionContext actionContext, @NotNull String action) throws IOException {
        return processFlowAction(actionContext, action);
    }

    protected String actionParameterMissing(@NotNull ActionContext actionContext) throws IOException {
        return processFlowAction(actionContext, null);
    }

    /** {@inheritDoc} */
    public void render(@NotNull RenderContext renderContext) throws IOException {
        // The fragment object cache is cleared on every render, even when the collapsed check
        // below skips drawing. Cached reactions therefore belong only to the latest render.
        clearFragmentObjectCache();

        // A collapsed component is drawn only when renderCollapsed is true, which is the default.
        if (viewComponent.isCollapsed() && !renderCollapsed) {
            return;
        }

        renderImpl(renderContext);
    }

    protected void clearFragmentObjectCache() {
        if (fragmentObjectCache != null) {
            fragmentObjectCache.clear();
        }
    }

    /**
     * Renders the component, or an error or progress indicator when it cannot be rendered yet.
     *
     * @param renderContext The context for rendering.
     *
     * @throws IOException An error occurred while rendering.
     */
    protected void renderImpl(@NotNull RenderContext renderContext) throws IOException {
        if (LOG.isTraceEnabled()) {
            Locale locale = renderContext.getLocale();
            View view = viewComponent.getView();
            StringBuilder sb = new StringBuilder(4096);
            sb.append("Rendering view: ").append(viewComponent.getViewId()).append(" -- ").append(view.getDisplayName(locale)).append("\n");

            Map<String, ContextInput> contextInputs = view.getContextInputs();
            Context context = renderContext.getContext();
            if (!contextInputs.isEmpty() && context != null) {
                sb.append("------------- with Context Inputs -----------------\n");
                for (Map.Entry<String, ContextInput> entry : contextInputs.entrySet()) {
                    ContextInput input = entry.getValue();
                    String key = input.getName();
                    String usage = Constants.I18N.getString(Locale.ENGLISH, "enum." + input.getUsage().name());
                    String[] typeInfo = TypeUtils.getDisplayTypeInfo(Locale.ENGLISH, input.getValueType(),input.getList());
                    Object keyVal = context.get(key);

                    sb.append("\tKey=").append(key).append(",  ")
                            .append("DataSourceType=").append(typeInfo[0]).append(",  ")
                            .append("DataType=").append(typeInfo[1]).append(",  ")
                            .append("Usage=").append(usage).append(",  ")
                            .append("Value=").append(ComponentUtils.getText(renderContext, keyVal))
                            .append("\n");
                }
            }
            LOG.trace(sb);

        }

        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        View view = viewComponent.getView();
        if (view == null) {
            out.append("<span class=\"errorMessage\">").append(Constants.I18N.getHtmlString(locale, "viewNotFound", new Object[] {viewComponent.getViewId()})).append("</span>");
        } else if (!view.isAllowed(renderContext.getUser(), renderContext.getUserModuleName())) {
            out.append("<div class=\"notAuthorizedError\">").append(Constants.I18N.getHtmlString(locale, "invalidRolesForRenderingView")).append("</div>");
            viewComponent.markNotRenderedInCoopLayout(true);
        } else {

            try {
                // An earlier task failure is shown first. Otherwise, ready data either renders or
                // shows the null renderer, and data that is not yet ready shows progress. The
                // monitor is registered only once data is ready, whether or not any is available.
                Exception progressException = viewComponent.getProgressInfo().getException();
                if (progressException != null) {
                    outputErrorRenderer(renderContext, progressException, false);
                } else if (viewComponent.isDataReady(renderContext)) {
                    if (! viewComponent.isDataAvailable(renderContext)) {
                        outputNullRenderer(renderContext, false);
                        viewComponent.markNotRenderedInCoopLayout(true);
                    } else {
                        viewComponent.loadDisabledProperty(renderContext);
                        renderComponent(renderContext);
                    }
                    registerMonitor(renderContext);
                } else {
                    renderDataNotReady(renderContext);
                }
            } catch (DataException e) {
                outputErrorRenderer(renderContext, e, false);
            } catch (RuntimeException e) {
                reportErrorRenderingView(renderContext, e);
            }
        }
    }

    /**
     * Registers the validators of this component so that they are invoked when the component is initialized.  The list of validators
     * should either be empty, or consist of {@link Pair}'s where the first value is the validation function name and the second value is
     * the JSON parameters as a literal string (e.g,, <code>{type: 'presence'}</code> or <code>{type: 'length', within: [7, 15]}</code>.
     *
     * @param renderContext The context for rendering.
     *
     * @throws IOException An error occurred rendering the validators.
     */
    protected void registerValidators(@NotNull RenderContext renderContext) throws IOException {
        List<Pair<String, String>> validators = new ArrayList<>();

        addValidators(renderContext, validators);

        // No script is written when the component declares no validators.
        if (!validators.isEmpty()) {
            Writer scriptOut = renderContext.getScriptOut();

            // generate JavaScript to pass the list of objects
            scriptOut.append("Portal.enableValidation(").append('\'').append(getGuid()).append("_componentBody").
                    append("', ");
            renderValidators(scriptOut, validators);
            scriptOut.append(");\n");
        }
    }

    /**
     * Writes the JSON representation of the given list of validators to the specified <code>Writer</code>.
     *
     * @param scriptOut The <code>Writer</code> to which the JSON will be written.
     * @param validators The list of validators.
     *
     * @throws IOException An error occurred writing the validators.
     */
    protected static void renderValidators(Writer scriptOut, List<Pair<String, String>> validators) throws IOException {
        // For example, two validators produce {presence: [{type: 'presence'}], length: [{type:
        // 'length', within: [7, 15]}]}. Separators are written only between entries, and an empty
        // list produces {}.
        scriptOut.append('{');

        Iterator<Pair<String, String>> it = validators.iterator();
        while (it.hasNext()) {
            Pair<String, String> validator = it.next();
            scriptOut.append(validator.getFirst()).append(": [").append(validator.getSecond()).append(']');

            if (it.hasNext()) {
                scriptOut.append(", ");
            }
        }

        scriptOut.append('}');
    }

    /**
     * Generates an error message within the context of the view and writes it to the output stream.
     *
     * @param renderContext The context for rendering, which also includes the <code>Locale</code>, <code>Writer</code> and view component.
     * @param e The cause of the exception.
     *
     * @throws IOException An error occurred attempting to write to the output stream.
     */
    protected void reportErrorRenderingView(RenderContext renderContext, Exception e) throws IOException {
        Locale locale = renderContext.getLocale();
        View view = viewComponent.getView();
        String displayName = view.getDisplayName(locale);

        LOG.error("Error rendering view: " + displayName, e);

        Writer out = renderContext.getOut();
        out.append("<span class=\"errorMessage\">").append(Constants.I18N.getHtmlString(locale, "errorRenderingView", new Object[] {displayName})).append("</span>");
    }

    /**
     * Generates HTML to indicate that the data is not ready to render for the current component.
     *
     * @param renderContext The context for rendering.
     * @param tracker The progress tracker for this component.
     * @param progress The progress of the current task.
     * @param interval The interval at which to poll for progress.
     *
     * @throws IOException An error occurred writing HTML to the output stream.
     */
    protected void renderDataNotReady(@NotNull RenderContext renderContext, @Nullable ProgressTracker tracker, int progress, long interval) throws IOException {
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();

        out.append("<div class=\"progressContainer\" style=\"text-align: center\">");
        ProgressInfo progressInfo = viewComponent.getProgressInfo();

        // The message is chosen in order: from the tracker, then from the progress info, and
        // finally the localized default.
        String progressText = null;
        if (tracker instanceof HasProgressMessage) {
            progressText = ((HasProgressMessage) tracker).getMessage();
        }

        if (progressText == null) {
            progressText = progressInfo.getProgressText(renderContext);
        }
        
        if (progressText == null) {
            progressText = Constants.I18N.getString(locale, "loading...");
        }

        // A progress of -1 shows a busy image. Any other value is drawn as a bar whose width is
        // the same number in percent, for example 40 gives "width: 40%".
        if (progress == -1) {
            // render busy gif when it's an undetermined progress tracker
            out.append("<table class=\"progressTable\" >");

            out.append("<tr><td>");
            out.append("<img src=\"").append(renderContext.getContextPath()).append(renderContext.getTheme().getRequestUrl()).
                    append("/images/busy/medium.gif\" alt=\"\" style=\"vertical-align: middle\"/>&nbsp;<span id=\"").append(getGuid()).append("_progressTableLoading").append("\">").
                    append(StringEscapeUtils.escapeHtml(progressText)).append("</span>");

            out.append("</td>");
            renderDataNotReadyCancelButton(renderContext);

            out.append("</tr>");
            out.append("</table>");
        } else {
            String v = String.valueOf(progress);

            out.append("<div id=\"").append(getGuid()).append("_progressTableLoading").append("\">" ).
            append(StringEscapeUtils.escapeHtml(progressText)).append("</div>" ).
            append("<table class=\"progressTable\" >").append("<tr>").append("<td style=\"width: 3em; text-align: right;\">"). append(v).
            append( "%</td>" ).append("<td>").append("<div class=\"barBorder\">").append("<div class=\"bar\" style=\"width: ").append(v).
            append("%\"></div>").append("</div>").append("</td>");

            renderDataNotReadyCancelButton(renderContext);
            out.append("</tr>");
            out.append("</table>");
        }

        out.append("</div>");

        // The monitor is registered after the markup is written, so the element it targets already
        // exists in the output.
        registerDataReadinessMonitor(renderContext, interval);
        onRenderDataNotReady();
    }

    /**
     * Subclasses can override this method to render the cancel button inside the progress table generated for the given context.
     * This implementation does nothing.
     *
     * @param renderContext The context for rendering.
     */
    protected void renderDataNotReadyCancelButton(@NotNull RenderContext renderContext) throws IOException {
    }

    /**
     * Generates a <code>DataReadinessMonitor</code> instance and saves it in the component registry, allowing monitoring of the process to render the data for this component.
     *
     * @param renderContext The context for rendering.
     * @param interval The amount of time, in milliseconds, to wait before polling to see if the data is ready.
     *
     * @throws IOException An error occurred attempting to write to the output stream.
     */
    protected void registerDataReadinessMonitor(@NotNull RenderContext renderContext, long interval) throws IOException {
        // This writes script of the form new DataReadinessMonitor('<guid>_componentBody',
        // '<guid>', '<path>', 30000), with the interval given in milliseconds.
        renderContext.getScriptOut().append("new DataReadinessMonitor(").append('\'').append(getGuid()).append("_componentBody").append('\'').
                append(", '").append(getGuid()).append("', '").append(path).append("', ").append(String.valueOf(interval)).append(")\n");
    }

    /**
     * Registers this component for refresh.
     *
     * @param renderContext The context for rendering.
     *
     * @throws IOException An error occurred attempting to write to the output stream.
     */
    protected void registerMonitor(@NotNull RenderContext renderContext) throws IOException {
        // The fragment timestamp is cleared first, so getTimestamp falls back to the nearest
        // TimestampProvider ancestor. It is set again only when this component registers its own
        // refresh or poll timer. That keeps later requests on the same time base as the timer that
        // triggers them.
        timestamp = null;

        ProgressInfo info = viewComponent.getProgressInfo();
        ProgressTracker tracker = info.getProgressTracker(renderContext);

        // While data is still being produced, only the readiness monitor is registered and the
        // method returns early. The refresh timer and the root poll timer are then skipped until a
        // later render finds no tracker.
        if (tracker != null) {
            registerDataReadinessMonitor(renderContext, getRefreshInterval(tracker.getPollingInterval()));
            return;
        }

        if (shouldRegisterMonitor(viewComponent, renderContext)) {
            timestamp = renderContext.getTimestamp();
            String userModuleName = renderContext.getUserModuleName();
            int refresh = viewComponent.getView().getRefreshInterval(userModuleName);

            Writer scriptOut = renderContext.getScriptOut();
            scriptOut.append("Portal.registerRefreshTimer(").append('\'').append(getGuid()).append(
                    "', ").append(String.valueOf(((long) refresh) * 1000)).append(", '").append(getPath()).append('\'');

            // If an enclosing component already has its own refresh timer, its GUID is passed as
            // an extra script argument. This ties this timer to the nearest monitored ancestor.
            String ancestorGuid = getAncestorMonitor(viewComponent, renderContext);
            if (ancestorGuid != null) {
                scriptOut.append(", '").append(ancestorGuid).append('\'');
            }

            scriptOut.append(");\n");
        }

        // if this is the root, then also register polling
        if (container instanceof RootComponent) {
            ConfigDataObject polling = getPollingConfig();

            if (polling != null) {
                try {
                    int interval = PropertyAccessor.getInt(renderContext, polling, "interval");

                    if (interval > 0) {
                        timestamp = renderContext.getTimestamp();
                        int min = PERFORMANCE_SERVICE.getMinimumInformationRefreshInterval();

                        // A configured poll interval below the service minimum is raised to it
                        // before converting to milliseconds. For example, 5 with a minimum of 30
                        // yields 30000. A zero or negative interval registers no poll timer at
                        // all.
                        if (interval < min) {
                            interval = min;
                        }

                        Writer scriptOut = renderContext.getScriptOut();
                        scriptOut.append("Portal.registerPollTimer(").append(String.valueOf(((long) interval) * 1000)).append(", '").
                                append(path).append("')\n");
                    }

                } catch (RuntimeValueException e) {
                    LOG.warn("Error evaluating polling properties");
                }
            }
        }
    }

    /**
     * Generates HTML to indicate that the data is not ready to render for the current component.
     *
     * @param renderContext The context for rendering.
     *
     * @throws IOException An error occurred writing HTML to the output stream.
     */
    protected void renderDataNotReady(RenderContext renderContext) throws IOException {
        ProgressInfo progressInfo = viewComponent.getProgressInfo();
        ProgressTracker tracker = progressInfo.getProgressTracker(renderContext);

        assert tracker != null : "The progress tracker should not be null";

        int progress = progressInfo.getProgress();
        // A percentage outside 0 to 100 shows only a message and registers no readiness monitor,
        // so the client does not poll again.
        if (tracker instanceof PercentageProgressTracker && (progress < 0 || progress > 100)) {
            Locale locale = renderContext.getLocale();
            Writer out = renderContext.getOut();
            out.append(Constants.I18N.getHtmlString(locale, "progressNotValid", new Object[]{progress}));
        } else {
            int interval = tracker.getPollingInterval();
            // A tracker polling interval of exactly 1 is passed on as 0 rather than being raised
            // to the minimum. Any other value goes through getRefreshInterval, so 10 with a
            // minimum of 30 becomes 30000.
            long il = interval == 1 ? 0 : getRefreshInterval(interval);

            renderDataNotReady(renderContext, tracker, progress, il);
        }
    }

    /**
     * Returns the interval, in milliseconds, to be used when polling for progress updates.  If the specified refresh interval is less than
     * the minimum polling interval allowed, then this method returns the system's minimum polling interval in milliseconds.
     *
     * @param interval The base interval, in seconds, to use.
     *
     * @return The interval, in milliseconds, to be used when polling for progress updates.
     */
    protected static long getRefreshInterval(int interval) {
        // Converts a poll interval in seconds to milliseconds and never goes below the service's
        // minimum refresh interval. For example, with a minimum of 30 and a tracker interval of 5
        // the result is 30000; with an interval of 60 it is 60000.
        return 1000L * Math.max(PERFORMANCE_SERVICE.getMinimumInformationRefreshInterval(), interval);
    }

    /**
     * Determines whether a refresh timer should be registered for the given view component.
     *
     * @param viewComponent The view component to be checked.
     * @param renderContext The context for rendering.
     *
     * @return <code>true</code> if the view component for this delegate should be refreshed.
     */
    private static boolean shouldRegisterMonitor(@NotNull ViewComponent viewComponent, @NotNull RenderContext renderContext) {
        if (renderContext.isReadOnly()) {
            return false;
        }

        View view = viewComponent.getView();
        assert(view != null);
        // Only views with the monitor purpose that also show the time range menu can get a refresh
        // timer. Read-only renders, non-positive intervals and time ranges that do not include
        // "now" all return false.
        if (view.hasPurpose(View.Purpose.monitor) && view.getShowTimeRangeMenu()) {
            // this view has registered to be monitored, so look up its refresh interval
            String userModuleName = renderContext.getUserModuleName();
            int interval = view.getRefreshInterval(userModuleName);

            if (interval <= 0) {
                return false;
            }

            Calendar now = renderContext.getTimestamp();
            TimeRange currentTimeRange = renderContext.getTimeRange();
            if (!currentTimeRange.includesNow(now)) {
                return false;
            }

            // A monitored ancestor that refreshes at least as often as this view (a positive
            // interval no greater than this one) suppresses this timer. For example, an ancestor
            // at 60 s hides a child at 120 s, but not a child at 30 s. Ancestors without the
            // monitor purpose, or with a non-positive interval, do not count.
            for (ViewComponentContainer aContainer = viewComponent.getContainer(); aContainer instanceof ViewComponent; aContainer = ((ViewComponent) aContainer).getContainer()) {
                ViewComponent vc = (ViewComponent) aContainer;
                View aView = vc.getView();
                assert(aView != null);
                if (aView.hasPurpose(View.Purpose.monitor)) {
                    long refresh = aView.getRefreshInterval(userModuleName);
                    if ((refresh > 0) && (refresh <= interval)) {
                        return false;
                    }

                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the GUID of the closest monitored component in the hierarchy of this delegate, or <code>null</code> if no such component
     * exists.
     *
     * @param viewComponent The view component to be processed.
     * @param renderContext The context for rendering.
     *
     * @return The GUID of the closest monitored component in the hierarchy of this delegate.
     */
    @Nullable
    private static String getAncestorMonitor(@NotNull ViewComponent viewComponent, @NotNull RenderContext renderContext) {
        for (ViewComponentContainer aContainer = viewComponent.getContainer(); aContainer instanceof ViewComponent; aContainer = ((ViewComponent) aContainer).getContainer()) {
            ViewComponent vc = (ViewComponent) aContainer;
            if (shouldRegisterMonitor(vc, renderContext)) {
                return vc.getGuid();
            }
        }

        return null;
    }

    /**
     *  Renders the current component if something has changed.
     *
     *  @param fragmentContext The response fragmentContext for the action.
     *
     *  @throws IOException An error occurred processing the action.
     */
    @RenderPart("refresh")
    public void renderComponentIfChanged(@NotNull FragmentContext fragmentContext) throws IOException {
        viewComponent.evaluateContext(fragmentContext, false);
        boolean maximizeBrowserPerformance = PERFORMANCE_SERVICE.maximizeBrowserPerformance();

        Writer out = fragmentContext.getOut();

        fragmentContext.setContentType("text/xml; charset=UTF-8");
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>\n");

        // Side panels and the title are updated only for the top-level component. The top-level
        // page always gets a title, while a nested component gets one only if it has a title. A
        // title action is allowed only on nested components that are not popups.
        boolean topLevel = container instanceof RootComponent;
        if (topLevel) {
            ((RootComponent) container).renderSidePanelComponents(fragmentContext, maximizeBrowserPerformance);
        }

        // we render the title for the top-level page regardless of whether or not a title is
        // specified
        if (topLevel || viewComponent.hasTitle()) {
            renderTitleIfChanged(fragmentContext, maximizeBrowserPerformance, !topLevel && !viewComponent.isPopup());
        }

        renderContentsIfChanged(fragmentContext, maximizeBrowserPerformance);

        Container topLevelContainer = getRootComponent().getContainer();
        // The time range label is updated only when the root sits in a history frame.
        if (topLevelContainer instanceof HistoryFrame) {
            HistoryFrame historyFrame = (HistoryFrame) topLevelContainer;
            historyFrame.renderTimeRangeLabel(fragmentContext);
        }

        RenderUtils.renderScript(out, fragmentContext.getScriptOut(), true);

        out.write("</fragment>");
    }

    /**
     * Renders the cached fragment object to the response.
     *
     * @param fragmentContext The response fragmentContext for the action.
     *
     * @throws IOException An error occurred processing the action.
     */
    @RenderPart("cachedObject")
    public void renderCachedFragment(FragmentContext fragmentContext) throws IOException {
        if (fragmentObjectCache != null) {
            fragmentObjectCache.renderCachedFragmentObject(fragmentContext);
        }
    }

    /**
     * Renders the entire window.
     *
     * @param fragmentContext The response fragmentContext for the action.
     *
     * @throws IOException An error occurred processing the action.
     */
    @RenderPart(WINDOW)
    public void renderWindow(@NotNull FragmentContext fragmentContext) throws IOException {
        viewComponent.evaluateContext(fragmentContext, false);
        boolean maximizeBrowserPerformance = PERFORMANCE_SERVICE.maximizeBrowserPerformance();

        Writer out = fragmentContext.getOut();
        fragmentContext.setContentType("text/xml; charset=UTF-8");
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>\n");

        if (viewComponent.hasTitle()) {
            renderTitleIfChanged(fragmentContext, maximizeBrowserPerformance, !viewComponent.isPopup());
        }

        renderInFragment(fragmentContext);

        RenderUtils.renderScript(out, fragmentContext.getScriptOut(), true);

        out.write("</fragment>");
    }

    /**
     * Renders the title of the component to the output stream if it has changed.
     *
     * @param fragmentContext The response fragmentContext for the action.
     *
     * @throws IOException An error occurred processing the action.
     */
    @RenderPart(TITLE)
    public void renderTitle(@NotNull FragmentContext fragmentContext) throws IOException {
        viewComponent.evaluateContext(fragmentContext, false);
        boolean maximizeBrowserPerformance = PERFORMANCE_SERVICE.maximizeBrowserPerformance();

        Writer out = fragmentContext.getOut();
        fragmentContext.setContentType("text/xml; charset=UTF-8");
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>\n");

        if (viewComponent.hasTitle()) {
            renderTitleIfChanged(fragmentContext, maximizeBrowserPerformance, !viewComponent.isPopup());
        }

        RenderUtils.renderScript(out, fragmentContext.getScriptOut(), true);

        out.write("</fragment>");
    }

    /**
     * Renders the export wizard to the client as an update to the specified component.  This method renders each time it's invoked and it's
     * up to the export wizard to keep its own state, especially between sequential requests, to know which step to render.  A response is
     * sent with the next wizard step to display to the user.
     *
     * @param fragmentContext The response fragmentContext for the action.
     *
     * @throws IOException An error occurred writing the fragment.
     */
    @RenderPart("exportWizard")
    public void renderExportWizard(@NotNull FragmentContext fragmentContext) throws IOException {
        // The wizard is rebuilt on each request. It keeps its own state through the director,
        // which is created anew each time.
        fragmentContext.setTimestamp(getTimestamp());
        exportWizardDirector = getExportWizardDirector(fragmentContext);

        exportWizard = new ExportWizard(getPath(), EXPORT_WIZARD_ID, Constants.I18N, "viewExport", "45", "35", exportWizardDirector);
        exportWizard.renderAsFragment(fragmentContext);
    }

    /**
     * Creates the proper director to drive the export wizard flow.
     *
     * @param componentContext The context for the component.
     *
     * @return A director to drive the export wizard flow.
     */
    @NotNull
    protected ExportWizardDirector getExportWizardDirector(@NotNull ComponentContext componentContext) {
        return new ExportWizardDirector(this, viewComponent.getTitleText(componentContext));
    }

    /**
     * Renders the document appropriate for the selection in the wizard.
     *
     * @param fragmentContext The response fragmentContext for the action.
     *
     * @throws IOException An error occurred writing the fragment.
     */
    @RenderPart("exportFromWizard")
    public void renderExportFromWizard(@NotNull FragmentContext fragmentContext) throws IOException {
        // CSV, Excel and XML exports are rendered from this view between prepareExportFromWizard
        // and restoreAfterExportFromWizard, so the view returns to its normal state afterwards. An
        // unrecognised type renders nothing but still restores. A PDF report renders a separate
        // report view and does nothing if none is available.
        String exportType = exportWizardDirector.getExportType();
        // PDF reports take the separate branch below; every other type is rendered with the
        // current view.
        if (!"pdfReport".equals(exportType)) {   // render internal documents with the current view
            exportWizardDirector.prepareExportFromWizard();
            try {
                if ("csv".equals(exportType)) {
                    renderAsCSV(fragmentContext);
                } else if ("excel".equals(exportType)) {
                    renderAsExcel(fragmentContext);
                } else if ("xml".equals(exportType)) {
                    renderAsXml(fragmentContext);
                }
            } finally {
                exportWizardDirector.restoreAfterExportFromWizard();
            }
            return;
        }

        CompositeView reportView = exportWizardDirector.getExportReport();
        if (reportView == null) {
            return;
        }

        fragmentContext.setTimestamp(getTimestamp());
        exportWizardDirector.renderPDFReport(fragmentContext, reportView);
    }

    /**
     * Saves a user-defined report.
     *
     * @param actionContext The context for the action.
     *
     * @throws IOException An error occurred executing the operation.
     */
    @ProcessAction("saveReport")
    public String saveReportAction(@NotNull ActionContext actionContext) throws IOException {
        // This uses the director created by the most recent export wizard render.
        return exportWizardDirector.saveReportAction(actionContext);
    }

    /**
     * Renders the CSV response for the current component.
     *
     * @param fragmentContext The response fragmentContext for the action.
     *
     * @throws IOException An error occurred writing the fragment.
     */
    @RenderPart("csv")
    public void renderAsCSV(@NotNull FragmentContext fragmentContext) throws IOException {
        fragmentContext.setTimestamp(getTimestamp());
        CsvContext csvContext = ((PortalComponentContext) fragmentContext).createCsvContext();
        CsvDelegateFactory.create(viewComponent).render(csvContext);
    }

    /**
     * Renders the Microsoft Excel response for the current component.
     *
     * @param fragmentContext The response fragmentContext for the action.
     *
     * @throws IOException An error occurred writing the fragment.
     */
    @RenderPart("excel")
    public void renderAsExcel(@NotNull FragmentContext fragmentContext) throws IOException {
        fragmentContext.setTimestamp(getTimestamp());
        ExcelContext excelContext = ((PortalComponentContext) fragmentContext).createExcelContext();
        ExcelDelegateFactory.create(viewComponent).render(excelContext);
        excelContext.writeDocument();
    }

    /**
     * Renders for the current component as XML.
     *
     * @param fragmentContext The response fragmentContext for the action.
     *
     * @throws IOException An error occurred writing the fragment.
     */
    @RenderPart("xml")
    public void renderAsXml(@NotNull FragmentContext fragmentContext) throws IOException {
        fragmentContext.setTimestamp(getTimestamp());
        XmlContext xmlContext = ((PortalComponentContext) fragmentContext).createXmlContext();
        XmlDelegateFactory.create(viewComponent).render(xmlContext);
    }

    /**
     * Renders the Portable Document Format (PDF) response for the current component.
     *
     * @param fragmentContext The response fragmentContext for the action.
     *
     * @throws IOException An error occurred writing the fragment.
     */
    @RenderPart("pdf")
    public void renderAsPDF(@NotNull FragmentContext fragmentContext) throws IOException {
        fragmentContext.setTimestamp(getTimestamp());
        PortalComponentContext pcc = (PortalComponentContext) fragmentContext;
        RenderPDFContext pdfContext = pcc.createPDFContext();
        // The attribute tells the PDF renderer that a single component is being exported.
        pdfContext.setAttribute("singleComponent", Boolean.TRUE);

        RootPDFComponent rpc = new RootPDFComponent(viewComponent, pcc.getPortalSession().getUserSettings());

        // Write failures are logged and not rethrown, so the request still completes.
        try {
            rpc.renderPDF(pdfContext);
            pdfContext.writeDocument();
        } catch (IOException ioe) {
            LOG.warn("Error rendering component as PDF", ioe);
        }
    }

    @RenderPart("contextHelp")
    public void renderContextHelp(@NotNull FragmentContext fragmentContext) throws IOException {
        Writer out = fragmentContext.getOut();
        out.append("<div style=\"max-width: 400px;\">");
        getContextHelp().render(fragmentContext);
        out.append("</div>");
    }

    /**
     * Returns <code>true</code> if the component's HTML, CSS or JavaScript has changed and needs to be re-rendered.
     *
     * @param renderContext The context for rendering.
     *
     * @return <code>true</code> if this component needs to be redrawn.
     *
     * @throws IOException An error occurred rendering the delegate.
     */
    protected boolean isChanged(@NotNull RenderContext renderContext) throws IOException {
        // Subclasses override this to report whether a redraw is needed. This default always asks
        // for one.
        return true;
    }

    /**
     * Renders the component visualization.
     *
     * @param renderContext The context for rendering.
     *
     * @throws IOException An error occurred attempting to write to the output stream.
     */
    protected abstract void renderComponent(@NotNull RenderContext renderContext) throws IOException;

    /** {@inheritDoc} */
    public void addValidators(@NotNull ComponentContext componentContext, @NotNull List<Pair<String, String>> validators) {
        // by default components do not have any validators...override providing a list of Pair's to validate
    }

    /** {@inheritDoc} */
    public void updateMenu(@NotNull ComponentContext componentContext, Map<String, MenuSection> sections) {
        // This assumes the "actions" section is already present in the map. A separator follows
        // the page actions.
        if (!pageActions.isEmpty()) {
            MenuSection actions = sections.get("actions");

            for (MenuOption opt : pageActions) {
                actions.addOption(opt);
            }

            actions.addOption(Separator.INSTANCE);
        }

        if (!relatedLinks.isEmpty()) {
            // Related links get their own section, which replaces any section already stored under
            // that key.
            MenuSection relLinks = new MenuSectionImpl("relatedLinks", Constants.I18N);
            sections.put("relatedLinks", relLinks);

            for (MenuOption opt : relatedLinks) {
                relLinks.addOption(opt);
            }
        }

        if (customizerOption != null) {
            MenuSection actions = sections.get("actions");
            actions.addOption(customizerOption);
        }
    }

    /** {@inheritDoc} */
    public void updatePagePanel(@NotNull ComponentContext componentContext, @NotNull FramePanel pagePanel) {
        /* only users permitted to design dashboards get the 'Design' tab */
        if ((viewComponent.getView() != null) && (AUTHORIZATION_SERVICE.checkPermission("designDashboards"))) {
            // The design tab is created and expanded only once. Its div id is set again on every
            // call because it is derived from the current page panel's GUID.
            if (designTab == null) {
                designTab = new DesignTab(path, "design", viewComponent, pagePanel.getConfig().getOrCreate("design"));
                designTab.expandTree(componentContext);
            }

            designTab.setDivId(pagePanel.getGuid() + "_design");
            pagePanel.addTab(Constants.I18N, "design", designTab);
        }
    }

    /** {@inheritDoc} */
    public void renderTitle(@NotNull RenderContext renderContext, boolean allowAction) throws IOException {
        StringBuilder sb = new StringBuilder(64);
        renderTitle(renderContext, sb, allowAction);
        // The rendered title is remembered so a later renderTitleIfChanged can skip an identical
        // update.
        renderedTitle = sb.toString();

        renderContext.getOut().append(renderedTitle);
    }

    /** {@inheritDoc} */
    public void renderTitle(@NotNull RenderContext renderContext, @NotNull Appendable out, boolean allowAction) throws IOException {
        ActionScriptHandler handler = null;
        ConfigDataObject config = getConfiguration();
        // A title click action is attached only when actions are allowed and the configuration
        // type both declares and sets the titleSelection property.
        if (allowAction && (config != null) && config.getType().hasProperty(TITLE_SELECTION) && config.isSet(TITLE_SELECTION)) {
            handler = getActionScriptHandler(ActionScriptHandler.Type.normal, TITLE_SELECTION);
        }

        renderTitle(renderContext, viewComponent, out, (ActionScriptRenderer) handler, false);
    }

    /** {@inheritDoc} */
    public void renderPageTitle(@NotNull RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        View view = viewComponent.getView();

        if (view == null) {
            renderContext.getOut().append(Constants.I18N.getHtmlString(locale, "error"));
            return;
        }

        ConfigDataObject pageOptions = ComponentUtils.getPageOptions(viewComponent);
        ConfigDataObject pageStyleOptions = (pageOptions == null) ? null : pageOptions.getDataObject("pageStyleOptions");
        // The title from the page style options replaces the default page title only when it
        // exists and is not null. If evaluating it failed, the error renderer is shown instead.
        DataPoint title = (pageStyleOptions == null) ? null : PropertyAccessor.getDataPoint(renderContext, pageStyleOptions, "pageTitle");

        if ((title == null) || title.isNull()) {
            super.renderPageTitle(renderContext);
            return;
        }

        RuntimeValueException e = title.getException();
        if (e != null) {
            LOG.warn("Error evaluating component title property", e);
            outputErrorRenderer(renderContext, null, e, true, view.getComponentId());
        } else {
            title.renderHTML(renderContext, renderContext.getOut());
        }
    }

    /** {@inheritDoc} */
    public void renderBackgroundCSS(@NotNull RenderContext renderContext) throws IOException {
        // lastBackground must be set before renderBackground, which reads it. When it is null, no
        // CSS is written.
        lastBackground = viewComponent.getBackground(renderContext);
        if (lastBackground != null) {
            Writer out = renderContext.getOut();
            out.append("background:");
            renderBackground(renderContext);
            out.append(";");
        }
    }

    /** {@inheritDoc} */
    public void renderTitleIfChanged(@NotNull RenderContext renderContext, boolean maximizeBrowserPerformance, boolean allowAction) throws IOException {
        StringBuilder sb = new StringBuilder(64);
        renderTitle(renderContext, sb, allowAction);
        String tmp = sb.toString();

        // When browser performance is not maximized the title is always sent. Otherwise it is sent
        // only when it differs from the last title rendered, which is tracked in renderedTitle.
        if (!maximizeBrowserPerformance || !tmp.equals(renderedTitle)) {
            renderedTitle = tmp;
            Writer out = renderContext.getOut();
            out.append("<title target=\"").append(getGuid()).append("_componentTitle").append("\"><![CDATA[").
                    append(renderedTitle).append("]]></title>\n");
        }

        ViewComponent customizer = viewComponent.getCustomizer();
        if (customizer != null) {
            // A customizer label is written only when its configuration makes it visible. It
            // always follows the title update in the same fragment.
            CustomizerConfig config = loadCustomizerConfig(customizer);

            if (config.isLabelVisible()) {
                Writer out = renderContext.getOut();
                out.append("<title target=\"").append(getGuid()).append("_customizer").append("\"><![CDATA[");
                renderCustomizerLabel(renderContext, customizer, config);
                out.append("]]></title>\n");
            }
        }
    }

    /** {@inheritDoc} */
    public void renderContentsIfChanged(@NotNull RenderContext renderContext, boolean maximizeBrowserPerformance) throws IOException {
        clearFragmentObjectCache();

        View view = viewComponent.getView();

        if ((view != null) && view.isAllowed(renderContext.getUser(), renderContext.getUserModuleName())) {
            renderComponentIfChanged(renderContext, maximizeBrowserPerformance);
        }
    }

    /** {@inheritDoc} */
    public void renderBackgroundIfChanged(@NotNull RenderContext renderContext) throws IOException {
        Background bg = viewComponent.getBackground(renderContext);

        // An update is sent only when the background changed, with null counted as a value. A
        // background removed since the last render produces an empty, self-closing element so the
        // client clears it.
        if (((bg == null) ? (lastBackground != null) : !bg.equals(lastBackground))) {
            lastBackground = bg;
            Writer out = renderContext.getOut();
            out.append("<background target=\"").append(getGuid()).append("_componentBody").append("\"");

            if (bg == null) {
                out.append("/>\n");
            } else {
                out.append("><![CDATA[");
                renderBackground(renderContext);
                out.append("]]></background>\n");
            }
        }
    }

    /** {@inheritDoc} */
    @Override public void suspend() {
        super.suspend();

        // Suspending also cancels any running data task, with the cancellation marked as coming
        // from the system.
        viewComponent.getProgressInfo().cancel(Cancellable.Origin.system);
    }

    /**
     * Conditionally renders this delegate to the specified stream depending upon whether it has changed since the last render.  Only changes
     * to the data will cause a component to be re-rendered in a fragment when <code>maximizeBrowserPerformance</code> is set to
     * <code>true</code> (for example, changes to the style will not trigger a component to be re-rendered).
     *
     * @param renderContext The context for rendering.
     * @param maximizeBrowserPerformance Set to <code>true</code> to limit the number of unique client-side components by only re-rendering
     * components whose data has actually changed.
     *
     * @throws IOException An error occurred writing to the output stream.
     */
    protected void renderComponentIfChanged(RenderContext renderContext, boolean maximizeBrowserPerformance) throws IOException {
        // Re-rendering is skipped only when browser performance is maximized, the data is ready
        // and isChanged returns false. The default isChanged always returns true, so only
        // subclasses that override it avoid the redraw. When the redraw is skipped, the timers are
        // still registered again.
        if (maximizeBrowserPerformance && viewComponent.isDataReady(renderContext) && !isChanged(renderContext)) {
            registerMonitor(renderContext);
        } else {
            renderInFragment(renderContext);
        }
    }

    /** {@inheritDoc} */
    public void viewChanged(@NotNull ViewEvent event) {
        loadPageActions();
    }

    /**
     * Returns the script handler responsible for performing the special function identified by the specified <code>type</code>.
     *
     * @param type The type of handler to create.
     *
     * @return The script handler responsible for performing the special function identified by the specified <code>type</code>.
     */
    @NotNull public ActionScriptHandler getActionScriptHandler(@NotNull ActionScriptHandler.Type type) {
        return new PortalActionScriptHandler(type, path);
    }

    /**
     * Returns the script handler responsible for performing the special function identified by the specified <code>type</code> and with the
     * given action name.
     *
     * @param type The type of handler to create.
     * @param action The action name to be used.
     *
     * @return The script handler responsible for performing the special function identified by the specified <code>type</code>.
     */
    @NotNull
    public ActionScriptHandler getActionScriptHandler(@NotNull ActionScriptHandler.Type type, @NotNull String action) {
        return new PortalActionScriptHandler(type, path, action);
    }

    /**
     * Returns the base URL for fragment requests when generating *fragment* markup.
     *
     * @param renderContext The context for rendering.
     *
     * @return The base URL for fragment requests when generating *fragment* markup.
     */
    public String getBaseFragmentURL(RenderContext renderContext) {
        return renderContext.getContextPath() + "/fragment" + path;
    }

    /**
     * Renders the component for an AJAX fragment response.
     *
     * @param renderContext The context for rendering.
     *
     * @throws IOException An error occurred writing the fragment.
     */
    protected void renderInFragment(@NotNull RenderContext renderContext) throws IOException {
        // This uses the same collapsed rule as render, so a skipped component writes no html
        // element into the fragment.
        if (viewComponent.isCollapsed() && !renderCollapsed) {
            return;
        }

        Writer out = renderContext.getOut();
        // The body is wrapped in CDATA inside the XML fragment. Styles collected during renderImpl
        // are appended after it so that they are included in the same update.
        out.append("<html target=\"").append(getGuid()).append("_componentBody").append("\" release=\"true\"><![CDATA[");
        renderImpl(renderContext);

        RenderUtils.renderStyle(out, renderContext.getStylesOut());

        out.append("]]></html>\n");
    }

    /**
     * Renders an error message within the context of the view and writes it to the output stream.
     *
     * @param renderContext The context for rendering.
     * @param exception The exception thrown by the default report during rendering.
     * @param useShort Set to <code>true</code> if the short form of the error renderer is expected.
     *
     * @throws IOException An error occurred attempting to write to the output stream.
     */
    protected void outputErrorRenderer(@NotNull RenderContext renderContext, Exception exception, boolean useShort) throws IOException {
        Writer out = renderContext.getOut();
        outputErrorRenderer(renderContext, out, exception, useShort);
    }

    /**
     * Renders an error message within the context of the view and writes it to the output stream.
     *
     * @param renderContext The context for rendering.
     * @param out The stream to which output will be written.
     * @param exception The exception thrown by the default report during rendering.
     * @param useShort Set to <code>true</code> if the short form of the error renderer is expected.
     *
     * @throws IOException An error occurred attempting to write to the output stream.
     */
    protected void outputErrorRenderer(@NotNull RenderContext renderContext, @NotNull Appendable out, Exception exception, boolean useShort) throws IOException {
        ErrorRenderer errorRenderer = viewComponent.getErrorRenderer(renderContext, useShort);
        errorRenderer.renderHTML(renderContext, out, null);
        LOG.warn("Error rendering component", exception);
    }

    /**
     * Renders the null renderer to the output stream for use when the data is not available.
     *
     * @param renderContext The context for rendering.
     * @param useShort Set to <code>true</code> if the short form of the null renderer is expected.
     *
     * @throws IOException An error occurred attempting to write to the output stream.
     */
    protected void outputNullRenderer(RenderContext renderContext, boolean useShort) throws IOException {
        Writer out = renderContext.getOut();
        outputNullRenderer(renderContext, out, useShort);
    }

    /**
     * Renders the null renderer to the output stream for use when the data is not available.
     *
     * @param renderContext The context for rendering.
     * @param out The stream to which output will be written.
     * @param useShort Set to <code>true</code> if the short form of the null renderer is expected.
     *
     * @throws IOException An error occurred attempting to write to the output stream.
     */
    protected void outputNullRenderer(RenderContext renderContext, Appendable out, boolean useShort) throws IOException {
        NullRenderer nullRenderer = viewComponent.getNullRenderer(renderContext, useShort);
        nullRenderer.renderHTML(renderContext, out, null);
    }

    /**
     * Returns the component to show in the context help.
     *
     * @return The component to show in the context help, or {@link ContextHelp#NO_HELP} if no context help exists.
     */
    @NotNull
    protected Component createContextHelp() {
        View view = getViewComponent().getViewForHelp();

        // If there is no view for help, the NO_HELP placeholder is returned instead of null.
        return view == null ? ContextHelp.NO_HELP : new ViewContextHelp(view);
    }

    /**
     * Runs the flow for an action.
     *
     * @param actionContext The context for the action.
     * @param action The action to run.
     *
     * @return The final URL path to render.
     */
    @Nullable
    protected String processFlowAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        // make sure the root component is on top
        RootComponent rootComponent = getRootComponent();
        Container rootContainer = rootComponent.getContainer();

        // If another component is showing in the history frame, the root is brought to the front
        // and a full render is forced, so the page matches the component that handles the action.
        if (rootContainer instanceof HistoryFrame) {
            HistoryFrame historyFrame = (HistoryFrame) rootContainer;
            if (historyFrame.getCurrent() != rootComponent) {
                historyFrame.selectComponent(rootComponent);
                actionContext.setAttribute("wcf.forceFullRender", Boolean.TRUE);
            }
        }

        // Form values are applied before the view handles a submit, so the handler sees the
        // submitted input.
        if ("submit".equals(action)) {
            processFormInput(actionContext, null);
        }

        Reaction reaction;
        try {
            reaction = viewComponent.handleAction(actionContext, action);
        } catch (IOException e) {
            View view = viewComponent.getView();
            LOG.error("Error handling action in view: " + view.getFullyQualifiedId(), e);
            Locale locale = actionContext.getLocale();
            List<String> errors = actionContext.getErrors();
            errors.add(Constants.I18N.getString(locale, "errorHandlingViewAction", new Object[] {view.getDisplayName(locale)}));
            return getFullPageRenderPath();
        }

        // An action that the view does not handle is reported as a user-visible error, and the
        // full page is redrawn so the message appears.
        if (reaction == null) {
            View view = viewComponent.getView();
            Locale locale = actionContext.getLocale();
            List<String> errors = actionContext.getErrors();
            errors.add(Constants.I18N.getString(actionContext.getLocale(), "actionNotHandled", new Object[] {action, view.getDisplayName(locale) }));
            return getFullPageRenderPath();
        }

        // REDRAW and BREAK_FLOW are sentinel reactions compared by identity. REDRAW redraws the
        // whole page, while BREAK_FLOW stops with no render path.
        if (reaction == BaseViewComponent.REDRAW) {
            return getFullPageRenderPath();
        }

        if (reaction == BaseViewComponent.BREAK_FLOW) {
            return null;
        }

        return executeReaction(actionContext, reaction);
    }

    /**
     * Performs the action associated with the specified reaction.
     *
     * @param actionContext The context for the action.
     * @param reaction The reaction defining the behavior for the action.
     *
     * @return The URL path to which the component should render once the action is complete.
     *
     * @throws IOException An error occurred while executing the action.
     */
    protected String executeReaction(ActionContext actionContext, Reaction reaction) throws IOException {
        AjaxExecutionHelper helper = new AjaxExecutionHelper(actionContext, this);
        return helper.execute(reaction);
    }

    /**
     * Processes the page options supplied by the given view, if any, by adding corresponding actions to the Actions menu and by configuring
     * the dashboard customizer option, if supplied.
     */
    private void loadPageActions() {
        // All three are reset first, because this also runs on every view change. Otherwise
        // options from the previous view configuration would stay in the menus and the ids would
        // no longer match list positions.
        pageActions.clear();
        relatedLinks.clear();
        customizerOption = null;

        ConfigDataObject pageOptions = ComponentUtils.getPageOptions(viewComponent);
        if (pageOptions != null) {
            List<ConfigDataObject> actions = pageOptions.getList("actions");
            for (ConfigDataObject action : actions) {
                // Each option's id is its list index at the time it is added (0, 1, 2 and so on).
                // processCustomAction relies on this when it parses the "id" parameter back into a
                // list position. The list must therefore be rebuilt in order and never reordered.
                pageActions.add(new ActionOption(String.valueOf(pageActions.size()), path, "pageAction", action, viewComponent));
            }

            List<ConfigDataObject> relLinks = pageOptions.getList("relatedLinks");
            for (ConfigDataObject link : relLinks) {
                relatedLinks.add(new ActionOption(String.valueOf(relatedLinks.size()), path, "relatedLink", link, viewComponent));
            }
        }

        ViewComponent customizer = viewComponent.getCustomizer();
        if (customizer != null) {
            customizerOption = new CustomizerOption(path, customizer);
        }
    }

    /**
     * Returns the polling config information if it has been provided for this view, or <code>null</code> if there is none specified.
     *
     * @return The polling config information.
     */
    @Nullable
    private ConfigDataObject getPollingConfig() {
        ConfigDataObject polling = null;
        ConfigDataObject pageOptions = ComponentUtils.getPageOptions(viewComponent);
        if (pageOptions != null) {
            polling = pageOptions.getDataObject("polling");
        }
        return polling;
    }

    /**
     * Renders the background to the output stream.
     *
     * @param renderContext The context for rendering.
     *
     * @throws IOException An error occurred writing to the output stream.
     */
    private void renderBackground(@NotNull RenderContext renderContext) throws IOException {
        // Writes the URL with its repeat mode and then the colour, each only if present. For
        // example, it might produce " url(img.png) no-repeat #fff".
        Writer out = renderContext.getOut();
        String url = lastBackground.getUrl();

        if (url != null) {
            out.append(" url(").append(CustomURLHandler.checkAndProcessIfNeeded(renderContext, url)).append(") ").append(lastBackground.getRepeat());
        }

        String colorString = lastBackground.getColorString();
        if (colorString != null) {
            out.append(' ').append(colorString);
        }
    }

    /**
     * Renders the null renderer to the output stream for use when the data is not available.
     *
     * @param renderContext The context for rendering.
     * @param nullRenderer The <code>NullRenderer</code> to be rendered or <code>null</code> if this method should fall back to the default.
     * @param useShort Set to <code>true</code> if the short form of the null renderer is expected.
     *
     * @throws IOException An error occurred attempting to write to the output stream.
     */
    public static void outputNullRenderer(RenderContext renderContext, NullRenderer nullRenderer, boolean useShort) throws IOException {
        String rendererId = (nullRenderer != null) ? nullRenderer.getId() : null;
        // The renderer id is null when no renderer is given, in which case RendererManager chooses
        // the default.
        NullRenderer myNullRenderer = RendererManager.getNullRenderer(renderContext, rendererId, useShort, false);

        myNullRenderer.renderHTML(renderContext, renderContext.getOut(), null);
    }

    /**
     * Renders the error renderer to the output stream for use when a component fails to render, and logs the exception.
     *
     * @param renderContext The context for rendering.
     * @param errorRenderer The <code>ErrorRenderer</code> to be rendered or <code>null</code> if this method should fall back to the default.
     * @param exception The exception thrown during rendering.
     * @param useShort Set to <code>true</code> if the short form of the error renderer is expected.
     * @param componentName The name of the failed component, for the log.
     *
     * @throws IOException An error occurred attempting to write to the output stream.
     */
    public static void outputErrorRenderer(RenderContext renderContext, ErrorRenderer errorRenderer, Exception exception, boolean useShort,
            String componentName) throws IOException {
        String rendererId = (errorRenderer != null) ? errorRenderer.getId() : null;
        ErrorRenderer myErrorRenderer = RendererManager.getErrorRenderer(renderContext, rendererId, useShort);
        myErrorRenderer.renderHTML(renderContext, renderContext.getOut(), null);
        LOG.warn("Error rendering " + componentName, exception);
    }

    /**
     * Encapsulates the top-level menu option used to launch the dashboard customizer.
     */
    private static class CustomizerOption extends TopLevelOption {

        /** The path to the component containing the menu option. */
        private final String path;

        /** The customizer component used for this menu option. */
        private final ViewComponent customizer;

        /**
         * Creates a new builder for this option.
         *
         * @param path The path to the containing component.
         * @param customizer The customizer view component for this option.
         */
        public CustomizerOption(String path, ViewComponent customizer) {
            this.path = path;
            this.customizer = customizer;
        }

        /** {@inheritDoc} */
        @Override protected String getScript(ComponentContext componentContext) {
            // The script opens the customizer for the component at this path.
            return "Portal.showCustomizer(event, '" + path + "')";
        }

        /** {@inheritDoc} */
        @Override protected String getLabel(RenderContext componentContext) {
            // The customizer is pushed onto the context so its title is evaluated in its own
            // context. It is popped again afterwards.
            componentContext.pushViewComponent(customizer);
            String title = customizer.getTitleText(componentContext);
            componentContext.popViewComponent();
            return title;
        }
    }
}
