/*
 * Implements the top-level component of a portal page. It wraps a root view component and the
 * nested view component and ajax delegate built from it, and passes full renders, partial updates,
 * menu building and side-panel filling on to them. Popup windows are kept in two maps: temporary
 * popups are rendered once and dropped on the next update, and persistent popups stay until they
 * are removed. Actions that change the page time range write "timeRange" into the action context
 * and then call contextUpdated on the nested view component. Render parts return XML fragments or
 * a PNG image for a timeline, built from the "pageMetric" and "pageEvents" page options. Call init
 * or initWithError once before any method that uses the nested component.
 */
package com.raldaro.wcf.portal.portalcomponents;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.StructureNode;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.context.HierarchicalMap;
import com.raldaro.wcf.core.data.metric.MetricHelper;
import com.raldaro.wcf.core.data.metric.MetricValueName;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.ViewListener;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.util.IconUtils;
import com.raldaro.wcf.core.module.view.PageStyle;
import com.raldaro.wcf.core.module.view.impl.AbstractView;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.settings.PageState;
import com.raldaro.wcf.core.settings.SavedState;
import com.raldaro.wcf.core.settings.ViewStateImpl;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.ChildComponent;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.Frame;
import com.raldaro.wcf.portal.FramePanel;
import com.raldaro.wcf.portal.HistoryFrame;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.PopupWindow;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.RootViewComponent;
import com.raldaro.wcf.portal.TimestampProvider;
import com.raldaro.wcf.portal.ajax.AjaxDelegateFactory;
import com.raldaro.wcf.portal.ajax.ErrorAjaxDelegate;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.BaseCollapsible;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.menu.ScriptMenuOption;
import com.raldaro.wcf.portal.dialogs.EditViewPropertiesDialog;
import com.raldaro.wcf.portal.dialogs.PageLinks;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.SimpleWindow;
import com.raldaro.wcf.portal.viewcomponents.BaseRootViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;
import com.raldaro.wcf.portal.viewcomponents.UpdateQueue;
import com.raldaro.wcf.portal.viewcomponents.ViewComponentBuilder;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.Registry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registers itself as a ViewListener on the view in init, so later view changes can rebuild the
 * nested delegate and the panel components through viewChanged.
 */
public abstract class BaseRootComponent extends AbstractComponent implements RootComponent, ViewListener {
    private static final Log LOG = LogFactory.getLog(BaseRootComponent.class);

    /**
     * Looked up once from the Registry. updateMenu uses it to check the "changeSystemModules"
     * permission before a system module view may be edited.
     */
    protected static final AuthorizationService AUTHORIZATION_SERVICE =
            Registry.getInstance(AuthorizationService.class);

    /**
     * Id that getComponent resolves to the page links component. It is also the id given to
     * PageLinks.
     */
    private static final String VIEW_LINKS = "pageLinks";
    /**
     * Id that getComponent resolves to the edit-properties dialog, which exists only after
     * updateMenu has created it.
     */
    private static final String EDIT_VIEW_DIALOG = "wcf.editViewProperties";

    /**
     * Built from the container path, a slash and this id. For example, container path "/p/frame"
     * and id "root" give "/p/frame/root". Popups, panel components and client scripts use it as
     * their parent path.
     */
    protected final String path;

    private final Container container;
    protected final PortalSession portalSession;
    protected final CustomSettings userSettings;
    /**
     * When true, render adds the scroll-pane wrapper, the optional page decoration and the
     * "rootWindow" class around the body. The shorter constructor always passes true.
     */
    private final boolean enableBodyWrapper;
    /**
     * Shares the persistent popup map with this component, so its context updates and structure
     * node also cover those popups.
     */
    private final RootViewComponentForAjax rootViewComponent;

    /**
     * Copied from the component context at each prepareForRender and returned by getTimestamp.
     */
    private Calendar pageTimestamp;
    /**
     * Set only by init, initWithError and viewChanged. Most rendering, menu and time-range methods
     * dereference it.
     */
    private ViewComponent nestedViewComponent;
    /**
     * Set together with nestedViewComponent. getComponent matches it first, by its own id.
     */
    private AjaxDelegate nestedComponent;

    // Popups
    private int popupCounter;
    /**
     * A LinkedHashMap, so persistent popups render and update in creation order. This same map
     * object is given to rootViewComponent in the constructor.
     */
    private final Map<String, PersistentPopup> popups = new LinkedHashMap<String, PersistentPopup>();
    /**
     * Popups of type dwell or temporary, keyed by their "popupN" id. renderChangedComponents
     * removes them after they have been rendered, and render removes them all.
     */
    private final Map<String, TmpPopup> tmpPopups = new HashMap<String, TmpPopup>();
    /**
     * GUIDs of popups removed on the server whose client-side "remove" call has not yet been
     * written. Each render path that writes the script clears the set.
     */
    private final Set<String> removedPopups = new HashSet<String>();

    // Links
    private PageLinks pageLinks;

    // Properties dialog
    private EditViewPropertiesDialog editViewPropertiesDialog;
	/**
	 * Menu option whose script opens a transient popup that asks this component for its
	 * "properties" render part. The path is embedded in the script, so the option is built once
	 * per instance.
	 */
	private final ScriptMenuOption propertiesOption;

    // History frame panel components
    private final Map<String, PanelComponent> navComponents = new LinkedHashMap<String, PanelComponent>();
    /**
     * Both panel maps are keyed by "pcN" ids drawn from the popup counter, so these ids never
     * collide with popup ids. createPanelComponents replaces their contents.
     */
    private final Map<String, PanelComponent> pageComponents = new LinkedHashMap<String, PanelComponent>();


    /**
     * Uses the body wrapper and a new RootViewComponentForAjax built on the session context.
     * Neither constructor builds the nested view component; init does.
     */
    protected BaseRootComponent(@NotNull String id, @NotNull Container container, @Nullable String qualifiedId,
                                @NotNull PortalSession portalSession) {
        this(id, container, qualifiedId, true, portalSession, new RootViewComponentForAjax(id, portalSession.getContext()));
    }

    /**
     * Reads the user settings from the session once, here. A page links component is created only
     * when a qualified id is given; otherwise getComponent returns null for the links id and
     * renderProperties leaves the links entry out.
     */
    protected BaseRootComponent(@NotNull String id, @NotNull Container container, @Nullable String qualifiedId,
                                boolean enableBodyWrapper, @NotNull PortalSession portalSession,
                                @NotNull RootViewComponentForAjax rootViewComponent) {
        super(id);
        this.path = container.getPath() + '/' + id;
        this.container = container;
        this.rootViewComponent = rootViewComponent;
        this.enableBodyWrapper = enableBodyWrapper;
        this.portalSession = portalSession;
        this.userSettings = portalSession.getUserSettings();
        if (qualifiedId != null) {
            pageLinks = new PageLinks(path, VIEW_LINKS, qualifiedId);
        }
        propertiesOption = new ScriptMenuOption("properties...", Constants.I18N, "Popup.showTransient(this, '"
                + path + "', '_part=properties')");
        // Passes a reference to the live map, so popups added or removed later are seen by the
        // root view component without further calls.
        rootViewComponent.setPopups(popups);
    }

    @NotNull
    public String getPath() {
        return path;
    }

    /**
     * Resolves a child id in a fixed order: the nested delegate, then temporary popups, persistent
     * popups, navigation panels and page panels, and finally the fixed links and dialog ids. The
     * first match wins, and null comes back when nothing matches.
     */
    public Component getComponent(@NotNull String componentId) {
        if (nestedComponent != null && nestedComponent.getId().equals(componentId)) {
            return nestedComponent;
        }

        Component component = tmpPopups.get(componentId);
        if (component != null) return component;

        component = popups.get(componentId);
        if (component != null) return component;

        component = navComponents.get(componentId);
        if (component != null) return component;

        component = pageComponents.get(componentId);
        if (component != null) return component;

        // Can return null when no qualified id was supplied at construction.
        if (VIEW_LINKS.equals(componentId)) {
            return pageLinks;
        }

        // Null until updateMenu creates the dialog. It is null again after updateMenu finds the
        // view not editable.
        if (EDIT_VIEW_DIALOG.equals(componentId)) {
            return editViewPropertiesDialog;
        }

        return null;
    }

    @NotNull
    public Calendar getTimestamp() {
        return pageTimestamp;
    }

    public RootViewComponent getRootViewComponent() {
        return rootViewComponent;
    }

    public CustomSettings getUserSettings() {
        return userSettings;
    }

    public ViewComponent getViewComponent() {
        return nestedViewComponent;
    }

    @NotNull
    public AjaxDelegate getAjaxDelegate() {
        return nestedComponent;
    }

    @NotNull
    public Component getContextHelp() {
        // By default, just delegate to AjaxDelegate
        return nestedComponent.getContextHelp();
    }

    public void removePopup(String componentId) {
        // Only persistent popups are removed here. An id of a temporary popup is not found and
        // nothing happens.
        PersistentPopup popup = popups.remove(componentId);
        if (popup != null) {
            popup.suspend();
            /*
             * The client-side removal is scripted on the next render so that Component.invoke works. So add it to this list.
             * This won't do anything on a full refresh because everything is reset.
             */
            removedPopups.add(popup.getGuid());
        }
    }

    public Container getContainer() {
        return container;
    }

    /**
     * Builds a SimpleWindow with no model for the given view id, wraps it in a popup view
     * component under the root, and registers it as temporary or persistent by type. It then fills
     * the popup's context inputs from initialContext and chains that context to the popup's own.
     */
    public PopupWindow createPopupWindow(ComponentContext componentContext, String viewId, PopupType type,
                                         Map<String, Object> initialContext) {
        // Simple window with no model.
        Window window = new SimpleWindow(viewId);
        // Create a view component that wraps this window
        ViewComponent viewComponent = new ViewComponentBuilder(rootViewComponent, window).popup(true).build();
        BasePopupWindow popupWindow = createPopupWindow(type, viewComponent);

        View view = viewComponent.getView();
        if (view != null) {
            // The cast requires the component context to hold a HierarchicalMap. Its parent is
            // re-pointed a few steps later.
            HierarchicalMap tmp = (HierarchicalMap) componentContext.getContext();
            // A null initial context is replaced by an empty map, so fillContext always receives a
            // map.
            if (initialContext == null) {
                initialContext = Collections.emptyMap();
            }
            // Missing inputs do not stop the popup from opening. They are only logged, and only at
            // debug level.
            List<String> missing = ContextUtils.fillContext(componentContext, view.getContextInputs(), initialContext);
            if (!missing.isEmpty() && LOG.isDebugEnabled()) {
                LOG.debug("Missing popup context entries: " + missing);
            }
            // Chain the filled context to the popup's own context
            tmp.setParent(viewComponent.getContext());
            componentContext.setViewComponent(viewComponent);
            componentContext.setContext(tmp);
            viewComponent.initContext(componentContext);
            // In legacy-context mode the filled context is set again and the root is notified
            // through contextUpdated, so the change also runs through the root's context handling.
            if (rootViewComponent.isLegacyContext()) {
                componentContext.setContext(tmp);
                rootViewComponent.contextUpdated(componentContext, viewComponent);
            }
        }
        return popupWindow;
    }

    /**
     * Returns null when a persistent popup already wraps this exact view component instance,
     * compared by identity. A view component therefore gets at most one permanent customizer, and
     * temporary popups are not checked.
     */
    public PopupWindow createCustomizerPopup(ViewComponent viewComponent) {
        for (PopupWindow c : popups.values()) {
            if (c.getNestedComponent().getViewComponent() == viewComponent) {
                return null;
            }
        }
        return createPopupWindow(PopupType.permanent, viewComponent);
    }

    public void activate() {
    }

    // Implementation of RootComponent
    public void prepareForRender(@NotNull ComponentContext componentContext) {
        // The stored timestamp is what getTimestamp returns until the next prepareForRender.
        pageTimestamp = componentContext.getTimestamp();
        rootViewComponent.prepareForRender(componentContext);
        // Each popup's context is evaluated against a new map chained to the root context. The
        // matching popContext below puts the context stack back the way it was.
        componentContext.pushContext(new HierarchicalMap(rootViewComponent.getContext()));
        for (PopupWindow popup : popups.values()) {
            popup.getNestedComponent().getViewComponent().evaluateContext(componentContext, false);
        }
        componentContext.popContext();
    }

    /**
     * Lets the nested delegate fill the sections first, then handles the properties dialog and
     * option for the view. The "actions" section must be present in the map whenever the view is
     * non-null.
     */
    public void updateMenu(ComponentContext componentContext, Map<String, MenuSection> sections) {
        componentContext.setViewComponent(nestedViewComponent);
        nestedComponent.updateMenu(componentContext, sections);

        View view = getViewComponent().getView();
        if (view != null) {
            MenuSection actions = sections.get("actions");

            Module module = view.getModule();
            // Editing is allowed when the view has no module, when the view belongs to the current
            // user, or when it comes from a non-user module whose canStore returns null and the
            // user holds "changeSystemModules".
            if (module == null ||
                ComponentUtils.belongsToCurrentUser(componentContext, view) ||
                (!module.isUser() && module.canStore(componentContext.getLocale()) == null &&
                        AUTHORIZATION_SERVICE.checkPermission("changeSystemModules"))) {

                // The dialog is created once and then reused on later menu updates while editing
                // stays allowed.
                if (editViewPropertiesDialog == null) {
                    // Link to view dialog
                    editViewPropertiesDialog = new EditViewPropertiesDialog(path, EDIT_VIEW_DIALOG, Constants.I18N,
                            "editViewProperties", view);
                }
            }
            else {
                // Can't edit it, so don't allow the dialog to appear.
                editViewPropertiesDialog = null;
            }
            // The properties option is added for every non-null view, whether or not it may be
            // edited. renderEditOptions decides whether the edit link appears.
            actions.addOption(propertiesOption);
       }
    }

    public void updateNavigationPanel(@NotNull ComponentContext componentContext, @NotNull FramePanel navigationPanel) {
        // Adds each navigation panel component as a section, in creation order.
        populatePanel(navigationPanel, navComponents);
    }

    public void updatePagePanel(@NotNull ComponentContext componentContext, @NotNull FramePanel pagePanel) {
        // The delegate adds its own sections before the page panel components are appended.
        nestedComponent.updatePagePanel(componentContext, pagePanel);
        populatePanel(pagePanel, pageComponents);
    }
    
    /**
     * Does nothing unless the container is a HistoryFrame whose own container has side panels.
     * Each panel's components are rendered only when that panel's component area is visible.
     */
    public void renderSidePanelComponents(@NotNull RenderContext renderContext,
                                          boolean maximizeBrowserPerformance) throws IOException {
        if (container instanceof HistoryFrame) {
            HistoryFrame hf = (HistoryFrame) container;
            if (hf.getContainer().hasSidePanels()) {
                if (hf.getNavigationPanel().isComponentAreaVisible()) {
                    renderSidePanelComponents(renderContext, navComponents, maximizeBrowserPerformance);
                }

                if (hf.getPagePanel().isComponentAreaVisible()) {
                    renderSidePanelComponents(renderContext, pageComponents, maximizeBrowserPerformance);
                }
            }
        }
    }

    public void renderChangedComponents(@NotNull RenderContext renderContext,
                                        boolean maximizeBrowserPerformance) throws IOException {

        // Removal scripts are written before anything else in the update, so the client drops
        // removed popups before new content arrives.
        renderPopupRemoverScript(renderContext.getScriptOut());

        renderSidePanelComponents(renderContext, maximizeBrowserPerformance);

        // The nested view component is current only while the main decoration, title and contents
        // are rendered. It is popped before the popups render.
        renderContext.pushViewComponent(nestedViewComponent);
        renderDecorationIfChanged(renderContext);
        nestedComponent.renderTitleIfChanged(renderContext, maximizeBrowserPerformance, false);
        nestedComponent.renderContentsIfChanged(renderContext, maximizeBrowserPerformance);
        renderContext.popViewComponent();

        for (PersistentPopup popup : popups.values()) {
            popup.renderIfChanged(renderContext, maximizeBrowserPerformance);
        }

        // Temporary popups are rendered once, then suspended and removed on the next update
        for (Iterator<TmpPopup> i = tmpPopups.values().iterator(); i.hasNext();) {
            TmpPopup popup = i.next();
            // A temporary popup rendered in an earlier update is suspended and removed from the
            // map. One not yet rendered is written as a fragment now, and is removed on a later
            // update once it reports isRendered.
            if (popup.isRendered()) {
                popup.suspend();
                i.remove();
            }
            else {
                popup.renderInFragment(renderContext);
            }
        }
    }

    /**
     * Handles a remove request from the client. The popup is suspended but not added to
     * removedPopups, so no removal script is written for it. Returns null.
     */
    @ProcessAction("removePopup")
    public String processRemovePopup(ActionContext actionContext) throws IOException {
        PersistentPopup popup = popups.remove(actionContext.getParameter("id"));
        if (popup != null) {
            popup.suspend();
        }
        return null;
    }

    /**
     * Returns the path of the new permanent popup showing the custom time range view.
     */
    @ProcessAction("showTimeRangeView")
    public String processShowTimeRangeView(ActionContext actionContext) throws IOException {
        String viewId = TimeRangeUtils.getCustomTimeRangeViewId(actionContext);

        // Set up the view spaces so we can pick up the time range when filling in the dialog options
        actionContext.setViewComponent(nestedViewComponent);
        return createPopupWindow(actionContext, viewId, PopupType.permanent, null).getPath();
    }

    /**
     * The "timeRange" parameter is an index into the root's list of time ranges. For example, "2"
     * selects the third entry. A value that is not a number or is out of range throws. The
     * returned container path names what should be re-rendered.
     */
    @ProcessAction("setTimeRange")
    public String processSetTimeRange(@NotNull ActionContext actionContext) throws IOException {
        String index = actionContext.getParameter("timeRange");
        TimeRange timeRange = rootViewComponent.getTimeRanges().get(Integer.parseInt(index));
        updateTimeRange(actionContext, timeRange);

        return container.getPath();
    }

    @ProcessAction("setZonarTimeRange")
    public String processSetZonarTimeRange(@NotNull ActionContext actionContext) throws IOException {
        TimeRange oldTimeRange = actionContext.getTimeRange();
        // The new range always uses granularity -2, unless the current range has granularity -1,
        // in which case -1 is kept.
        long granularity = -2;

        if (oldTimeRange.getGranularity() == -1) {
            granularity = -1;
        }

        // "start" and "end" are epoch milliseconds. Long.parseLong throws on anything else.
        Date startTime = new Date(Long.parseLong(actionContext.getParameter("start")));
        String thumbEndParem = actionContext.getParameter("end");
        TimeRange newTimeRange;

        // An end of "NOW" produces a last-N-minutes range measured back from the request
        // timestamp, with the minutes truncated. For example, 1,770,000 ms between start and
        // timestamp gives 29 minutes.
        if ("NOW".equals(thumbEndParem)) {

            long millis = actionContext.getTimestamp().getTimeInMillis() - startTime.getTime();
            int minutes = (int) (millis / 60000);

            newTimeRange = new LastNTimeRange(LastNTimeRange.Unit.minute, minutes, granularity);
        }
        else {
            // Any other end value is parsed as epoch milliseconds into a fixed custom range.
            Date endTime = new Date(Long.parseLong(actionContext.getParameter("end")));

            newTimeRange = new CustomTimeRange(startTime, endTime, granularity);
        }
        updateTimeRange(actionContext, newTimeRange);

        return container.getPath();
    }

    @ProcessAction("setCustomTimeRange")
    public String processSetCustomTimeRange(@NotNull ActionContext actionContext) throws IOException {

        /*
         * Recompute the timerange based on the form's info;
         * it's replaced by a new custom timerange
         */
        try {
            Date from, to;

            // Only whether the flag parameter is present matters; its value is ignored. The same
            // rule applies to "endsWithNow".
            if (actionContext.getParameter("startsWithEarliest") != null) {
                from = TimeRange.EARLIEST_START_DATE;
            }
            else {
                from = parseDate(actionContext, "from");
            }
            if (actionContext.getParameter("endsWithNow") != null) {
                to = TimeRange.NOW;
            }
            else {
                to = parseDate(actionContext, "to");
            }
            // A missing or non-numeric "granularity" throws NumberFormatException, which the
            // ParseException handler below does not catch.
            long granularity = Long.parseLong(actionContext.getParameter("granularity"));

            CustomTimeRange timeRange = new CustomTimeRange(from, to, granularity);
            updateTimeRange(actionContext, timeRange);
        }
        catch (ParseException e) {
            LOG.warn("Error parsing parameters", e);
        }
        return container.getPath();
    }

    @ProcessAction("freezeTimeRange")
    public String processFreezeTimeRange(ActionContext actionContext) throws IOException {
        // Replaces the root's current time range with the frozen form that TimeRangeUtils.freeze
        // builds from it.
        updateTimeRange(actionContext, TimeRangeUtils.freeze(rootViewComponent.getTimeRange(), actionContext));
        return container.getPath();
    }

    @ProcessAction("thawTimeRange")
    public String processThawTimeRange(ActionContext actionContext) throws IOException {
        // The range to restore is taken from the first non-null of these: the session's
        // "previousTimeRange", the user option "timeRange", or the LastNTimeRange default.
        TimeRange previous = (TimeRange) portalSession.getContext().get("previousTimeRange");
        if (previous == null) {
            previous = (TimeRange) userSettings.getOptions().get("timeRange");
            if (previous == null) {
                previous = LastNTimeRange.getDefault();
            }
        }
        updateTimeRange(actionContext, previous);
        return container.getPath();
    }

    /**
     * Every time-range action ends here. The nested view component is made current before the
     * context is read, so the "timeRange" write and the contextUpdated notice both apply to it.
     */
    private void updateTimeRange(ActionContext actionContext, TimeRange timeRange) {
        actionContext.setViewComponent(nestedViewComponent);
        // Notify that the time range has changed
        actionContext.getContext().put("timeRange", timeRange);
        nestedViewComponent.contextUpdated(actionContext, null);
    }

    @NotNull
    private static Date parseDate(@NotNull ComponentContext componentContext,
                                  @NotNull String prefix) throws ParseException {
        // The parameter name is built from the prefix. For example, "from" reads "fromDate". The
        // assertion only runs when assertions are enabled.
        String d = componentContext.getParameter(prefix + "Date");
        assert d != null : prefix + "Date paremeter shouldn't be null";
        return TimeRangeUtils.parseDateTime(d, componentContext);
    }

    /**
     * Relies on updateMenu having created the edit dialog and on the view being non-null. On
     * validation errors it renders this component's "errors" part. Otherwise it refreshes the view
     * strings, stores the module, and returns the container path.
     */
    @ProcessAction("editViewProperties")
    public String processEditViewProperties(ActionContext actionContext) throws IOException {
        View view = getViewComponent().getView();
        assert view != null;

        boolean needsFullRefresh = editViewPropertiesDialog.updateView(actionContext, view);

        // When errors exist, the module is not stored and the container is not refreshed.
        if (!actionContext.getErrors().isEmpty()) {
            actionContext.setPart("errors");
            return path;
        }

        ((AbstractView) view).updateStrings();

        Module module;
        try {
            module = view.getModule();
            assert module != null : "The module shouldn't be null";
            // A store failure is logged and then rethrown to the caller, so the action fails.
            ModuleManager.storeModule(module);
        }
        catch (IOException e) {
            LOG.error("Error storing module", e);
            throw e;
        }

        // Changes the dialog marks as needing it make the next render a full one through the
        // "wcf.forceFullRender" attribute.
        if (needsFullRefresh) {
            actionContext.setAttribute("wcf.forceFullRender", Boolean.TRUE);
        }
        return container.getPath();
    }

    @RenderPart("popupRemover")
    public void renderPopupRemover(@NotNull FragmentContext fragmentContext) throws IOException {
        Writer scriptOut = fragmentContext.getScriptOut();
        renderPopupRemoverScript(scriptOut);
        fragmentContext.setContentType("text/xml; charset=UTF-8");
        Writer out = fragmentContext.getOut();
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>");
        RenderUtils.renderScript(out, scriptOut, true);
        out.write("</fragment>");
    }

    @RenderPart("metricHistoryPoints")
    public void getMetricHistoryPoints(@NotNull FragmentContext fragmentContext) throws IOException {
        // Both bounds are epoch milliseconds from the request. They select the timeline window to
        // draw.
        Date startTime = new Date(Long.parseLong(fragmentContext.getParameter("start")));
        Date endTime = new Date(Long.parseLong(fragmentContext.getParameter("end")));

        MetricHelper mHelper = createHistoryPoints(fragmentContext, startTime, endTime);

        // When there is no page metric configuration, or the metric cannot be evaluated, nothing
        // is written at all, not even the XML header.
        if (mHelper == null) {
            return;
        }

        fragmentContext.setContentType("text/xml; charset=UTF-8");

        Writer out = fragmentContext.getOut();
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n").append("<metric-history>");

        // The metric helper writes the history lines between the metric-history tags.
        mHelper.outputHistoryLinesXML(out);

        out.append("</metric-history>");
    }

    @RenderPart("eventsPoints")
    public void getEventsPoints(@NotNull FragmentContext fragmentContext) throws IOException {
        Date startTime = new Date(Long.parseLong(fragmentContext.getParameter("start")));
        Date endTime = new Date(Long.parseLong(fragmentContext.getParameter("end")));

        List<EventPoint> eventsPoints = createEventsPoints(fragmentContext, startTime, endTime);
        if (eventsPoints == null || eventsPoints.isEmpty()) { return; }

        // The background colour of the theme's "zonar-track" style is optional. When it is set, it
        // is written as both a canvas and a VML colour attribute.
        ThemeObject trackStyle = fragmentContext.getTheme().get("", "/theme/style[@name=\"zonar-track\"]");
        Color bgColor = null;
        if (trackStyle != null) {
            bgColor = trackStyle.getColor("background-color");
        }

        fragmentContext.setContentType("text/xml; charset=UTF-8");
        Writer out = fragmentContext.getOut();
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n").append("<events");

        if (bgColor != null) {
            out.append(" background-canvas-color=\"")
               .append(ColorUtils.toRGBColorString(bgColor)).append("\"")
               .append(" background-vml-color=\"")
               .append(ColorUtils.fromColor(bgColor)).append("\"");
        }
        out.append(">");

        for (EventPoint ep : eventsPoints) {
            Double timeX = ep.getTimeX();
            // Points without an x position are skipped. Each remaining point writes x in seconds
            // from the range start, plus its colour in both formats when it has one.
            if (timeX != null) {
                out.append("<point x=\"").append(timeX.toString()).append("\"");
                if (ep.color != null) {
                    out.append(" canvas-color=\"")
                       .append(ColorUtils.toRGBColorString(ep.color)).append("\"")
                       .append(" vml-color=\"")
                       .append(ColorUtils.fromColor(ep.color)).append("\"");
                }
                out.append("/>");
            }
        }

        out.append("</events>");
    }

    @RenderPart("timelineDataImage")
    public void renderTimelineDataImage(@NotNull FragmentContext fragmentContext) throws IOException {
        Date startTime = new Date(Long.parseLong(fragmentContext.getParameter("start")));
        Date endTime = new Date(Long.parseLong(fragmentContext.getParameter("end")));

        MetricHelper mHelper = createHistoryPoints(fragmentContext, startTime, endTime);
        List<EventPoint> eventsPoints = createEventsPoints(fragmentContext, startTime, endTime);

        if (mHelper == null &&
              (eventsPoints == null || eventsPoints.isEmpty())) {
            return;
        }

        // Image width and height come from request parameters. A missing or non-numeric value
        // throws.
        Integer imgW = Integer.parseInt(fragmentContext.getParameter("imgWidth"));
        Integer imgH = Integer.parseInt(fragmentContext.getParameter("imgHeight"));

        fragmentContext.setContentType("text/xml; charset=UTF-8");

        BufferedImage img = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_ARGB);

        if (mHelper != null) {
            mHelper.outputHistoryLinesImage(img, imgW, imgH);
        }

        // Event dots are drawn after the metric lines, so they sit on top of them.
        renderEventsPointsImage(fragmentContext, eventsPoints, img, imgW, imgH, startTime, endTime);

        ByteArrayOutputStream bytesOS = new ByteArrayOutputStream();

        try {
            ComponentUtils.getPNGEncoder().getEncoder().encode(img, bytesOS);
        }
        catch (EncoderException ee) {
            LOG.error("Error rendering metric history line as png image", ee);
        }

        fragmentContext.renderBinary("image/png", bytesOS.toByteArray());
    }

    /**
     * Returns null when page options, "pageMetric" or its evaluated metric is missing, or when
     * evaluating the metric fails. On every path after the push, the nested view component is
     * popped again before returning.
     */
    @Nullable
    protected MetricHelper createHistoryPoints(@NotNull FragmentContext fragmentContext,
                                               @NotNull Date startTime,
                                               @NotNull Date endTime) {
        ConfigDataObject pageOptions = ComponentUtils.getPageOptions(nestedViewComponent);
        if (pageOptions == null) return null;

        ConfigDataObject pageMetric = (ConfigDataObject) pageOptions.get("pageMetric");
        if (pageMetric == null) return null;

        fragmentContext.pushViewComponent(nestedViewComponent);
        Object metricBoundObj = pageMetric.get("metric");
        DataObject metric = null;
        // The metric is evaluated only when it is bound as a RuntimeValue. Any other value leaves
        // it null, and the method returns null.
        if (metricBoundObj instanceof RuntimeValue) {
            try {
                metric = (DataObject) ((RuntimeValue)metricBoundObj).getValue(fragmentContext);
            } catch (RuntimeValueException rve) {
                LOG.error("Could not evaluate metric property of page options' page metric", rve);
                fragmentContext.popViewComponent();
                return null;
            }
        }
        if (metric == null) {
            fragmentContext.popViewComponent();
            return null;
        }
        MetricValueName metricValue = (MetricValueName) pageMetric.getEnum("metricValue");
        RuntimeValue peRV = (RuntimeValue) pageMetric.get("paletteEntry");
        PaletteEntry pe = null;
        if (peRV != null) {
            try {
                pe = (PaletteEntry) peRV.getValue(fragmentContext);
            } catch (RuntimeValueException rve) {
                // A palette entry that fails to evaluate is only logged. The helper is then built
                // with no palette entry.
                LOG.error("Could not evaluate palette entry property of page options' page metric", rve);
            }
        }

        fragmentContext.popViewComponent();
        // Keeps the current range's granularity and maximum point count, but uses the requested
        // start and end and the request timestamp.
        SpecificTimeRange existingSTR = TimeRangeUtils.getSpecificTimeRange(fragmentContext);
        SpecificTimeRange str = new SpecificTimeRange(startTime, endTime, existingSTR.getGranularity(), existingSTR.getMaxPoints(), fragmentContext.getTimestamp().getTime());

        MetricHelper mHelper = new MetricHelper(metric, pe, false);
        mHelper.createHistoryLines(fragmentContext, str, startTime, metricValue);

        return mHelper;
    }

    /**
     * Returns null when page options, "pageEvents" or the events list is missing or empty, or when
     * evaluating the list fails. Otherwise it returns one point for each event at or after
     * startTime that has a time; the list can be empty.
     */
    @Nullable
    protected List<EventPoint> createEventsPoints(@NotNull FragmentContext fragmentContext,
                                                  @NotNull Date startTime,
                                                  @NotNull Date endTime) {
        ConfigDataObject pageOptions = ComponentUtils.getPageOptions(nestedViewComponent);
        if (pageOptions == null) return null;

        ConfigDataObject pageEvents = (ConfigDataObject) pageOptions.get("pageEvents");
        if (pageEvents == null) return null;

        fragmentContext.pushViewComponent(nestedViewComponent);

        TimeRange existingTR = fragmentContext.getTimeRange();
        // Events and their times are evaluated over the requested window, using the granularity of
        // the current time range.
        TimeRange tr = new CustomTimeRange(startTime, endTime, existingTR.getGranularity());

        Object eventsBoundObj = pageEvents.get("events");
        List<DataObject> events = null;
        if (eventsBoundObj instanceof RuntimeValue) {
            try {
                @SuppressWarnings("unchecked")
                List<DataObject> tmp = (List<DataObject>) ((RuntimeValue)eventsBoundObj).getValue(fragmentContext, tr);
                events = tmp;
            } catch (RuntimeValueException rve) {
                LOG.error("Could not evaluate events property of page options' page events", rve);
                fragmentContext.popViewComponent();
                return null;
            }
        }
        if (events == null || events.isEmpty()) {
            fragmentContext.popViewComponent();
            return null;
        }

        // Both values are read per event while "currentEvent" is set. When "time" is not
        // configured, no event yields a point.
        RuntimeValue timeRV = (RuntimeValue) pageEvents.get("time");
        RuntimeValue severityRV = (RuntimeValue) pageEvents.get("severity");

        long rangeStartTime = startTime.getTime();

        List<EventPoint> eventsPoints = new ArrayList<EventPoint>();
        for (DataObject event : events) {
            // Expose the current event to the runtime value evaluation
            fragmentContext.getContext().put("currentEvent", event);

            if (timeRV != null) {
                try {
                    Date time = (Date) timeRV.getValue(fragmentContext, tr);
                    // A null time, or a time before the window start, skips the event. Times after
                    // endTime are still kept.
                    if (time == null || time.before(startTime)) { continue; }

                    // x is seconds from the window start. For example, an event 90,500 ms after
                    // the start gets x = 90.5.
                    double x = ((time.getTime() - rangeStartTime) / 1000.0);
                    EventPoint ep = new EventPoint();
                    ep.setTimeX(x);

                    // Severity stays at none when no severity is configured or evaluation fails,
                    // and the dot colour is taken from that severity.
                    Severity severity = Severity.none;
                    if (severityRV != null) {
                        try {
                            severity = Severity.computeSeverity(severityRV, fragmentContext);
                        } catch (RuntimeValueException rve) {
                            LOG.warn("problem evaluating timeline object severity", rve);
                        }
                    }
                    ep.setColor(severity.getColor(fragmentContext));
                    eventsPoints.add(ep);
                } catch (RuntimeValueException rve) {
                    LOG.error("Could not evaluate time property of page options' page events", rve);
                    // An event whose time cannot be evaluated is logged and skipped; the others
                    // are still processed.
                    continue;
                }
            }
        }

        fragmentContext.popViewComponent();
        return eventsPoints;
    }

    /**
     * Draws each event as a small dot on a light halo along the bottom edge of the image, placed
     * horizontally by its time. Does nothing for a null or empty list.
     */
    private static void renderEventsPointsImage(ComponentContext componentContext,
                                         List<EventPoint> eventsPoints,
                                         Image img,
                                         int imgW, int imgH,
                                         Date startTime,
                                         Date endTime) {
        if (eventsPoints == null || eventsPoints.isEmpty()) { return; }

        Graphics2D gc = (Graphics2D) img.getGraphics();
        gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);

        ThemeObject trackStyle = componentContext.getTheme().get("", "/theme/style[@name=\"zonar-track\"]");
        Color bgColor = null;
        if (trackStyle != null) {
            bgColor = trackStyle.getColor("background-color");
        }

        // fullTime is the window length in seconds, and wRatio is pixels per second. For example,
        // a 600-pixel image over 3,600 seconds gives about 0.167, so an event at x = 1,800 lands
        // at pixel 300.
        double fullTime = ((endTime.getTime() - startTime.getTime()) / 1000.0);
        double wRatio = (imgW / fullTime);

        double dotSize = 3.0;
        double bgDotSize = 5.0;

        double dotRadius = dotSize / 2.0;
        double bgDotRadius = bgDotSize / 2.0;
        double bottomPad = 2.0;

        // With an image height of 20, the halo spans 13 to 18 and the dot spans 14 to 17. Both are
        // centred at 15.5, two pixels above the bottom.
        double bgDotY = imgH - bgDotSize - bottomPad;
        double dotY = imgH - dotSize - bottomPad - (bgDotRadius - dotRadius);

        for (EventPoint ep : eventsPoints) {
            Double x = ep.getTimeX();

            if (x != null) {
                if (bgColor != null) {
                    gc.setColor(bgColor);
                    // The halo is drawn only when the theme sets a track background colour. It is
                    // centred on the same x as the dot.
                    gc.fill(new Ellipse2D.Double(x * wRatio - bgDotRadius,
                                                 bgDotY,
                                                 bgDotSize, bgDotSize));
                }
                gc.setColor(ep.color);
                gc.fill(new Ellipse2D.Double(x * wRatio - dotRadius, dotY,
                                             dotSize, dotSize));
            }
        }
        // Releases the graphics context after all dots are drawn.
        gc.dispose();
    }

    /**
     * Produces the body of the properties popup that propertiesOption opens. It shows the view
     * name, the page links entry when available, and whatever renderEditOptions adds. Assumes the
     * nested view is non-null.
     */
    @RenderPart("properties")
    public void renderProperties(FragmentContext fragmentContext) throws IOException {
        View view = getViewComponent().getView();

        Locale locale = fragmentContext.getLocale();
        String contextPath = fragmentContext.getContextPath();

        Writer out = fragmentContext.getOut();
        out.append("<div><label>");
        // The display name is HTML-escaped, because it is written straight into the markup.
        StringEscapeUtils.escapeHtml(out, view.getDisplayName(locale));
        out.append("</label></div>" +
                   "<div class=\"fieldBlock\">" +
                   "<label>")
           .append(Constants.I18N.getHtmlString(locale, "actions"))
           .append("</label>" +
                   "</div>" +
                   "<div style=\"margin-left: 1em\">");
        // The links entry appears only when a qualified id was supplied at construction.
        if (pageLinks != null) {
            out.append("<div>")
                    .append("<a href=\"#\" onclick=\"return Portal.showViewLinksDialog('")
                    .append(pageLinks.getPath())
                    .append("')\">")
                    .append(Constants.I18N.getHtmlString(locale, "pageLinks..."))
                    .append("</a>")
                    .append("</div>");
        }
        renderEditOptions(out, locale, contextPath);
        out.append("</div>");
    }

    /**
     * The part chosen by processEditViewProperties when the dialog reports validation errors.
     */
    @RenderPart("errors")
    public void renderErrors(FragmentContext fragmentContext) throws IOException {
        ComponentUtils.renderErrorsList(fragmentContext, fragmentContext.getErrors());
    }

    /**
     * Full render of the page body. It clears the temporary popup and removed-popup state, then
     * writes the optional scroll pane and decoration wrappers, the body element and the delegate's
     * content. Wrappers are closed in reverse order.
     */
    public void render(@NotNull RenderContext renderContext) throws IOException {
        // Remove any temporary popups
        for (TmpPopup popup : tmpPopups.values()) {
            // Each temporary popup is suspended before the map is cleared, so none of them
            // survives a full render.
            popup.suspend();
        }
        tmpPopups.clear();
        removedPopups.clear();

        View view = nestedViewComponent.getView();
        if (view != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Rendering top level view: " + view.getId() + " \"" + view.getDisplayName() + '"');
            }
        }

        renderContext.pushViewComponent(nestedViewComponent);

        String cguid = nestedComponent.getGuid();

        Writer out = renderContext.getOut();
        boolean scrollpane = false;
        boolean pageDecoration = false;
        // Without the body wrapper, no scroll pane, decoration or "rootWindow" class is written.
        if (enableBodyWrapper) {
            nestedViewComponent.loadPageLevelScrollbars();
            Scrollbars scrollbars = nestedViewComponent.getScrollbars();
            // Without configured scrollbars, the body gets a sizing-pane script. With "hidden", no
            // scroll-pane div is written. Any other setting gets its style plus a ScrollPane
            // script.
            if (scrollbars == null) {
                scrollpane = true;
                out.append("<div id=\"").append(cguid).append("_sp\" style=\"position: relative;\">");

                Writer scriptOut = renderContext.getScriptOut();
                ComponentUtils.renderSizingPane(scriptOut, cguid, nestedViewComponent);
            }
            else if (scrollbars != Scrollbars.hidden) {
                scrollpane = true;
                out.append("<div id=\"").append(cguid).append("_sp\" style=\"position: relative;");
                ComponentUtils.renderScrollbarsStyle(out, nestedViewComponent);
                out.append("\">");
                Writer scriptOut = renderContext.getScriptOut();
                scriptOut.append("new ScrollPane('")
                         .append(cguid)
                         .append("_sp')\n");
            }

            ConfigDataObject pageOptions = ComponentUtils.getPageOptions(nestedViewComponent);
            ConfigDataObject pageStyleOptions = pageOptions == null ? null : pageOptions.getDataObject("pageStyleOptions");
            PageStyle pageStyle = null;
            if (pageStyleOptions != null) {
                pageStyle = (PageStyle) pageStyleOptions.getEnum("style");
            }

            // Only the "descriptive" page style adds the BorderLayout wrapper, with the decoration
            // in its north area. The body then gets the "center" class.
            if (pageStyle == PageStyle.descriptive) {
                pageDecoration = true;
                renderContext.getScriptOut()
                        .append("new BorderLayout('").append(cguid).append("_wrapper');\n");
                out.append("<div id=\"").append(cguid).append("_wrapper\">" +
                           "<div id=\"pageDecoration\" class=\"north\">");

                renderDecoration(renderContext, pageStyleOptions);

                out.append("</div>");
            }
        }

        // A view that is a form renders as a form element, unless the render context is read-only.
        boolean form = nestedViewComponent.isForm() && !renderContext.isReadOnly();
        String element = form ? "form" : "div";
        out.append("<").append(element)
           .append(" id=\"").append(cguid).append("_componentBody")
           .append("\" class=\"componentBody");
        if (enableBodyWrapper) {
            out.append(" rootWindow");
        }

        if (pageDecoration) {
            out.append(" center");
        }

        // The style attribute is left open here. The calls that follow, down to the closing quote
        // and bracket below, write into the opening tag before it is closed.
        out.append("\" style=\"position: relative; overflow: hidden; ");
        renderTopLevelElementStyle(renderContext);

        if (nestedViewComponent.getBackground(renderContext) != null) {
            nestedComponent.renderBackgroundCSS(renderContext);
        }

        if (form) {
            ComponentUtils.renderFormAction(out, renderContext.getContextPath(), nestedComponent);
        }

        ComponentUtils.renderQAInfo(renderContext, nestedViewComponent);

        out.append("\">");

        nestedComponent.render(renderContext);

        // Popped before the closing tags are written. The remaining output does not depend on the
        // nested view component.
        renderContext.popViewComponent();

        out.append("</").append(element).append(">");

        if (scrollpane) {
            out.append("</div>");
        }

        if (pageDecoration) {
            out.append("</div>");
        }
    }

    /**
     * Renders only persistent popups. Temporary ones appear only through renderChangedComponents.
     */
    public void renderPopups(RenderContext renderContext) throws IOException {
        for (Component component : popups.values()) {
            component.render(renderContext);
        }
    }

    /**
     * Suspends the nested delegate and every persistent popup. Temporary popups and panel
     * components are not suspended here.
     */
    public void suspend() {
        nestedComponent.suspend();

        for (PersistentPopup popup : popups.values()) {
            popup.suspend();
        }
    }

    /**
     * Writes the edit-properties link only while the dialog exists, that is, after updateMenu
     * found the view editable.
     */
    protected void renderEditOptions(Writer out, Locale locale, String contextPath) throws IOException {
        if (editViewPropertiesDialog != null) {
            out.append("<div>")
                    .append("<a href=\"#\" onclick=\"return Portal.editViewPropertiesDialog('")
                    .append(editViewPropertiesDialog.getPath())
                    .append("')\">")
                    .append(Constants.I18N.getHtmlString(locale, "editBasicProperties..."))
                    .append("</a>")
                    .append("</div>");
        }
    }

    // Helpers
    private static void populatePanel(FramePanel panel, Map<String, PanelComponent> components) {
        // Sections are added in map order, which is the order the panel components were created
        // in.
        for (PanelComponent pc : components.values()) {
            panel.addSection(pc);
        }
    }

    /**
     * Each panel component is rendered as a fragment, with its own view component pushed for the
     * duration and popped afterwards.
     */
    private static void renderSidePanelComponents(RenderContext renderContext, Map<String, PanelComponent> components,
                                                  boolean maximizeBrowserPerformance) throws IOException {
        for (PanelComponent pc : components.values()) {
            renderContext.pushViewComponent(pc.getViewComponent());
            pc.renderInFragment(renderContext, maximizeBrowserPerformance);
            renderContext.popViewComponent();
        }
    }

    /**
     * Hook that lets subclasses add CSS declarations inside the body element's open style
     * attribute.
     */
    protected void renderTopLevelElementStyle(RenderContext renderContext) throws IOException {
        // Default does nothing.
    }

    /**
     * Call order matters: the root is initialised first, then the nested view component is read
     * from it, then the delegate is built. The assertion guards against a second call.
     */
    protected void init(@NotNull Window window, @NotNull PageState pageState) {
        assert nestedComponent == null : "Invalid assumption that init is called only once";
        rootViewComponent.init(window, pageState);
        nestedViewComponent = rootViewComponent.getNestedViewComponent();
        nestedComponent = AjaxDelegateFactory.create(this, nestedViewComponent);
        View view = nestedViewComponent.getView();
        // A null view means there was a problem setting up the view
        if (view != null) {
            createAllPanelComponents();
            // The listener is registered only for a real view, so viewChanged never fires for a
            // page that failed to load.
            view.addListener(this);
        }
    }

    /**
     * Shows an error delegate for the given message key and arguments instead of the view. No
     * panel components are created and no view listener is registered.
     */
    protected void initWithError(@NotNull String viewId, @NotNull String messageKey, @NotNull Object... arguments) {
        assert nestedComponent == null : "Invalid assumption that initWithError is called only once";
        rootViewComponent.initWithError(viewId);
        nestedViewComponent = rootViewComponent.getNestedViewComponent();
        nestedComponent = new ErrorAjaxDelegate(nestedViewComponent, this, messageKey, arguments);
    }

    protected void addCommonOptions(ComponentContext componentContext, Map<String, MenuSection> sections) {
       // Adds a "viewFeed" option only for views with the feed purpose. For example, context path
       // "/app" and qualified id "m.v" open "/app/feed/m.v".
       View view = nestedViewComponent.getView();
       if (view == null) return;
       if (view.hasPurpose(View.Purpose.feed)) {
           sections.get("actions").addOption(new ScriptMenuOption("viewFeed", Constants.I18N,
                   "window.open('" + componentContext.getContextPath() + "/feed" + '/' + view.getFullyQualifiedId() + "')"));
       }
    }

    /**
     * Ids are "popup" plus the shared counter. Dwell and temporary types go into tmpPopups;
     * permanent and modal types go into popups. For any other type no map receives a popup and
     * null is returned.
     */
    private BasePopupWindow createPopupWindow(PopupType type, ViewComponent viewComponent) {
        String popupId = "popup" + (popupCounter++);
        BasePopupWindow popupWindow = null;
        switch (type) {
            case dwell:
            case temporary:
                TmpPopup tp = new TmpPopup(this, popupId, type, viewComponent);
                tmpPopups.put(popupId, tp);
                popupWindow = tp;
                break;
            case permanent:
            case modal:
                PersistentPopup pp = new PersistentPopup(this, popupId, type, viewComponent);
                popups.put(popupId, pp);
                popupWindow = pp;
                break;
        }
        return popupWindow;
    }

    @NotNull
    protected SavedState loadSavedState(@NotNull View view) {
        String viewId = view.getFullyQualifiedId();
        // Persistence is off when the user option "disablePersistence" is true, or when the view
        // has no fully qualified id.
        boolean disablePersistence = (Boolean) userSettings.getOptions().get("disablePersistence") || viewId == null;
        SavedState state = disablePersistence ? null : portalSession.getState(viewId);
        // A new state built from the view's default component configuration is stored in the
        // session only when persistence is on. Otherwise it uses the key "tmp" and is not kept.
        if (state == null) {
            ConfigDataObject config = ConfigDataUtils.createComponentConfig(view.getComponentId());
            state = new SavedState(disablePersistence ? "tmp" : viewId,
                    new ViewStateImpl(view.getTimestamp(), config));
            if (!disablePersistence) {
                portalSession.addState(state);
            }
        } else {
            // An existing session state is marked as touched and returned unchanged.
            state.touch();
        }
        return state;
    }

    public void viewChanged(@NotNull ViewEvent event) {
        // The delegate is rebuilt only when the root reports that it replaced its nested view
        // component. Panel components are recreated on every change and receive new "pc" ids.
        if (rootViewComponent.handleViewChanged()) {
            nestedViewComponent = rootViewComponent.getNestedViewComponent();
            nestedComponent = AjaxDelegateFactory.create(this, nestedViewComponent);
        }
        createAllPanelComponents();
    }

    private void createAllPanelComponents() {
        // Panel components are built only when the container is a Frame. Otherwise both panel maps
        // are left as they are.
        if (container instanceof Frame) {
            createPanelComponents(nestedViewComponent.getNavigationPanelComponents(), navComponents);
            createPanelComponents(nestedViewComponent.getPagePanelComponents(), pageComponents);
        }
    }

    private void createPanelComponents(Collection<ViewComponent> panelComponents, Map<String, PanelComponent> map) {
        // Clearing first means panel ids from before a view change no longer resolve in
        // getComponent.
        map.clear();
        for (ViewComponent vc : panelComponents) {
            String pid = "pc" + (popupCounter++);
            PanelComponent component = new PanelComponent(this, pid, vc);
            map.put(pid, component);
        }
    }

    /**
     * Writes a table with an optional large page icon spanning two rows, the page title, and an
     * optional description row. Both render and renderDecorationIfChanged use it.
     */
    private void renderDecoration(@NotNull RenderContext renderContext,
                                  @NotNull ConfigDataObject pageStyleOptions) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<table cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">" +
                   "<tbody>" +
                   "<tr valign=\"top\">");
        IconReference ref = (IconReference) nestedViewComponent.getConfiguration().get("icon");
        IconUtils.ImageDetails d = null;
        try {
            // When the icon definition cannot be found, the icon cell is simply left out.
            d = IconUtils.getImageDetails(renderContext, ref == null ? null : (Icon) ref.getEntity(), IconSize.large);
        }
        catch (DefinitionNotFoundException e) {
            // Intentionally ignore
        }
        if (d != null) {
            // The alt value is closed by the next attribute. With width 32 and height 32 the tag
            // reads alt="" width="32" height="32" class="pageIcon". A width or height that is not
            // positive is omitted.
            out.append("<td rowspan=\"2\" width=\"1\">" +
                       "<img src=\"").append(CustomURLHandler.checkAndProcessIfNeeded(renderContext, d.getImageReference().getImageString())).append("\" " +
                       "alt=\"");
            int width = d.getWidth();
            if (width > 0) {
                out.append("\" width=\"").append(String.valueOf(width));
            }
            int height = d.getHeight();
            if (height > 0) {
                out.append("\" height=\"").append(String.valueOf(height));
            }
            out.append("\" class=\"pageIcon\"/>" +
                       "</td>");
        }
         out.append("<td>" +
                    "<div class=\"heading1 pageTitle\">");
        nestedComponent.renderPageTitle(renderContext);
        out.append("</div>" +
                   "</td>" +
                   "</tr>");

        // A description that fails to evaluate shows an error naming the property and the view. A
        // null description writes no row.
        DataPoint dp = PropertyAccessor.getDataPoint(renderContext, pageStyleOptions, "description");
        if (dp.getException() != null) {
            Locale locale = renderContext.getLocale();
            View view = nestedViewComponent.getView();
            out.append("<tr>" +
                       "<td>" +
                       "<div class=\"pageDescription errorMessage\">")
               .append(Constants.I18N.getHtmlString(
                       locale,
                       "errorEvaluatingProperty",
                       pageStyleOptions.getType().getProperty("description").getName(locale),
                       view.getDisplayName(locale)))
               .append("</div>" +
                       "</td>" +
                       "</tr>");
        } else if (!dp.isNull()) {
            out.append("<tr>" +
                       "<td>" +
                       "<div class=\"pageDescription\">");
            dp.renderHTML(renderContext, out);
            out.append("</div>" +
                       "</td>" +
                       "</tr>");
        }
        out.append("</tbody>" +
                   "</table>");
    }

    /**
     * For the descriptive style only, wraps the decoration in a title element aimed at the
     * "pageDecoration" element that render creates, so the client can replace it in place.
     */
    private void renderDecorationIfChanged(@NotNull RenderContext renderContext) throws IOException {
        ConfigDataObject pageOptions = ComponentUtils.getPageOptions(nestedViewComponent);
        ConfigDataObject pageStyleOptions = pageOptions == null ? null : pageOptions.getDataObject("pageStyleOptions");
        PageStyle pageStyle = null;
        if (pageStyleOptions != null) {
            pageStyle = (PageStyle) pageStyleOptions.getEnum("style");
        }
        if (pageStyle == PageStyle.descriptive) {
            Writer out = renderContext.getOut();
            out.append("<title target=\"pageDecoration\"><![CDATA[");
            renderDecoration(renderContext, pageStyleOptions);
            out.append("]]></title>");
        }
    }

    /**
     * Writes one client "remove" call per pending popup GUID, then clears the set so each removal
     * is sent only once.
     */
    private void renderPopupRemoverScript(@NotNull Writer scriptOut) throws IOException {
        for (String componentId : removedPopups) {
            scriptOut.append("Component.invoke('").append(componentId).append("', 'remove');\n");
        }
        removedPopups.clear();
    }

    /**
     * A collapsible section in a frame's side panel. It wraps one view component through its own
     * ajax delegate and acts as the container for that delegate.
     */
    private static class PanelComponent extends BaseCollapsible implements Container, ChildComponent, TimestampProvider {
        private final BaseRootComponent container;
        private final AjaxDelegate ajaxDelegate;

        public PanelComponent(BaseRootComponent container, String id, ViewComponent viewComponent) {
            // Created under the root component's path. The two null arguments and false are passed
            // through to the collapsible unchanged.
            super(container.getPath(), id, null, null, false);
            this.container = container;
            ajaxDelegate = AjaxDelegateFactory.create(this, viewComponent);
        }

        public ViewComponent getViewComponent() {
            return ajaxDelegate.getViewComponent();
        }

        @NotNull
        public String getPath() {
            return path;
        }

        /**
         * Returns the single ajax delegate for any id it is asked for.
         */
        @Nullable
        public Component getComponent(@NotNull String componentId) {
            // TODO: handle popups along with other sub-components
            return ajaxDelegate;
        }

        public Container getContainer() {
            return container;
        }

        /**
         * Uses the timestamp of the root's nested delegate, so every panel shares the page's time.
         */
        @NotNull
        public Calendar getTimestamp() {
            return container.getAjaxDelegate().getTimestamp();
        }

        /**
         * The label id ends in "_componentTitle", the same target that renderInFragment replaces
         * on partial updates. The title text is HTML-escaped.
         */
        @Override
        protected void renderTitle(@NotNull RenderContext renderContext) throws IOException {
            ViewComponent vc = ajaxDelegate.getViewComponent();
            renderContext.setViewComponent(vc);
            Writer out = renderContext.getOut();
            out.append("<label id=\"")
               .append(ajaxDelegate.getGuid())
               .append("_componentTitle")
               .append("\">");
            StringEscapeUtils.escapeHtml(out, vc.getTitleText(renderContext));
            out.append("</label>");
        }

        /**
         * Like the root body, it renders a form element for form views. Unlike the root, it does
         * not check for read-only mode.
         */
        @Override
        protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
            ViewComponent viewComponent = ajaxDelegate.getViewComponent();
            renderContext.setViewComponent(viewComponent);
            Writer out = renderContext.getOut();

            boolean form = viewComponent.isForm();
            String element = form ? "form" : "div";
            out.append("<").append(element)
                    .append(" id=\"").append(ajaxDelegate.getGuid()).append("_componentBody")
                    .append("\" class=\"componentBody");

            if (form) {
                ComponentUtils.renderFormAction(out, renderContext.getContextPath(), ajaxDelegate);
            }

            ComponentUtils.renderQAInfo(renderContext, viewComponent);

            out.append("\">");

            ajaxDelegate.render(renderContext);
            out.append("</").append(element).append(">");
        }

        /**
         * Sends the escaped title as a replacement for the label, then lets the delegate render
         * its contents only if they have changed.
         */
        public void renderInFragment(RenderContext renderContext, boolean maximizeBrowserPerformance) throws IOException {
            Writer out = renderContext.getOut();
            out.append("<title target=\"")
               .append(ajaxDelegate.getGuid())
               .append("_componentTitle")
               .append("\"><![CDATA[");

            StringEscapeUtils.escapeHtml(out, ajaxDelegate.getViewComponent().getTitleText(renderContext));
            out.append("]]></title>");

            ajaxDelegate.renderContentsIfChanged(renderContext, maximizeBrowserPerformance);
        }
    }


    /**
     * The root view component used by this class. It passes context changes on to persistent
     * popups and includes them in its structure node. setPopups must be called before
     * updateContext or getStructureNode; the outer constructor does this.
     */
    public static class RootViewComponentForAjax extends BaseRootViewComponent {
        private Map<String, PersistentPopup> popups;

        public RootViewComponentForAjax(String id, Context context) {
            super(id, context);
        }

        public void setPopups(Map<String, PersistentPopup> popups) {
            this.popups = popups;
        }

        /**
         * Drops the cached time ranges on every view change. It rebuilds the nested view component
         * only when the context was legacy and the new view no longer uses a legacy context, and
         * returns true only in that case.
         */
        public boolean handleViewChanged() {
            timeRanges = null;
            if (legacyContext && !nestedViewComponent.getView().isLegacyContext()) {
                legacyContext = false;
                nestedViewComponent = new ViewComponentBuilder(this, nestedViewComponent.getWindow()).build();
                return true;
            }
            return false;
        }

        @Override
        public void updateContext(@NotNull ComponentContext componentContext, @NotNull UpdateQueue updateQueue) {
            // Push changes on to popup components as well.
            Context tmp = componentContext.getContext();
            super.updateContext(componentContext, updateQueue);

            for (PopupWindow p : popups.values()) {
                componentContext.setContext(tmp);
                ((BaseViewComponent) p.getNestedComponent().getViewComponent()).applyContextChangesNew(componentContext,
                        updateQueue);
            }
        }

        @Override
        @NotNull
        public StructureNode getStructureNode() {
            // A new structure node is built on each call, covering the nested view component and
            // the current persistent popups.
            return new RootStructureNode(nestedViewComponent, popups);
        }
    }

    // A pair containing the event's color and time, used in timeline rendering
    private static class EventPoint {
        /**
         * The colour can be null, in which case the dot is drawn with a null colour and the
         * fragment writes no colour attributes. The time x is seconds from the window start, or
         * null.
         */
        protected Color color;
        protected Double timeX;

        public void setColor(@Nullable Color color) {
            this.color = color;
        }

        @Nullable
        public Color getColor() {
            return this.color;
        }

        public void setTimeX(@Nullable Double timeX) {
            this.timeX = timeX;
        }

        @Nullable
        public Double getTimeX() {
            return this.timeX;
        }
    }
}
