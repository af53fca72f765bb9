package com.raldaro.forge.ui.views.atomic.switchables;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseEventEmitter;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.runtime.ViewFactory;
import com.raldaro.forge.ui.core.util.ActionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The TabManager allows to manage a set of user provided tabs. There is only one visible at a time
 */
public class TabManager extends BaseSwitchable {
    private static final Log LOG = LogFactory.getLog(TabManager.class);
    /**
     * The type for the Tab interface.
     */
    private static final Type TAB_TYPE = (Type) NameRegistry.getObject("forge.ui.core.TabPane");

    /**
     * The definition type for all tab manager styles
     */
    public static final Type STYLE_TYPE = (Type) NameRegistry.getObject("forge.ui.views.tabmanager.TabStyle");

    /**
     * The top level tab manager style to use as a default value
     */
    public static final Structure TOP_LEVEL_STYLE = (Structure) TabManager.STYLE_TYPE.get("TOP_LEVEL");

    /**
     * Facilitates re-render tab labels or tab contents.
     */
    private enum RenderItem {

        /**
         * Re-render all tab labels.
         */
        labels,

        /**
         * Render current tab content.
         */
        view,
    }

    /**
     * The list of tab views.
     */
    private List<EntityDefinition> tabs = Collections.emptyList();

    /**
     * The methods to get the labels of the tabs.
     */
    private List<Method> labelMethods = Collections.emptyList();

    /**
     * The current tab labels.
     */
    private List<Object> labelValues;

    /**
     * The current index of the selected tab.
     */
    private int currentIndex;

    /**
     * Last input that was passed to updateViewInput
     */
    private Object currentInput;

    /**
     * Specifies what parts to re-render on withing TabManager.
     */
    private final Collection<RenderItem> renderItems = EnumSet.noneOf(RenderItem.class);

    /**
     * The tabs style.
     */
    private Structure style = TOP_LEVEL_STYLE;

    /**
     * Construct a new instance that is a child of its parent container, but not
     * part of layout. The list of tabs is initialized to an empty list.
     *
     * @param type      the type information for the view
     * @param id        the unique identifier of the view in its container
     * @param container the parent container, used for tracking
     */
    public TabManager(@NotNull final Type type,
                      @NotNull final String id,
                      @NotNull final Container container) {
        super(type, id, container);
        this.currentIndex = 0;
    }

    private void setCurrentIndex(final int currentIndex) {
        // The same index or an out-of-range one is ignored, so with no tabs every call does
        // nothing.
        if (this.currentIndex == currentIndex || currentIndex < 0 || currentIndex >= tabs.size()) {
            // invalid index range or the same tab is set
            return;
        }
        this.currentIndex = currentIndex;
        // Only the content is re-rendered, since the labels do not depend on the selection. The
        // new pane gets the last input.
        this.repaint(EnumSet.of(RenderItem.view));
        createTabPane(true);
    }

    @ActionHandler
    public void setCurrentIndex(@NotNull final Map<String, ?> args) {
        // "index" must be a Number. A missing entry throws NullPointerException.
        final int newIndex = ((Number) args.get("index")).intValue();
        setCurrentIndex(newIndex);
    }

    @Override
    protected void setImpl(@NotNull final Property property,
                           @NotNull final String propertyName,
                           @Nullable final Object value) {
        if ("tabs".equals(propertyName)) {
            // reset the tab bar and the currently active tab, update the current tab index
            // in the UI.
            // Careful to not recreate existing active tab.

            boolean rebuild = true;
            final List<EntityDefinition> tabViews = (List<EntityDefinition>) value;
            if (tabViews == null || tabViews.isEmpty()) {
                tabs = Collections.emptyList();
                labelMethods = Collections.emptyList();
                currentIndex = 0;
            } else {
                // The active tab is remembered so it can be kept if the new list still holds that
                // same instance (matched by ==). For example, with [A, B, C] and B active, a new
                // list [B, C] gives index 0 and B's pane is not recreated.
                final EntityDefinition currentTab = tabs.isEmpty() ? null : tabs.get(currentIndex);

                // If the active tab is gone, selection falls back to the first kept tab.
                currentIndex = 0;
                tabs = new ArrayList<EntityDefinition>(tabViews.size());
                labelMethods = new ArrayList<Method>(tabViews.size());
                for (final EntityDefinition v : tabViews) {
                    // Entries that are not tab panes, or lack a concrete renderLabel, are dropped
                    // with a warning. This keeps tabs and labelMethods parallel, index for index.
                    if (TAB_TYPE.isAssignableFrom(v)) {
                        final Method method = v.getType().getMethod("renderLabel");
                        if (method == null) {
                            LOG.warn("Missing renderLabel method in " + v.getResolvablePath());
                        } else if (method.get("abstract") == Boolean.TRUE) {
                            LOG.warn("The renderLabel method in " + v.getResolvablePath() + " is abstract");
                        } else {
                            if (currentTab == v) {
                                currentIndex = tabs.size();
                                rebuild = false;
                            }
                            tabs.add(v);
                            labelMethods.add(method);
                        }
                    } else {
                        final Type superType = v.getSuperType();
                        assert (superType != null) : "The super type should not be null";
                        LOG.warn("Found tab view " + v.getResolvablePath() + " is of an unexpected type, expecting " + TAB_TYPE.getResolvablePath() + ", but got " + superType.getResolvablePath());
                    }
                }
            }
            // fix the current index (if possible) and update the labels
            this.repaint();
            // When the active pane survives, only the labels are re-evaluated, with the last
            // input.
            if (rebuild) {
                // A rebuilt pane does not receive currentInput here. When tabs are empty, it
                // leaves no current view.
                createTabPane(false);
            } else {
                evaluateViewLabels(currentInput);
            }
        } else if ("currentIndex".equals(propertyName)) {
            // Null means the first tab. Like any index, it is ignored when already current.
            setCurrentIndex(value == null ? 0 : ((Number) value).intValue());
        } else if ("currentTab".equals(propertyName)) {
            if (value == null) {
                return;
            }
            final EntityDefinition selected = (EntityDefinition) value;
            final int index = tabs.indexOf(selected);
            // A tab not in the current list, compared by equals, leaves the selection unchanged.
            if (index == -1) {
                LOG.warn("The requested tab " + selected.getResolvablePath() + " is not in the current set of tabs.");
            } else {
                setCurrentIndex(index);
            }
        } else if ("style".equals(propertyName)) {
            // Null restores the top-level style.
            this.style = value == null ? TOP_LEVEL_STYLE : (Structure) value;
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    public void repaint() {
        // A plain repaint marks both labels and content for the next getViewData.
        this.repaint(EnumSet.allOf(RenderItem.class));
    }

    @Override
    @NotNull
    public Map<String, ?> getClientSpec() {
        final Map<String, Object> clientSpec = buildClientSpec("TabManager");
        final Map<String, Object> config = new HashMap<>();
        config.put("style", style.get("cssClass"));
        clientSpec.put("config", config);
        return clientSpec;
    }

    @Override
    protected Object getViewData() {
        final Map<String, Object> data = new HashMap<String, Object>();
        data.put("currentIndex", currentIndex);
        // currentIndex is always sent. Content and labels are sent only when marked.
        if (renderItems.contains(RenderItem.view)) {
            if (this.current == null) {
                data.put("empty", Boolean.TRUE);
            } else {
                data.put("spec", current.getClientSpec());
            }
        }
        if (renderItems.contains(RenderItem.labels)) {
            if (labelValues == null) {
                // Labels that were never evaluated are computed now with null input.
                evaluateViewLabels(null);
            }
            data.put("labels", labelValues);
        }
        // The marks are cleared, so each part is sent once per repaint request.
        renderItems.clear();
        return data.isEmpty() ? null : data;
    }

    private void evaluateViewLabels(@Nullable final Object input) {
        final int count = tabs.size();
        labelValues = new ArrayList<Object>(count);
        for (int i = 0; i < count; ++i) {
            final Method method = labelMethods.get(i);
            try {
                // A failing renderLabel is logged and adds a null label for that tab.
                labelValues.add(method.invoke(tabs.get(i), null, container, input));
            } catch (final InvocationException ie) {
                LOG.warn("Error executing renderLabel", ie);
                labelValues.add(null);
            }
        }
    }

    @Override
    public void updateViewInput(@Nullable final Object input) {
        // Only the labels are marked. The input is kept for later label evaluation and for panes
        // created on tab switches.
        this.repaint(EnumSet.of(RenderItem.labels));
        currentInput = input;
        evaluateViewLabels(input);
        // + update currently active child viewer.
        if (current != null) {
            ((BaseEventEmitter) current).emitEvent("viewInputUpdated", input);
        }
    }

    private void repaint(@NotNull final Set<RenderItem> items) {
        // Marks accumulate until getViewData consumes them.
        renderItems.addAll(items);
        super.repaint();
    }

    //creates a new tab pane from the current tab,
    // otherwise if there's no tab defined, it sets
    // currentView as null
    private void createTabPane(boolean performUpdate) {
        // The outgoing pane is suspended before it is replaced.
        if (current != null) {
            current.suspend();
        }
        if (CollectionUtils.isEmpty(tabs)) {
            current = null;
            // Listeners get null when there is no tab. Otherwise they get the new pane wrapped in
            // an array.
            emitEvent("tabSelected", (Object) null);
            return;
        }
        final EntityDefinition tab = tabs.get(currentIndex);
        current = ViewFactory.create(tab.getResolvablePath(), TabManager.this, tab);
        // The last input is passed only on a tab switch, and only if an input was given.
        if (performUpdate && currentInput != null) {
            ((BaseEventEmitter) current).emitEvent("viewInputUpdated", currentInput);
        }
        emitEvent("tabSelected", new Object[]{current});
    }
}
