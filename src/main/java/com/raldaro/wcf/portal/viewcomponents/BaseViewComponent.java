package com.raldaro.wcf.portal.viewcomponents;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.Background;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.ProgressInfo;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.StructureNode;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.component.ViewState;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.SimpleWindow;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of every view component: the run-time instance of a view shown in a window of a container. It holds the view, its
 * configuration, its context, its size and state, and answers actions through the view's flow.
 */
public abstract class BaseViewComponent implements ViewComponent, ViewComponentContainer {

    private static final Log LOG = LogFactory.getLog(BaseViewComponent.class);

    /**
     * The reaction an action returns when the whole page must be drawn again. It is compared by identity.
     */
    public static final Reaction REDRAW = new NOPReactionImpl();

    /**
     * The reaction an action returns when it was handled and the flow stops there. It is compared by identity.
     */
    public static final Reaction BREAK_FLOW = new NOPReactionImpl();

    /** The identifier of this component within its container. */
    @NotNull
    protected final String id;

    /** The container of this component. */
    @NotNull
    protected final ViewComponentContainer container;

    /** The window this component shows. */
    @NotNull
    protected Window window;

    /** The view this component shows, or <code>null</code> when it could not be found. */
    @Nullable
    protected View view;

    /** The description of the component type. */
    protected final ComponentInfo info;

    /** The configuration of this component: the window's override, or else the view's. */
    protected ConfigDataObject configuration;

    /** The unique identifier of this component in the page. */
    @NotNull
    protected final String guid;

    /** The context of this component. */
    @NotNull
    protected Context context = new SimpleContext();

    /** Set to <code>true</code> when the view's old context rules apply. */
    protected boolean legacyContext;

    /** The size of this component. */
    protected Size size;

    /** The scroll bars of this component. */
    protected Scrollbars scrollbars;

    /** The background set on this component, or <code>null</code>. */
    protected Background background;

    /** Set to <code>true</code> when the component shows a title. */
    protected boolean title;

    /** Set to <code>true</code> when the component is a top level box. */
    protected boolean topLevelBox;

    /** Set to <code>true</code> when the component is collapsed. */
    protected boolean collapsed;

    /** Set to <code>true</code> when the component shows in a popup. */
    protected final boolean popup;

    /** Set to <code>true</code> when the component is built hidden, drawn only where its container asks for it. */
    protected final boolean hidden;

    /** Set to <code>true</code> when the component renders as a field of an enclosing form, <code>false</code> with its own form. */
    protected final boolean formMode;

    /** Set to <code>true</code> when the component's form uploads files. */
    protected boolean fileUploadMode;

    /** Set to <code>true</code> once the context is set up. */
    protected boolean initialized;

    /** Set to <code>true</code> when the component is disabled by its configuration. */
    protected boolean disabled;

    /** Set to <code>true</code> when the component is left out of a cooperative layout. */
    protected boolean notRenderedInCoopLayout;

    /** The progress of the data of this component. */
    protected final ProgressInfo progressInfo = new ReadyProgressInfo();

    /**
     * Constructs the component from the builder's settings.
     *
     * @param builder The settings of the component.
     */
    protected BaseViewComponent(@NotNull Builder builder) {
        container = builder.container;
        window = builder.window;
        id = builder.id != null ? builder.id : window.getId();
        view = builder.view != null ? builder.view : builder.findView();
        info = builder.info != null ? builder.info : (view == null ? null : ComponentManager.getViewComponentInfo(view.getComponentId()));
        popup = builder.popup;
        title = builder.title;
        topLevelBox = builder.topLevelBox;
        hidden = builder.hidden;
        formMode = builder.formMode;
        guid = 'v' + Integer.toString(System.identityHashCode(this));
        legacyContext = view != null && view.isLegacyContext();
        loadConfiguration();
    }

    /**
     * Reads the configuration, size and scroll bars from the window and the view.
     */
    private void loadConfiguration() {
        ConfigDataObject override = window.getConfigOverride();
        configuration = override != null ? override : (view == null ? null : view.getConfiguration());
        size = window.getSize();
        scrollbars = window.getScrollbars();
        ConfigDataObject windowConfig = window.getConfiguration();
        if (windowConfig != null && windowConfig.getType().hasProperty("collapsed")) {
            collapsed = windowConfig.getBoolean("collapsed");
        }
    }

    /**
     * Reads the view's configuration again after the view changed.
     */
    protected void reloadViewConfiguration() {
        if (view != null) {
            try {
                view = window.getView();
            } catch (DefinitionNotFoundException e) {
                LOG.warn("View not found: " + window.getViewId());
            }
        }
        loadConfiguration();
    }

    @NotNull
    public String getId() {
        return id;
    }

    public String getPath() {
        return container instanceof ViewComponent ? ((ViewComponent) container).getPath() + '/' + id : id;
    }

    @NotNull
    public ViewComponentContainer getContainer() {
        return container;
    }

    @NotNull
    public View getTopLevelView() {
        ViewComponent top = this;
        while (top.getContainer() instanceof ViewComponent) {
            top = (ViewComponent) top.getContainer();
        }
        return top.getView();
    }

    @NotNull
    public Collection<ViewComponent> getComponents() {
        return Collections.emptyList();
    }

    @NotNull
    public String getTitleText(ComponentContext componentContext) {
        // A title set in the configuration (as a portlet's editor sets it) is shown in place of the view's name.
        if (configuration != null && configuration.getType().hasProperty("title") && configuration.isSet("title")) {
            return configuration.getString("title");
        }
        return view == null ? id : view.getDisplayName(componentContext.getLocale());
    }

    @NotNull
    public Window getWindow() {
        return window;
    }

    public String getViewId() {
        return view != null ? view.getFullyQualifiedId() : window.getViewId();
    }

    public View getView() {
        return view;
    }

    public ConfigDataObject getConfiguration() {
        return configuration;
    }

    public ConfigDataObject getWindowConfiguration() {
        return window.getConfiguration();
    }

    @NotNull
    public Size getWindowSize() {
        Size windowSize = window.getSize();
        return windowSize == null ? Size.EMPTY_SIZE : windowSize;
    }

    @NotNull
    public Size getSize() {
        return size == null ? Size.EMPTY_SIZE : size;
    }

    public void setSize(@Nullable Size size) {
        this.size = size;
    }

    @Nullable
    public Scrollbars getScrollbars() {
        return scrollbars;
    }

    public void setScrollbars(Scrollbars scrollbars) {
        this.scrollbars = scrollbars;
    }

    public void loadPageLevelScrollbars() {
        if (configuration != null && configuration.getType().hasProperty("scrollbars")) {
            scrollbars = (Scrollbars) configuration.getEnum("scrollbars");
        }
    }

    public boolean needsMargins() {
        return true;
    }

    public boolean hasTitle() {
        return title;
    }

    public void setTitle(boolean hasTitle) {
        title = hasTitle;
    }

    public boolean hasTitleInReport() {
        return title;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Returns whether the component renders as a field of an enclosing form rather than with a form of its own.
     *
     * @return <code>true</code> in form mode.
     */
    public boolean isFormMode() {
        return formMode;
    }

    public boolean isFramePanel() {
        return false;
    }

    public boolean isTopLevelBox() {
        return topLevelBox;
    }

    public void setTopLevelBox(boolean topLevelBox) {
        this.topLevelBox = topLevelBox;
    }

    public boolean isForm() {
        return false;
    }

    public void enableFileUploadMode() {
        fileUploadMode = true;
    }

    public boolean isFileUploadMode() {
        return fileUploadMode;
    }

    public boolean canScaleToSize(Size size) {
        return true;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    @NotNull
    public String getGuid() {
        return guid;
    }

    /**
     * Returns whether the view's flow defines the action.
     *
     * @param action The name of the action.
     *
     * @return <code>true</code> when the view's flow holds a reaction for the action.
     */
    public boolean isActionDefined(@NotNull String action) {
        return getReaction(action) != null;
    }

    /**
     * Returns the reaction of the view's flow to the action.
     *
     * @param action The name of the action.
     *
     * @return The reaction, or <code>null</code> when the flow holds none.
     */
    @Nullable
    public Reaction getReaction(@Nullable String action) {
        Flow flow = view == null ? null : view.getFlow();
        Action flowAction = (flow == null || action == null) ? null : flow.getAction(action);
        return flowAction == null ? null : flowAction.getReaction();
    }

    public boolean isPopup() {
        return popup;
    }

    @NotNull
    public TimeRange getTimeRange() {
        return container.getTimeRange();
    }

    public boolean isLegacyContext() {
        return legacyContext;
    }

    @NotNull
    public Context getContext() {
        return context;
    }

    public void loadDisabledProperty(ComponentContext componentContext) {
        disabled = configuration != null && configuration.getType().hasProperty("disabled") && configuration.getBoolean("disabled");
    }

    /**
     * Returns whether the component is disabled by its configuration.
     *
     * @return <code>true</code> when the component is disabled.
     */
    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Returns whether the property of the configuration holds a value in the given context, so that the data the component shows
     * is there.
     *
     * @param componentContext The context of the request.
     * @param propertyName The name of the property.
     *
     * @return <code>true</code> when the property evaluates to a value.
     */
    protected boolean isRequiredDataAvailable(@NotNull ComponentContext componentContext, @NotNull String propertyName) {
        if (configuration == null || !configuration.isSet(propertyName)) {
            return false;
        }
        DataPoint value = PropertyAccessor.getDataPoint(componentContext, configuration, propertyName);
        return value != null && !value.isNull() && value.getException() == null;
    }

    /**
     * Returns whether every property that the configuration's type marks as required holds a value in the given context.
     *
     * @param componentContext The context of the request.
     *
     * @return <code>true</code> when each required property evaluates to a value.
     */
    protected boolean isRequiredDataAvailable(@NotNull ComponentContext componentContext) {
        if (configuration == null) {
            return false;
        }
        for (ConfigProperty property : configuration.getType().getProperties()) {
            if (property.isRequired() && !isRequiredDataAvailable(componentContext, property.getName())) {
                return false;
            }
        }
        return true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Builds the context of this component: the view's own entries, the window's entries and the entries of the given context that
     * the view takes as inputs, with run-time values evaluated.
     *
     * @param componentContext The context of the request; its context holds the entries handed down.
     * @param skipExisting Set to <code>true</code> to keep the entries this component already holds.
     */
    protected void evaluateComponentContext(@NotNull ComponentContext componentContext, boolean skipExisting) {
        Context source = componentContext.getContext();
        Context next = skipExisting ? context : new SimpleContext();
        componentContext.setContext(next);
        if (view != null) {
            evaluateMissing(componentContext, view.getContext(), next, skipExisting);
        }
        Map<String, Object> windowContext = window.getContext();
        if (windowContext != null) {
            evaluateMissing(componentContext, windowContext, next, skipExisting);
        }
        if (source != null && view != null) {
            if (legacyContext) {
                ContextUtils.legacyCopyValidEntries(view.getContextInputs(), source, next);
            } else {
                ContextUtils.copyValidEntries(view.getContextInputs(), source, next);
            }
        }
        context = next;
        componentContext.setContext(source == null ? next : source);
    }

    private static void evaluateMissing(ComponentContext componentContext, Map<String, Object> entries, Context target, boolean skipExisting) {
        if (skipExisting) {
            SimpleContext missing = new SimpleContext();
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                if (!target.containsKey(entry.getKey())) {
                    missing.put(entry.getKey(), entry.getValue());
                }
            }
            entries = missing;
        }
        ContextUtils.evaluateRuntimeValues(componentContext, entries, target);
    }

    public void evaluateContext(@NotNull ComponentContext componentContext, boolean skipExisting) {
        Context source = componentContext.getContext();
        componentContext.pushViewComponent(this);
        // The entries handed down are those of the given context, not of the layer over this component's context.
        componentContext.setContext(source);
        try {
            evaluateComponentContext(componentContext, skipExisting);
        } finally {
            componentContext.popViewComponent();
        }
    }

    public void initContext(@NotNull ComponentContext componentContext) {
        evaluateContext(componentContext, false);
        loadDisabledProperty(componentContext);
        deriveComponentContext(componentContext);
        initialized = true;
    }

    /**
     * Runs initComponentContext over this component's own context, then gives the component context the caller's context
     * back.
     */
    protected void deriveComponentContext(@NotNull ComponentContext componentContext) {
        Context source = componentContext.getContext();
        componentContext.pushViewComponent(this);
        componentContext.setContext(context);
        try {
            initComponentContext(componentContext);
        } finally {
            componentContext.popViewComponent();
        }
        componentContext.setContext(source);
    }

    /**
     * Sets up the entries this component adds to its own context, once its context is built: a subclass seeds its generated
     * context, such as a default selection, here. By default it adds nothing.
     *
     * @param componentContext The context of the request; its context is this component's context.
     */
    protected void initComponentContext(@NotNull ComponentContext componentContext) {
    }

    public void contextUpdated(@NotNull ComponentContext componentContext, @Nullable ViewComponent changeSetter) {
        // The entries the request's context changed (an action writes into a layer over this context) are taken into this context,
        // and handed to the container, which passes them on to the other components.
        if (changeSetter != container) {
            Context source = componentContext.getContext();
            if (source != context) {
                context.putAll(source);
            }
            componentContext.setContext(context);
            container.contextUpdated(componentContext, this);
            componentContext.setContext(source);
        }
    }

    public void applyContextChanges(@NotNull ComponentContext componentContext, @Nullable ViewComponent parentComponent) {
        Context source = parentComponent == null ? componentContext.getContext() : parentComponent.getContext();
        Context previous = componentContext.getContext();
        componentContext.setContext(source);
        evaluateContext(componentContext, false);
        progressInfo.checkContextChanges(context);
        componentContext.setContext(previous);
    }

    /**
     * Applies the context changes of the request to this component and queues it for an update.
     *
     * @param componentContext The context of the request; its context holds the changed entries.
     * @param updateQueue The components updated in this pass.
     */
    public void applyContextChangesNew(@NotNull ComponentContext componentContext, @NotNull UpdateQueue updateQueue) {
        applyContextChanges(componentContext, null);
        updateQueue.add(this);
    }

    @Nullable
    public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        return getReaction(action);
    }

    @NotNull
    public Color getMinusculeBackgroundColor(@NotNull RenderContext renderContext) {
        return Color.WHITE;
    }

    @Nullable
    public Date getEarliestDate(@NotNull ComponentContext componentContext) {
        return null;
    }

    /**
     * Returns the earliest date of the data objects that a property of the configuration evaluates to.
     *
     * @param componentContext The context of the request.
     * @param propertyName The name of the property that holds the data.
     *
     * @return The earliest date, or <code>null</code> when the property holds no data object with a date.
     */
    @Nullable
    protected Date getEarliestDate(@NotNull ComponentContext componentContext, @NotNull String propertyName) {
        if (configuration == null || !configuration.isSet(propertyName)) {
            return null;
        }
        DataPoint value = PropertyAccessor.getDataPoint(componentContext, configuration, propertyName);
        return value == null || value.getException() != null ? null : DataObjectUtils.getEarliestDate(value.getValue(componentContext));
    }

    public ComponentInfo getInfo() {
        return info;
    }

    public I18n getI18n() {
        return info == null ? null : info.getI18n();
    }

    @NotNull
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    public boolean isDataReady(@NotNull ComponentContext componentContext) {
        return progressInfo.isDataReady(componentContext);
    }

    public boolean isDataAvailable(@NotNull ComponentContext componentContext) throws DataException {
        return true;
    }

    @Nullable
    public Background getBackground(@NotNull ComponentContext componentContext) {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Collection<ViewComponent> getNavigationPanelComponents() {
        return Collections.emptyList();
    }

    public Collection<ViewComponent> getPagePanelComponents() {
        return Collections.emptyList();
    }

    @Nullable
    public ViewComponent getCustomizer() {
        return null;
    }

    @NotNull
    public StructureNode getStructureNode() {
        return new SimpleStructureNode(this);
    }

    public void markNotRenderedInCoopLayout(boolean val) {
        notRenderedInCoopLayout = val;
    }

    @NotNull
    public ErrorRenderer getErrorRenderer(@NotNull ComponentContext componentContext, boolean swallowErrorMessages) {
        return RendererManager.getErrorRenderer(componentContext, null, swallowErrorMessages);
    }

    @NotNull
    public NullRenderer getNullRenderer(@NotNull ComponentContext componentContext, boolean recursive) {
        return RendererManager.getNullRenderer(componentContext, null, recursive, false);
    }

    @NotNull
    public Map<String, Pair<String, View>> getAssociatedReports(@NotNull ComponentContext componentContext, int level) {
        return Collections.emptyMap();
    }

    public void storeAdditionalBookmarkState(@NotNull ViewState currentState) {
    }

    /**
     * Returns the configuration a bookmark keeps for this component's view, creating it from the component type when the state
     * holds none yet.
     *
     * @param state The state of the view kept by the bookmark.
     *
     * @return The configuration of the state.
     */
    @NotNull
    protected ConfigDataObject getOrCreateBookmarkConfig(@NotNull ViewState state) {
        ConfigDataObject config = state.getConfiguration();
        if (config == null) {
            config = ConfigDataUtils.createComponentConfig(view != null ? view.getComponentId() : info.getId());
            state.setConfiguration(config);
        }
        return config;
    }

    /**
     * Returns the background this component shows on: its own, or else the nearest one set on an enclosing component.
     *
     * @param componentContext The context of the request.
     *
     * @return The background, or <code>null</code> when none is set.
     */
    @Nullable
    public Background getEffectiveBackground(@NotNull ComponentContext componentContext) {
        ViewComponentContainer current = this;
        while (current instanceof ViewComponent) {
            Background bg = ((ViewComponent) current).getBackground(componentContext);
            if (bg != null) {
                return bg;
            }
            current = ((ViewComponent) current).getContainer();
        }
        return null;
    }

    /**
     * Computes a checksum of the values this component takes from its context as inputs, so that a delegate can tell whether
     * they changed since it last rendered.
     *
     * @return The MD5 checksum of the inputs, or <code>null</code> when it cannot be computed.
     */
    @Nullable
    public byte[] computeInputsDigest() {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (view != null) {
                for (String key : new TreeSet<String>(view.getContextInputs().keySet())) {
                    digest.update((key + '=' + context.get(key) + '\n').getBytes(StandardCharsets.UTF_8));
                }
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Creates the progress of the data that a run-time value of this component computes in the background; a subclass returns
     * its own kind of progress.
     *
     * @param rv The run-time value that computes the data.
     * @param legacy Set to <code>true</code> for the progress of a view that follows the old context rules.
     *
     * @return The progress; by default the data counts as ready.
     */
    @NotNull
    protected ProgressInfo createProgressInfo(@NotNull RuntimeValue rv, boolean legacy) {
        return new ReadyProgressInfo();
    }

    /**
     * Called when a progress tracker started for this component's data; a subclass keeps what it needs of the tracker. By default
     * nothing is kept.
     *
     * @param componentContext The context of the request.
     * @param tracker The tracker of the data.
     */
    public void updateContextWithProgressTracker(@NotNull ComponentContext componentContext, @NotNull ProgressTracker tracker) {
    }

    /**
     * Creates a view component nested in this one for a window; this component is its container.
     *
     * @param nestedWindow The window shown.
     * @param componentId The identifier of the component, or <code>null</code> for the window's.
     * @param hasTitle Set to <code>true</code> when the component shows a title.
     *
     * @return The nested component.
     */
    @NotNull
    public ViewComponent createViewComponent(@NotNull Window nestedWindow, @Nullable String componentId, boolean hasTitle) {
        return new ViewComponentBuilder(this, nestedWindow).id(componentId).title(hasTitle).popup(popup).build();
    }

    public ViewComponent getViewComponent(@NotNull String pathAlias) {
        for (ViewComponent nested : getComponents()) {
            if (pathAlias.equals(nested.getId())) {
                return nested;
            }
        }
        return null;
    }

    public int getLevel() {
        return container.getLevel() + 1;
    }

    @NotNull
    public ViewState getViewState(@NotNull String pathAlias, @NotNull View nestedView) {
        return container.getViewState(id + '/' + pathAlias, nestedView);
    }

    public View getViewForHelp() {
        return view;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + getPath() + ']';
    }

    /**
     * The progress of data that is always at hand: it is ready at once and cannot be cancelled.
     */
    private static final class ReadyProgressInfo implements ProgressInfo {
        public ProgressTracker getProgressTracker(@NotNull ComponentContext runningContext) {
            return null;
        }

        public boolean isDataReady(@NotNull ComponentContext runningContext) {
            return true;
        }

        public int getProgress() {
            return 100;
        }

        public Exception getException() {
            return null;
        }

        public boolean hasException() {
            return false;
        }

        public void cancel(@NotNull Cancellable.Origin origin) {
        }

        public boolean isCancellable() {
            return false;
        }

        public void resetTimestamp() {
        }

        public void checkContextChanges(@NotNull Context runningContext) {
        }

        public String getProgressText(@NotNull ComponentContext runningContext) {
            return null;
        }

        public boolean isUpdatePage() {
            return false;
        }
    }

    /**
     * The settings a view component is built from: its container, its window and, when known already, its view, component type and
     * identifier. {@link #build()} creates the component type's class through its constructor that takes the builder.
     */
    public static class Builder {
        /** The container of the component. */
        @NotNull
        protected final ViewComponentContainer container;

        /** The window the component shows. */
        @NotNull
        protected final Window window;

        /** The view the component shows, or <code>null</code> to read it from the window. */
        protected View view;

        /** The component type, or <code>null</code> to read it from the view. */
        protected ComponentInfo info;

        /** The identifier of the component, or <code>null</code> for the window's. */
        protected String id;

        /** Set to <code>true</code> when the component shows in a popup. */
        protected boolean popup;

        /** Set to <code>true</code> when the component shows a title. */
        protected boolean title = true;

        /** Set to <code>true</code> when the component is a top level box. */
        protected boolean topLevelBox;

        /** Set to <code>true</code> when the component is built hidden. */
        protected boolean hidden;

        /** Set to <code>true</code> when the component renders as a field of an enclosing form; by default when it lies in one. */
        protected boolean formMode;

        /**
         * Constructs the settings.
         *
         * @param container The container of the component.
         * @param window The window the component shows.
         */
        public Builder(@NotNull ViewComponentContainer container, @NotNull Window window) {
            this.container = container;
            this.window = window;
            formMode = container instanceof ViewComponent && ComponentUtils.findForm((ViewComponent) container) != null;
        }

        /**
         * Sets the identifier of the component.
         *
         * @param id The identifier, or <code>null</code> for the window's.
         *
         * @return This builder.
         */
        @NotNull
        public Builder id(@Nullable String id) {
            this.id = id;
            return this;
        }

        /**
         * Sets whether the component is a top level box.
         *
         * @param topLevelBox Set to <code>true</code> when the component is a top level box.
         *
         * @return This builder.
         */
        @NotNull
        public Builder topLevelBox(boolean topLevelBox) {
            this.topLevelBox = topLevelBox;
            return this;
        }

        /**
         * Sets whether the component is built hidden.
         *
         * @param hidden Set to <code>true</code> when the component is hidden.
         *
         * @return This builder.
         */
        @NotNull
        public Builder hidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        /**
         * Sets whether the component renders as a field of an enclosing form.
         *
         * @param formMode Set to <code>true</code> in form mode.
         *
         * @return This builder.
         */
        @NotNull
        public Builder formMode(boolean formMode) {
            this.formMode = formMode;
            return this;
        }

        /**
         * Sets whether the component shows in a popup.
         *
         * @param popup Set to <code>true</code> when the component shows in a popup.
         *
         * @return This builder.
         */
        @NotNull
        public Builder popup(boolean popup) {
            this.popup = popup;
            return this;
        }

        /**
         * Sets whether the component shows a title.
         *
         * @param title Set to <code>true</code> when the component shows a title.
         *
         * @return This builder.
         */
        @NotNull
        public Builder title(boolean title) {
            this.title = title;
            return this;
        }

        /**
         * Reads the view from the window.
         *
         * @return The window's view, or <code>null</code> when it cannot be found.
         */
        @Nullable
        protected View findView() {
            try {
                return window.getView();
            } catch (DefinitionNotFoundException e) {
                LOG.warn("View not found: " + window.getViewId());
                return null;
            }
        }

        /**
         * Creates the component: an instance of the component type's class, or an {@link ErrorComponent} when the view or its type
         * cannot be found or created.
         *
         * @return The component.
         */
        @NotNull
        public ViewComponent build() {
            if (view == null) {
                view = findView();
            }
            if (view != null && info == null) {
                info = ComponentManager.getViewComponentInfo(view.getComponentId());
            }
            if (view == null || info == null) {
                return new ErrorComponent.Builder(container, window, view == null ? window.getViewId() : view.getComponentId()).build();
            }
            try {
                Class<? extends ViewComponent> componentClass = info.getComponentClass().asSubclass(ViewComponent.class);
                return componentClass.getConstructor(Builder.class).newInstance(this);
            } catch (Exception e) {
                LOG.error("Error creating view component " + info.getId(), e);
                return new ErrorComponent.Builder(container, window, view.getFullyQualifiedId()).build();
            }
        }
    }

    /**
     * The settings of a view component shown on its own, outside a page: a single window showing the view, in a container that
     * holds only the given context.
     */
    public static class SimpleBuilder extends Builder {
        /**
         * Constructs the settings.
         *
         * @param view The view shown.
         * @param context The context the view is shown in.
         */
        public SimpleBuilder(@NotNull View view, @NotNull Context context) {
            super(new BaseRootViewComponent("root", context), new SimpleWindow(view));
            this.view = view;
        }
    }
}
