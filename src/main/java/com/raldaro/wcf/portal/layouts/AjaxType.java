/*
 * Renders a portal layout that shows one view chosen for the current object's type, with an
 * optional selector for the other matching views: a popup menu, tabs, a drop-down, a split pane
 * with a view table, a bare view list, or nothing. On a full render `renderComponent` snapshots
 * the shown type, delegate and view list into the `last*` fields and draws the markup through
 * `FullRenderer`. On later incremental renders `renderChildrenIfChanged` compares those snapshots
 * with the live state and either redraws the whole fragment or uses `ConditionalRenderer` to patch
 * only the changed regions. Action handlers switch views, persist the split-pane divider, or
 * follow a view into a popup or a drilldown. Selector widgets are rebuilt lazily: `typeChanged`
 * only sets a flag, and `updateItems` must run at the start of each render to consume it.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewInfo;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.HistoryFrame;
import com.raldaro.wcf.portal.MenuBar;
import com.raldaro.wcf.portal.PopupWindow;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.RootViewComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.listview.ListModel;
import com.raldaro.wcf.portal.components.listview.ListView;
import com.raldaro.wcf.portal.components.menu.MenuBarImpl;
import com.raldaro.wcf.portal.components.menu.PopupMenu;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class AjaxType extends BaseAjaxSwitchable<TypeLayout> {
    private static final Log LOG = LogFactory.getLog(AjaxType.class);

    /**
     * Component id under which `getComponent` exposes the view table; it is also the id given to
     * the `ListView` built in `updateSelectors`.
     */
    protected static final String VIEWTABLE = "viewtable";
    protected static final String POSITION_PROPERTY = "dividerPosition";
    private static final String SELECT_TAB_ACTION = "selectTab";
    private static final String TAB_ID_PARAMETER = "id";
    private static final String VIEW_PART = "view";

    /**
     * Holds the menu bar only in menu mode with a non-null view list; it is null in every other
     * case, which the renderers use as the signal to fall back to the plain component.
     */
    protected MenuBar menuBar;
    /**
     * Set by `typeChanged` and cleared by `updateItems`, so the selectors are rebuilt at most once
     * per type change and only when the next render happens.
     */
    private boolean shouldUpdateSelectors;
    /**
     * Split-pane divider position, loaded from configuration at construction and updated by the
     * `positionChanged` action. It may be null, in which case the splitter script receives the
     * text "null".
     */
    private String position;
    /**
     * True only when the selector mode is navpanel, the layout sits directly under a
     * `RootViewComponent`, and this instance's container is not itself the root. In that case the
     * view list is rendered in place of the view and a private guid is used.
     */
    private final boolean inNavPanel;
    private final String navPanelGuid;
    /**
     * Both renderers are inner instances, so they read and write this object's `last*` fields,
     * `menuBar`, `position` and `inNavPanel` directly.
     */
    private final TypeRenderer fullRenderer = new FullRenderer();
    private final TypeRenderer conditionalRenderer = new ConditionalRenderer();

    /**
     * The type, delegate and view list last sent to the client. The conditional paths compare
     * these snapshots against the live values to decide what to redraw.
     */
    protected Type lastType;
    protected AjaxDelegate lastComponent;
    private List<ViewInfo> lastInfos;

    public AjaxType(TypeLayout viewComponent, Container container) {
        super(viewComponent, container);

        position = getConfiguration().getString(POSITION_PROPERTY);
        // The `&&` chain evaluates the selector mode first, so the container checks only matter in
        // navpanel mode.
        inNavPanel = viewComponent.selector == TypeLayout.SelectorMode.navpanel &&
                viewComponent.getContainer() instanceof RootViewComponent && !(container instanceof RootComponent);
        // The id is derived from the identity hash, so it stays fixed for the life of this
        // instance but differs between instances.
        navPanelGuid = inNavPanel ? "w" + this.hashCode() : null;
    }

    @Override
    @NotNull
    public String getGuid() {
        return inNavPanel ? navPanelGuid : super.getGuid();
    }

    /**
     * Resolves the fixed id "viewtable" to the layout's current view table, which may be null when
     * no table selector exists. Every other id is delegated to the base class.
     */
    @Override
    public Component getComponent(@NotNull String componentId) {
        if (VIEWTABLE.equals(componentId)) {
            return viewComponent.viewTable;
        } else {
            return super.getComponent(componentId);
        }
    }

    /**
     * Performs a full render. It first brings the selectors up to date, then writes either an
     * error (no input object), a "no matching view" message (no delegate), or the
     * selector-specific markup from `FullRenderer`.
     */
    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        updateItems(renderContext);

        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        // When there is no input object, the `last*` snapshots are left untouched. A later
        // incremental render will therefore still see the previous state.
        if (viewComponent.currentObject == null) {
            I18n i18n = getI18n();
            out.append("<div class=\"errorMessage\">")
                    .append(i18n.getString(locale, "inputObjectNotSet"))
                    .append("</div>");
        } else {
            // These snapshots must be taken before rendering, because the conditional renderer
            // later compares against them to detect changes.
            lastType = viewComponent.currentType;
            lastComponent = currentDelegate;
            lastInfos = viewComponent.infos;

            if (lastComponent == null) {
                out.append("<div class=\"errorMessage\">");
                renderViewNotFoundMessage(out, locale);
                out.append("</div>");
            } else {
                fullRenderer.render(renderContext, lastComponent, false);
            }
        }
    }

    /**
     * Uses the selected child view's title whenever a view is actually shown inside a visible
     * selector. List-only mode, navpanel placement, a missing object or a missing component fall
     * back to the layout's own title.
     */
    @Override
    public void renderTitle(@NotNull RenderContext renderContext, @NotNull Appendable out, boolean allowAction) throws IOException {
        if (viewComponent.selector != TypeLayout.SelectorMode.listonly && !inNavPanel && viewComponent.currentObject != null &&
                viewComponent.currentComponent != null) {
            renderChildTitle(renderContext, out, allowAction);
        } else {
            super.renderTitle(renderContext, out, allowAction);
        }
    }

    /**
     * Chooses between three outcomes. A different delegate triggers a full fragment re-render. The
     * same non-null delegate gets a per-mode patch. With no delegate at all, the not-found message
     * is replaced only when the type has changed since the last render.
     */
    @Override
    public void renderChildrenIfChanged(@NotNull RenderContext renderContext, boolean maximizeBrowserPerformance)
            throws IOException {
        // This must precede the comparison below, because refiltering can change
        // `currentDelegate`.
        updateItems(renderContext);

        if (lastComponent != currentDelegate) {
            renderInFragment(renderContext);
        } else if (currentDelegate != null) {
            conditionalRenderer.render(renderContext, currentDelegate, maximizeBrowserPerformance);
        } else {
            // Both the old and the new delegate are null here. Updating `lastType` ensures the
            // message is resent only once per type change rather than on every poll.
            if (lastType != viewComponent.currentType) {
                lastType = viewComponent.currentType;

                Writer out = renderContext.getOut();
                // The `<html target=... release="true">` envelope with CDATA content is the
                // fragment format the conditional paths use to replace the element whose id is the
                // target.
                out.append("<html target=\"").append(getGuid()).append("_componentBody").
                        append("\" release=\"true\"><![CDATA[");

                out.append("<div class=\"errorMessage\">");
                renderViewNotFoundMessage(out, renderContext.getLocale());
                out.append("</div>");

                out.append("]]></html>\n");
            }

            // The monitor is registered on every branch that does not re-render the whole
            // fragment, so later changes are still picked up.
            registerMonitor(renderContext);
        }
    }

    /**
     * Switches to the view with the given id and requests a full page render. The table and
     * drop-down selectors fire this action.
     */
    @ProcessAction("setView")
    public String processSetView(ActionContext actionContext) {
        viewComponent.setCurrentView(actionContext, actionContext.getParameter("id"));
        return getFullPageRenderPath();
    }

    /**
     * Tab switch: changes the view, then asks for only the "view" part to be rendered, which
     * `renderView` handles, rather than the full page.
     */
    @ProcessAction(SELECT_TAB_ACTION)
    public String processSelectView(ActionContext actionContext) {
        String componentId = actionContext.getParameter(TAB_ID_PARAMETER);
        assert componentId != null : "Missing parameter " + TAB_ID_PARAMETER;
        viewComponent.setCurrentView(actionContext, componentId);
        actionContext.setPart(VIEW_PART);
        return path;
    }

    /**
     * Renders just the selected view for a tab switch. The styles and scripts collected while
     * rendering are flushed into the same output, because this part is delivered without the rest
     * of the page.
     */
    @RenderPart(VIEW_PART)
    public void renderView(FragmentContext fragmentContext) throws IOException {
        assert currentDelegate != null : "The current component shouldn't be null";
        renderCurrentComponent(fragmentContext, currentDelegate, "maximized", null, true);

        Writer out = fragmentContext.getOut();
        RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
        RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
    }

    /**
     * Persists the divider position the client reports so later full renders of the split pane
     * restore it. It returns null rather than a render path.
     */
    @ProcessAction("positionChanged")
    public String processPositionChanged(ActionContext actionContext) throws IOException {
        position = actionContext.getParameter("position");
        getConfiguration().set(POSITION_PROPERTY, position);
        return null;
    }

    /**
     * Follows a view chosen from the list-only selector. The requested id is mapped through the
     * user's view mappings and resolved. The view's purposes then decide between a popup and a
     * drilldown, and the current object is passed as the view's primary input when the types fit.
     */
    @ProcessAction("autoFlow")
    public String handleAutoFlow(ActionContext actionContext) throws IOException {
        RootComponent rootComponent = getRootComponent();

        String orig_id = actionContext.getParameter("id");
        assert orig_id != null : "The id parameter should not be null";
        String view_id = rootComponent.getUserSettings().getViewMapping(orig_id);
        View view;
        try {
            // An unresolvable id is only logged, and the action returns null with nothing opened.
            view = ModuleManager.getResolvedView(view_id);
        } catch (DefinitionNotFoundException dnfe) {
            LOG.warn("View ID \"" + orig_id + "\" (mapped to \"" + view_id + "\") was not found.", dnfe);
            return null;
        }

        Set<View.Purpose> purposes = view.getPurposes();
        boolean isPopup = false;
        // These defaults mean a drilldown: `isPopup` stays false and `type` is ignored unless a
        // popup branch below sets it.
        PopupType type = PopupType.permanent;
        // Decide between a popup and a drilldown based on purposes
        if (purposes.contains(View.Purpose.summary) || purposes.contains(View.Purpose.menu)) {
            // Summary or menu views open as temporary popups, and this check wins over all others.
            // Because `&&` binds tighter than `||`, the page/dashboard/portal exclusions apply
            // only to pagelet. For example, {portlet, page} still becomes a permanent popup, while
            // {pagelet, page} falls through to a drilldown.
            isPopup = true;
            type = PopupType.temporary;
        } else if (purposes.contains(View.Purpose.dialog) || purposes.contains(View.Purpose.portlet) ||
                purposes.contains(View.Purpose.pagelet) && !purposes.contains(View.Purpose.page) && !purposes.contains(View.Purpose.dashboard) &&
                        !purposes.contains(View.Purpose.portal)) {
            isPopup = true;
            type = PopupType.permanent;
        }

        Context context = actionContext.getContext();
        ContextInput primaryContextInput = view.getPrimaryContextInput();
        if (primaryContextInput != null) {
            String key = primaryContextInput.getName();
            Type inputType = primaryContextInput.getValueType();
            assert inputType != null;
            // The current object is placed under the input's name only if the current type is
            // assignable to the declared input type. Otherwise the target opens without that input
            // and a warning is logged.
            if (TypeSupport.isAssignableFrom(inputType, viewComponent.currentType)) {
                context.put(key, viewComponent.currentObject);
            } else {
                assert primaryContextInput.getValueType() != null;
                LOG.warn("View \"" + view.getFullyQualifiedId() + "\" (target of a tagged flow) has a primary input of type " +
                        inputType.getQualifiedName() + " but the current object has type " + viewComponent.currentType.getQualifiedName());
            }
        } else {
            LOG.warn("View \"" + view.getFullyQualifiedId() + "\" does not have a primary input.");
        }

        // A popup is created from the root with the mapped view id and the prepared context, and
        // its path is returned for rendering.
        if (isPopup) {
            PopupWindow popup = rootComponent.createPopupWindow(actionContext, view_id, type, context);
            return popup.getPath();
        } else {
            // A drilldown needs the root's container to be a `HistoryFrame`; the cast fails
            // otherwise. A new root for the target view is pushed onto the history and told its
            // context changed, and the frame's container path is returned so the whole frame
            // redraws.
            HistoryFrame historyFrame = (HistoryFrame)rootComponent.getContainer();
            rootComponent = historyFrame.createRootComponent(view_id);
            historyFrame.getHistory().drilldown(rootComponent);
            rootComponent.getRootViewComponent().contextUpdated(actionContext, null);
            return historyFrame.getContainer().getPath();
        }
    }

    /**
     * Only flags the change. The selector objects are rebuilt by `updateItems` during the next
     * render, where a render context is available.
     */
    @Override
    public void typeChanged() {
    	shouldUpdateSelectors = true;
    }

    /**
     * Must run before any render reads `viewComponent.infos`, `currentDelegate`, `menuBar` or
     * `viewTable`. Refiltering runs first because it can change the list of views the selectors
     * are built from.
     */
    private void updateItems(RenderContext renderContext) {
        // Clearing each flag before doing the work means one request performs each step at most
        // once.
        if (viewComponent.needsRefiltering) {
            viewComponent.needsRefiltering = false;
            viewComponent.selectWindowForCurrentType(renderContext);
        }
        if (shouldUpdateSelectors) {
            shouldUpdateSelectors = false;
            updateSelectors(renderContext);
        }
    }

    /**
     * Rebuilds selector objects from the current view list. At most one of `menuBar` and
     * `viewTable` ends up non-null, and all of them are cleared when the list is null. Tabs,
     * dropdown and none modes build nothing here, because they render from `lastInfos` directly.
     */
    private void updateSelectors(ComponentContext componentContext) {
        List<ViewInfo> infos = viewComponent.infos;
        if (infos == null) {
            menuBar = null;
            viewComponent.viewMenu = null;
            viewComponent.viewTable = null;
        } else {
            if (viewComponent.selector == TypeLayout.SelectorMode.menu) {
                viewComponent.viewMenu = PopupMenu.createOtherViewsMenu(componentContext, path, infos);
                // The menu bar id is `<guid>_menu`, the same id as the north div
                // `FullRenderer.renderMenu` writes and the target `ConditionalRenderer.renderMenu`
                // replaces.
                menuBar = new MenuBarImpl(getGuid() + "_menu");
                menuBar.addOption(viewComponent.viewMenu);
                viewComponent.viewTable = null;
            } else if (viewComponent.selector == TypeLayout.SelectorMode.table || viewComponent.selector == TypeLayout.SelectorMode.navpanel ||
                    viewComponent.selector == TypeLayout.SelectorMode.listonly) {
                viewComponent.viewTable = new ListView<ViewInfo>(path, VIEWTABLE, new ViewInfoListModel(infos));
                String function;
                // In list-only mode a click fires `autoFlow` and passes the browser event along.
                // The table and navpanel modes fire `setView`, which switches the view inside this
                // layout.
                if (viewComponent.selector == TypeLayout.SelectorMode.listonly) {
                    function = "function(id, text, node, e) { Portal.fireAction('" + path + "', '_action=autoFlow&id=' + id, e); }";
                } else {
                    function = "function(id) { Portal.fireAction('" + path + "', '_action=setView&id=' + id); }";
                }
                viewComponent.viewTable.setOption("onSelect", function);
                // Selection highlighting is turned off in the table.
                viewComponent.viewTable.setOption("highlightSelected", "false");
                menuBar = null;
                viewComponent.viewMenu = null;
            } else {
                menuBar = null;
                viewComponent.viewMenu = null;
                viewComponent.viewTable = null;
            }
        }
    }

    /**
     * Picks the list or single-object message key from `currentIsList` and passes the current
     * type's name as the argument. `currentType` must therefore be non-null here.
     */
    private void renderViewNotFoundMessage(Writer out, Locale locale) throws IOException {
        I18n i18n = getI18n();
        String msgKey = viewComponent.currentIsList ? "noMatchingViewForListOfType" : "noMatchingViewForType";
        out.append(i18n.getString(locale, msgKey, viewComponent.currentType.getName()));
    }

    /**
     * Adapts the list of matching views to the `ListView` model. Each node is a `ViewInfo` and its
     * id is the view id.
     */
    private static class ViewInfoListModel implements ListModel<ViewInfo> {
        protected Collection<ViewInfo> infos;

        public ViewInfoListModel(List<ViewInfo> views) {
            // The list is copied into a new `ArrayList`, so later changes to the layout's list
            // object do not alter the rows this table shows.
            infos = new ArrayList<ViewInfo>(views);
        }

        /**
         * Linear search by view id. It returns the first match, or null if no view has that id.
         */
        public ViewInfo getNode(@NotNull String nodeId) {
            for (ViewInfo info : infos) {
                if (nodeId.equals(info.getViewId())) {
                    return info;
                }
            }
            return null;
        }

        @NotNull
        public Collection<ViewInfo> getNodes(@NotNull ComponentContext componentContext) {
            return infos;
        }

        @NotNull
        public String getUniqueId(@NotNull ViewInfo node) {
            return node.getViewId();
        }

        @NotNull
        public String getText(@NotNull ViewInfo node, ComponentContext componentContext) {
            return node.getDisplayName(componentContext.getLocale());
        }

        /**
         * The tooltip is the view's context help in the request locale.
         */
        public String getTooltip(@NotNull ViewInfo node, @NotNull ComponentContext componentContext) {
            return node.getView().getContextHelp(componentContext.getLocale());
        }

        @NotNull
        public String getEmptyMessage(@NotNull Locale locale) {
            return Constants.I18N.getString(locale, "noMatchingViews");
        }

        @NotNull
        public String[] getStyles(@NotNull ViewInfo node) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }
    }

    /**
     * Maps the selector mode to one of six rendering strategies. Subclasses decide whether to emit
     * full markup or incremental patches.
     */
    private abstract class TypeRenderer {
        protected void render(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent, boolean maximizeBrowserPerformance)
                throws IOException {
            TypeLayout.SelectorMode selector = viewComponent.selector;
            // Checked first, so a navpanel-placed layout always shows its list, even though
            // navpanel mode otherwise shows the component alone.
            if (selector == TypeLayout.SelectorMode.listonly || inNavPanel) {
                renderList(renderContext, currentComponent, maximizeBrowserPerformance);
            } else if (selector == TypeLayout.SelectorMode.none || selector == TypeLayout.SelectorMode.navpanel ||
                    renderContext.isReadOnly()) {
                // Read-only contexts drop menu, tab, drop-down and table selectors and show only
                // the component. List-only is not affected, because it was matched above.
                renderComponentOnly(renderContext, currentComponent, maximizeBrowserPerformance);
            } else if (selector == TypeLayout.SelectorMode.menu) {
                renderMenu(renderContext, currentComponent, maximizeBrowserPerformance);
            } else if (selector == TypeLayout.SelectorMode.tabs) {
                renderTabPanel(renderContext, currentComponent, maximizeBrowserPerformance);
            } else if (selector == TypeLayout.SelectorMode.dropdown) {
                renderDropDown(renderContext, currentComponent, maximizeBrowserPerformance);
            } else if (selector == TypeLayout.SelectorMode.table) {
                renderSplitter(renderContext, currentComponent, maximizeBrowserPerformance);
            } else {
                // Reached only by a selector value that no branch above handles.
                throw new IllegalStateException("Unknown selector: " + selector);
            }
        }

        protected abstract void renderList(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent,
                                           boolean maximizeBrowserPerformance) throws IOException;

        protected abstract void renderComponentOnly(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent,
                                                    boolean maximizeBrowserPerformance) throws IOException;

        protected abstract void renderMenu(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent,
                                           boolean maximizeBrowserPerformance) throws IOException;

        protected abstract void renderTabPanel(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent,
                                               boolean maximizeBrowserPerformance) throws IOException;

        protected abstract void renderDropDown(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent,
                                               boolean maximizeBrowserPerformance) throws IOException;

        protected abstract void renderSplitter(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent,
                                               boolean maximizeBrowserPerformance) throws IOException;

        /**
         * Renders the view table, wrapped in a 15px indent under the configured "label" property
         * when that property is not null. The caller must ensure `viewComponent.viewTable` is
         * non-null.
         */
        protected void renderViewTable(RenderContext renderContext) throws IOException {
            ConfigDataObject config = getConfiguration();
            DataPoint label = PropertyAccessor.getDataPoint(renderContext, config, "label");
            boolean hasLabel = !label.isNull();
            if (hasLabel) {
                Writer out = renderContext.getOut();
                label.renderHTML(renderContext, out);
                out.append("<div style=\"padding-left: 15px;\">");
            }

            viewComponent.viewTable.render(renderContext);

            if (hasLabel) {
                renderContext.getOut().append("</div>");
            }
        }
    }

    /**
     * Emits complete markup plus the client-side layout script for each selector mode. It is used
     * by `renderComponent`.
     */
    private class FullRenderer extends TypeRenderer {
        /**
         * In read-only mode nothing at all is written. Otherwise the body holds either the view
         * table or the not-found message when no table exists.
         */
        protected void renderList(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent,
                                  boolean maximizeBrowserPerformance) throws IOException {
            if (renderContext.isReadOnly()) {
                return;
            }

            // The body div id is built from the current component's guid rather than this layout's
            // guid.
            Writer out = renderContext.getOut();
            out.append("<div id=\"").append(currentComponent.getGuid()).append("_componentBody").
                    append("\" style=\"width: 100%;\">");
            if (viewComponent.viewTable == null) {
                renderViewNotFoundMessage(out, renderContext.getLocale());
            } else {
                renderViewTable(renderContext);
            }
            out.append("</div>");
        }

        /**
         * A `SimpleContainerLayout` script is attached to this layout's `_componentBody` element,
         * and the component is drawn in the "maximized" region.
         */
        protected void renderComponentOnly(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent,
                                           boolean maximizeBrowserPerformance) throws IOException {
            Writer scriptOut = renderContext.getScriptOut();
            scriptOut.append("new SimpleContainerLayout('").append(getGuid()).append("_componentBody").append("');\n");
            renderCurrentComponent(renderContext, currentComponent, "maximized", null, true);
        }

        protected void renderMenu(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent,
                                  boolean maximizeBrowserPerformance) throws IOException {
            // A null `menuBar` means there is no view list, so there is nothing to put in the menu
            // and only the component is drawn.
            if (menuBar == null) {
                renderComponentOnly(renderContext, currentComponent, false);
            } else {
                String guid = getGuid();
                Writer scriptOut = renderContext.getScriptOut();
                // The `BorderLayout` places the menu div in its north region and the component in
                // its center region.
                scriptOut.append("new BorderLayout('").append(guid).append("_componentBody").append("');\n");

                Writer out = renderContext.getOut();
                out.append("<div id=\"").append(guid).append("_menu\" class=\"north componentMenu\">");
                menuBar.render(renderContext);
                out.append("</div>");
                renderCurrentComponent(renderContext, currentComponent, "center", null, true);
            }
        }

        /**
         * Builds a `TabbedPane` script whose second argument is the current view's id, followed by
         * one tab per view. For example, views a and b with display names A and B produce
         * "[{id:'a', label:'A'}, {id:'b', label:'B'}]". Labels are JavaScript-escaped. Without a
         * view list, only the component is shown.
         */
        protected void renderTabPanel(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent,
                                      boolean maximizeBrowserPerformance) throws IOException {
            Writer scriptOut = renderContext.getScriptOut();
            if (lastInfos != null) {
                scriptOut.append("new TabbedPane('").append(getGuid()).append("_componentBody").append("', '").
                        append(currentComponent.getViewComponent().getView().getFullyQualifiedId()).append("', [");
                Locale locale = renderContext.getLocale();
                boolean first = true;
                for (ViewInfo info : lastInfos) {
                    if (first) {
                        first = false;
                    } else {
                        scriptOut.append(", ");
                    }
                    scriptOut.append("{id:'").append(info.getViewId()).append("', label:'");
                    StringEscapeUtils.escapeJavaScript(scriptOut, info.getDisplayName(locale));
                    scriptOut.append("'}");
                }
                // Tab content is loaded through `TabContainer.loadTab` using this layout's path.
                scriptOut.append("], {loader:TabContainer.loadTab, path:'").append(getPath()).append("'});\n");

                Writer out = renderContext.getOut();
                out.append("<div class=\"tabPanel\"></div>");
                out.append("<div id=\"").append(getGuid()).append("_type_layout").
                        append("\" class=\"tabPanelContainer contentsMargin maximized\">");
                // The current view is pre-rendered inside the tab container so the first tab shows
                // without an extra request.
                renderCurrentComponent(renderContext, currentComponent, "maximized", null, true);
                out.append("</div>");
            } else {
                scriptOut.append("new SimpleContainerLayout('").append(getGuid()).append("_componentBody").append("');");
                renderCurrentComponent(renderContext, currentComponent, "maximized", null, true);
            }
        }

        /**
         * Draws a select box of all views above the component, with the current view preselected.
         * Changing the selection fires `setView` with the chosen id.
         */
        protected void renderDropDown(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent,
                                      boolean maximizeBrowserPerformance) throws IOException {
            Writer scriptOut = renderContext.getScriptOut();
            Writer out = renderContext.getOut();

            String guid = getGuid();
            // The preselected id comes from the `currentDelegate` field, not from the
            // `currentComponent` parameter.
            String currentID = currentDelegate.getViewComponent().getViewId();

            if (lastInfos != null) {
                scriptOut.append("new BorderLayout('").append(guid).append("_componentBody").append("');\n");

                String[][] select_attrs = { { "onchange", "Portal.fireAction('" + path + "', '" + "_action" + "=setView&id=' + this.value)" }};
                Locale locale = renderContext.getLocale();
                out.append("<div id=\"").append(guid).append("_menu\" class=\"north\">");
                RenderUtils.renderSelectOpen(out, "viewsLabel", false, false, 1, select_attrs);
                for (ViewInfo info : lastInfos) {
                    String value = info.getViewId();
                    String text = info.getDisplayName(locale);

                    // Each option uses the view id as its value and the display name for both its
                    // text and its title argument.
                    RenderUtils.renderOption(out, value, text, text, value.equals(currentID));
                }
                RenderUtils.renderSelectClose(out);
                out.append("</div>");

                renderCurrentComponent(renderContext, currentComponent, "center", null, true);
            } else {
                scriptOut.append("new SimpleContainerLayout('").append(guid).append("_componentBody").append("');");
                renderCurrentComponent(renderContext, currentComponent, "maximized", null, true);
            }
        }

        /**
         * Draws a `VerticalSplitPane` holding the view table and the component. It falls back to
         * the component alone when there is no table.
         */
        protected void renderSplitter(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent,
                                      boolean maximizeBrowserPerformance) throws IOException {
            if (viewComponent.viewTable == null) {
                renderComponentOnly(renderContext, currentComponent, false);
            } else {
                ConfigDataObject config = getConfiguration();
                String side = config.getEnumValue("viewListPosition");
                // A missing setting, or "list-position-left", puts the list on the left; any other
                // value puts it on the right.
                boolean isLeftSide = side == null || "list-position-left".equals(side);

                String guid = getGuid();
                Writer scriptOut = renderContext.getScriptOut();
                scriptOut.append("new VerticalSplitPane('").append(guid).append("_componentBody").append("', '");
                // `String.valueOf` turns a null position into "null" before escaping, so the
                // script always receives a string literal.
                StringEscapeUtils.escapeJavaScript(scriptOut, String.valueOf(position));
                scriptOut.append("', '").append(getPath()).append("');\n");

                // The left pane is written first and the right pane second. The splitter script
                // expects its children in that order.
                renderSplitterPane(renderContext, currentComponent, guid, isLeftSide, true);
                renderSplitterPane(renderContext, currentComponent, guid, isLeftSide, false);
            }
        }

        /**
         * Writes one pane. The right pane's style starts with "display: none".
         */
        private void renderSplitterPane(RenderContext renderContext, AjaxDelegate currentComponent, String guid, boolean isLeftSide, boolean left)
                throws IOException {
            Writer out = renderContext.getOut();
            String display = left ? "" : " display: none;";
            // The XOR puts the component in the pane opposite the list. For example, with
            // `isLeftSide` true, the left call (true ^ true = false) writes the table and the
            // right call (true ^ false = true) writes the component.
            if (isLeftSide ^ left) {
                renderCurrentComponent(renderContext, currentComponent, null, display, true);
            } else {
                out.append("<div id=\"").append(guid).append("_table\" style=\"overflow: auto;").append(display).append("\">");
                renderViewTable(renderContext);
                out.append("</div>");
            }
        }
    }

    /**
     * Produces incremental updates for an unchanged delegate. Each mode compares `lastInfos` with
     * the current list and either patches single regions or falls back to re-rendering the whole
     * fragment. Whenever a mode does not re-render the whole fragment, it registers the monitor
     * again.
     */
    private class ConditionalRenderer extends TypeRenderer {
        protected void renderList(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent, boolean maximizeBrowserPerformance)
                throws IOException {
            if (renderContext.isReadOnly()) {
                return;
            }

            List<ViewInfo> infos = viewComponent.infos;
            // Null-safe comparison: the list counts as changed if exactly one side is null, or if
            // both are non-null and unequal. `lastInfos` is updated here so the same change is
            // sent only once.
            if (lastInfos == null ? infos != null : !lastInfos.equals(infos)) {
                lastInfos = infos;
                if (infos == null) {
                    Writer out = renderContext.getOut();
                    out.append("<html target=\"").append(getGuid()).append("_componentBody").
                            append("\" release=\"true\"><![CDATA[");
                    renderViewNotFoundMessage(out, renderContext.getLocale());
                    out.append("]]></html>\n");
                } else {
                    renderViewTableInFragment(renderContext, "_componentBody");
                }
            }
            // Registered even in read-only mode... no, read-only returned above; here it is
            // registered on every non-read-only call, whether or not anything was patched.
            registerMonitor(renderContext);
        }

        protected void renderComponentOnly(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent, boolean maximizeBrowserPerformance)
                throws IOException {
            renderCurrentComponentIfChanged(renderContext, maximizeBrowserPerformance, currentComponent);
            registerMonitor(renderContext);
        }

        protected void renderMenu(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent, boolean maximizeBrowserPerformance)
                throws IOException {
            List<ViewInfo> infos = viewComponent.infos;
            // Only a switch between having and not having a view list requires a new layout,
            // because the border layout appears or disappears. Other list changes just redraw the
            // menu region below.
            if (lastInfos == null ? infos != null : infos == null) {
                renderInFragment(renderContext);
            } else {
                renderCurrentComponentIfChanged(renderContext, maximizeBrowserPerformance, currentComponent);

                // `menuBar` is checked first, so the `equals` call is skipped when there is no
                // menu. The whole menu bar is resent into the `<guid>_menu` element.
                if (menuBar != null && !lastInfos.equals(infos)) {
                    Writer out = renderContext.getOut();
                    out.append("<html target=\"").append(getGuid()).append("_menu").
                            append("\" release=\"true\"><![CDATA[");
                    menuBar.render(renderContext);
                    out.append("]]></html>\n");
                }

                registerMonitor(renderContext);
            }
        }

        /**
         * Tab labels are baked into the `TabbedPane` script, so any change to the view list
         * re-renders the whole fragment. An unchanged list only updates the component.
         */
        protected void renderTabPanel(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent, boolean maximizeBrowserPerformance)
                throws IOException {
            List<ViewInfo> infos = viewComponent.infos;
            if (lastInfos == null ? infos != null : !lastInfos.equals(infos)) {
                renderInFragment(renderContext);
            } else {
                renderCurrentComponentIfChanged(renderContext, maximizeBrowserPerformance, currentComponent);
                registerMonitor(renderContext);
            }
        }

        /**
         * The options are written into the select markup, so any change to the list requires a
         * full fragment render.
         */
        protected void renderDropDown(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent, boolean maximizeBrowserPerformance)
                throws IOException {
            List<ViewInfo> infos = viewComponent.infos;
            if (lastInfos == null ? infos != null : !lastInfos.equals(infos)) {
                renderInFragment(renderContext);
            } else {
                renderCurrentComponentIfChanged(renderContext, maximizeBrowserPerformance, currentComponent);
                registerMonitor(renderContext);
            }
        }

        /**
         * As in menu mode, only a change in whether a list exists rebuilds the split pane.
         * Otherwise the component is patched, and the `<guid>_table` pane is replaced when its
         * contents differ.
         */
        protected void renderSplitter(@NotNull RenderContext renderContext, @NotNull AjaxDelegate currentComponent, boolean maximizeBrowserPerformance)
                throws IOException {
            List<ViewInfo> infos = viewComponent.infos;
            if (lastInfos == null ? infos != null : infos == null) {
                renderInFragment(renderContext);
            } else {
                renderCurrentComponentIfChanged(renderContext, maximizeBrowserPerformance, currentComponent);

                if (viewComponent.viewTable != null && !lastInfos.equals(infos)) {
                    renderViewTableInFragment(renderContext, "_table");
                }

                registerMonitor(renderContext);
            }
        }

        /**
         * Wraps `renderViewTable` in the replace-by-id envelope, targeting this layout's guid plus
         * the given suffix: `_componentBody` for list mode, `_table` for the split pane.
         */
        private void renderViewTableInFragment(RenderContext renderContext, String suffix) throws IOException {
            Writer out = renderContext.getOut();
            out.append("<html target=\"").append(getGuid()).append(suffix).append("\" release=\"true\"><![CDATA[");
            renderViewTable(renderContext);
            out.append("]]></html>\n");
        }
    }
}
