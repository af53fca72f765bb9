/*
 * Implements an input for picking one object, either by typing, which runs a background search
 * whose ranked hits stream into a results table, or by browsing popup tabs for all objects, the
 * user's own objects, favorites and recent picks. Client actions change the children and add flags
 * to a change set, and getViewData turns that set into one update map. Typed text flows through
 * startSearch to a SearchProcess, and provider events return to handleEvent, which collects hits
 * under dataLock and queues throttled SendResultsAction updates. Picks from browse tabs and the
 * results table end in setValue(item, path), which stores the value and its path, records a recent
 * entry and closes the popup.
 */
package com.raldaro.forge.ui.views.atomic.inputs;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.wcf.data.RequestCancelled;
import com.raldaro.forge.datasupport.util.SearchProvider;
import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.SimpleWritable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.core.runtime.ActionQueue;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.TaskManagerService;
import com.raldaro.forge.ui.core.services.task.QueueType;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.core.util.I18n;
import com.raldaro.forge.ui.core.util.TimeAwareUtils;
import com.raldaro.forge.ui.views.atomic.Label;
import com.raldaro.forge.ui.views.atomic.SingleListSelectionModel;
import com.raldaro.forge.ui.views.atomic.table.GridWidget;
import com.raldaro.forge.ui.views.atomic.table.LargeTable;
import com.raldaro.forge.ui.views.atomic.table.treetable.widget.TreeTable;
import com.raldaro.forge.ui.views.functions.DataObjectFunctions;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as a Container so the client can reach its popup children by id through getChild, and as a
 * Listener so the search provider's matched and completed events arrive in handleEvent.
 */
public class Selector extends BaseTextInput implements Container, Listener {
    private static final Log LOG = LogFactory.getLog(Selector.class);
    private static final I18n I18N = I18n.getInstance("com.raldaro.forge.ui.views", Selector.class);

    /**
     * Task service shared by all selectors; startSearch hands each SearchProcess to it on the
     * session queue.
     */
    private static final TaskManagerService TASK_MANAGER_SERVICE = Registry.getInstance(TaskManagerService.class);

    /**
     * Types looked up once by registered name; the table, tree table and column types are generic,
     * and the constructor parameterizes some of them with the element type of each instance.
     */
    private static final StandardType LABEL = (StandardType) NameRegistry.getObject("forge.ui.core.Label");
    private static final StandardType TABLE = (StandardType) NameRegistry.getObject("forge.ui.core.LargeTable");
    private static final StandardType TREE_TABLE = (StandardType) NameRegistry.getObject("forge.ui.core.TreeTable");
    private static final StandardType COLUMN_TYPE = (StandardType) NameRegistry.getObject("forge.ui.views.table.LargeDataColumn");
    private static final Type MARGINS_TYPE = (Type) NameRegistry.getObject("forge.ui.views.table.ColumnMargins");
    private static final Type SIZING_TYPE = (Type) NameRegistry.getObject("forge.ui.views.table.ColumnSizing");
    private static final Type TREE_COLUMN_TYPE = (Type) NameRegistry.getObject("forge.ui.views.treetable.ColumnStructure");
    private static final Type COLUMNS_DATA_TYPE = (Type) NameRegistry.getObject("forge.ui.views.treetable.ColumnsDataConfiguration");

    private static final Icon ICON_FAV = (Icon) NameRegistry.getObject("forge.ui.views.FAVORITE");
    /**
     * One shared column layout for the favorite column of every tree table built here, filled once
     * by the static block below; its id, 12/2 margins and width of 20 match the favorite column
     * that createListTable builds for flat tables.
     */
    private static final SimpleWritable FAVORITE_TREE_COLUMN_STRUCTURE = new SimpleWritable(TREE_COLUMN_TYPE);
    static {
        FAVORITE_TREE_COLUMN_STRUCTURE.set("id", "favorite");
        SimpleWritable margins = new SimpleWritable(MARGINS_TYPE);
        margins.set("left", 12);
        margins.set("right", 2);
        FAVORITE_TREE_COLUMN_STRUCTURE.set("margins", margins);
        SimpleWritable sizing = new SimpleWritable(SIZING_TYPE);
        sizing.set("width", 20);
        FAVORITE_TREE_COLUMN_STRUCTURE.set("sizing", sizing);
    }
    /**
     * Message shown in the results table while a search is still running; NO_MATCHES replaces it
     * once the search finishes, with the searched text filling {0}.
     */
    private static final String SEARCHING = "Searching...";
    private static final String NO_MATCHES = "No matches found for \"{0}\"";

    /**
     * Child ids given to each child view when it is created and resolved back to views by
     * getChild.
     */
    public static final String ALL_VIEW_ID = "allView";
    public static final String MY_VIEW_ID = "myView";
    public static final String FAVORITES_VIEW_ID = "favoritesView";
    public static final String RECENT_VIEW_ID = "recentView";
    public static final String RESULTS_VIEW_ID = "resultsView";

    /**
     * Kinds of pending update; each is added when state changes and removed when getViewData or
     * processChanges consumes it, so each update is handled once.
     */
    private enum Changes {
        superChange,
        renderPopUp,
        closePopUp,
        renderResultPopUp,
        renderResultCount,
        createRecentsProvider
    }

    /**
     * Event names a SearchProvider emits: matched for each hit, completed once per SearchProcess
     * run.
     */
    private static final String COMPLETED = "completed";
    private static final String MATCHED = "matched";

    /**
     * Pending updates; a flag may be added many times before it is read but is reported once,
     * since the set holds no duplicates.
     */
    private final EnumSet<Changes> changes = EnumSet.noneOf(Changes.class);

    /**
     * Derived in the constructor from this input's first type argument, so lists, tables and
     * columns all hold the selected element type.
     */
    private final Type selectorListType;
    private final Type tableSelectorType;
    private final Type columnType;

    /**
     * Either a TreeTable or a LargeTable, chosen in createAllView and createMyView by whether node
     * descriptors were set; several methods branch on the runtime class.
     */
    private GridWidget<?> allView;
    private GridWidget<?> myView;
    private LargeTable favoritesView;
    private LargeTable recentView;

    /**
     * Each child kind has its own listener; the same browsersViewListener serves both the all and
     * my views.
     */
    private final RecentListListener recentListListener = new RecentListListener();
    private final FavoritesListener favoritesListener = new FavoritesListener();
    private final AllViewListener browsersViewListener = new AllViewListener();
    private final ResultsViewListener resultsViewListener = new ResultsViewListener();

    /**
     * Closures and providers set through setImpl; each stays null until configured.
     */
    private Function textValueClosure;
    private Recents recentsProvider;
    private Favorites favoritesProvider;
    private Function isValidObject;
    private Function treePathFromObjectClosure;
    private Function valueVisualizationStateClosure;
    private Function tableCellViewSetup;
    private Function favoritesColumnCellViewSetup;

    /**
     * Browse data; popUpDisplayed builds the all or my view only when its list is set.
     */
    private List<?> allObjects;
    private List<?> myObjects;
    private List<Writable> allNodeDescriptors;
    private List<Writable> myNodeDescriptors;
    private KeyedObject recentsType;
    private KeyedObject selectorStyle;
    private String persistenceId;
    private String allLabel;
    private String myLabel;
    /**
     * All and my default to a row height of 16; favorites and recent keep the 16 set by
     * createListTable unless configured.
     */
    private Integer allRowHeight = 16;
    private Integer myRowHeight = 16;
    private Integer favoritesRowHeight;
    private Integer recentRowHeight;
    /**
     * Path to the current value inside the tree views, recomputed by resolvePath whenever a new
     * non-null value is set.
     */
    private List<?> selectedPath;

    /**
     * Popup size reported by the client through setBrowsePopupPosition and sent back in the config
     * of getClientSpec.
     */
    private Integer browsePopupWidth;
    private Integer browsePopupHeight;

    /**
     * At most one search runs per selector; searchProcessLock guards this field, while dataLock
     * guards the results, lastResultsSelection and lastTime, and the reads and writes of
     * lastSearchValue on the event path.
     */
    private SearchProcess searchProcess;
    private final Object searchProcessLock = new Object();
    private final Object dataLock = new Object();

    // The provider of search result to call
    private SearchProvider searchProvider;
    // We accumulate results synchronized with dataLock
    private final Collection<MatchResult> searchResults = new TreeSet<MatchResult>(new ResultComparator());
    /**
     * Time of the last queued results update, used by sendResults to throttle; starts at
     * construction time.
     */
    private long lastTime = System.currentTimeMillis();

    /**
     * Latest text the user searched for; matched events carrying any other text are dropped as
     * stale.
     */
    private String lastSearchValue;

    /**
     * Created lazily by the first SendResultsAction and dropped by setValue when the client
     * reports a brand-new popup.
     */
    private LargeTable resultsView;
    // Item picked in the results list with selectNext/selectPrevious
    private Object lastResultsSelection;

    /**
     * Pairs one search hit with the rank the provider gave it.
     */
    private static class MatchResult {
        private final int ranking;
        private final Object result;

        public MatchResult(@NotNull Object obj, int rank) {
            result = obj;
            ranking = rank;
        }

        public int getRanking() {
            return ranking;
        }

        @NotNull
        public Object getResult() {
            return result;
        }
    }

    /**
     * Orders by ascending rank and never returns 0, so the TreeSet keeps every hit, even equal
     * ones, and a new hit with the same rank as existing ones sorts after them. Example: adding
     * A(2), B(1), C(2) iterates as B, A, C.
     */
    private static class ResultComparator implements Comparator<MatchResult> {
        public int compare(MatchResult o1, MatchResult o2) {
            int relativeRank = o1.getRanking() - o2.getRanking();
            return relativeRank != 0 ? relativeRank : 1;
        }
    }

    /**
     * Reads the element type from the first type argument of this input's type and builds the
     * list, table and column types for it; the type must carry at least one argument.
     */
    public Selector(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        super(type, id, container);
        Type selectorType = type.getTypeArguments().get(0).getType();
        selectorListType = StandardType.LIST.construct(new TypeArgument[]{new TypeArgument(selectorType)});
        tableSelectorType = TABLE.construct(new TypeArgument[]{new TypeArgument(selectorType)});
        columnType = COLUMN_TYPE.construct(new TypeArgument[]{new TypeArgument(selectorType)});
    }

    /**
     * Builds an update map from the pending flags only, removing each flag as it is read, so a
     * flag produces its entries in exactly one call and an empty map means nothing changed.
     */
    @Override
    @NotNull
    protected Map<String, Object> getViewData() {
        Map<String, Object> data = new HashMap<String, Object>();
        // The base view data is included only after repaint, without its data entry, and with the
        // value replaced by the text closure's output when one is set.
        if (changes.remove(Changes.superChange)) {
            Map<String, Object> viewData = super.getViewData();
            assert viewData != null;
            data.putAll(viewData);
            data.remove("data");
            if (textValueClosure != null) {
                try {
                    // On failure the value stays as the base view data gave it and the error is
                    // logged.
                    data.put("value", textValueClosure.invoke(value));
                } catch (InvocationException e) {
                    LOG.error("Failed to evaluate textClosure", e);
                }
            }
            if (valueVisualizationStateClosure != null) {
                // Stays null when the value is null, the closure fails or the state has no icon,
                // and null is still put in the map under valueState.
                Object valueStateMap = null;
                if (value != null) {
                    try {
                        KeyedObject state = (KeyedObject)valueVisualizationStateClosure.invoke(value);
                        Icon icon = DataObjectFunctions.getIconForVisualizationState(state);
                        if (icon != null) {
                            valueStateMap = renderIcon(icon, 16, "NORMAL");
                        }
                    }catch (InvocationException e) {
                        LOG.error("Failed to evaluate valueVisualizationStateClosure", e);
                    }
                }
                data.put("valueState", valueStateMap);
            }
            // Tells the client that the base part of the view data is present in this update.
            data.put("hasSuperSetup", true);
        }
        // Sends specs only for children that exist; labels fall back to All and My when not
        // configured.
        if (changes.remove(Changes.renderPopUp)) {
            data.put("createChildren", true);
            Locale locale = ContextManager.getContext().getLocale();
            data.put("recentLabel", I18N.getString(locale, "recent"));
            if (allView != null) {
                Map<String, ?> clientSpec = allView.getClientSpec();
                data.put("allViewSpec", clientSpec);
                data.put("allLabel", allLabel != null ? allLabel : "All");
            }
            if (myView != null) {
                Map<String, ?> clientSpec = myView.getClientSpec();
                data.put("myViewSpec", clientSpec);
                data.put("myLabel", myLabel != null ? myLabel : "My");
            }
            if (favoritesView != null) {
                Map<String, ?> clientSpec = favoritesView.getClientSpec();
                data.put("favoritesViewSpec", clientSpec);
                data.put("favoritesLabel", I18N.getString(locale, "favorites"));
            }
            if (recentView != null) {
                Map<String, ?> clientSpec = recentView.getClientSpec();
                data.put("recentViewSpec", clientSpec);
            }
        }
        if (changes.remove(Changes.closePopUp)) {
            data.put("closePopUp", true);
        }
        // Flagged by SendResultsAction when it creates resultsView.
        if (changes.remove(Changes.renderResultPopUp)) {
            Map<String, ?> clientSpec = resultsView.getClientSpec();
            data.put("resultViewSpec", clientSpec);
        }
        // Count of hits collected so far, read from the sorted result set.
        if (changes.remove(Changes.renderResultCount)) {
            data.put("resultsCount", searchResults.size());
        }
        return data;
    }

    /**
     * The null check matters if repaint runs from the BaseTextInput constructor, before the fields
     * of this class are assigned.
     */
    @Override
    public void repaint() {
        super.repaint();
        if (changes != null) {
            changes.add(Changes.superChange);
        }
    }

    /**
     * Detaches the listeners this input registered on its children and providers and suspends the
     * children; resume reattaches them.
     */
    public void suspend() {
        super.suspend();
        if (allView != null) {
            suspendAllView();
        }
        if (myView != null) {
            suspendMyView();
        }
        if (favoritesView != null) {
            suspendFavoritesView();
        }
        if (recentView != null) {
            suspendRecentView();
        }
        if (resultsView != null) {
            suspendResultView();
        }
        if (searchProvider != null) {
            searchProvider.removeListener(MATCHED, this);
            searchProvider.removeListener(COMPLETED, this);
        }
        if (favoritesProvider != null) {
            favoritesProvider.removeListener("propertyChanged", favoritesListener);
        }
        if (recentsProvider != null) {
            recentsProvider.removeListener("propertyChanged", recentListListener);
        }
    }

    /**
     * Reattaches the same listeners as suspend, choosing node or row events by whether each browse
     * view is a tree table.
     */
    public void resume() {
        super.resume();
        if (allView != null) {
            if (allView instanceof TreeTable) {
                allView.addListener("nodeClicked", browsersViewListener);
                allView.addListener("nodeSelected", browsersViewListener);
            } else {
                allView.addListener("rowClicked", browsersViewListener);
                allView.addListener("rowSelected", browsersViewListener);
            }
            allView.resume();
        }
        if (myView != null) {
            if (myView instanceof TreeTable) {
                myView.addListener("nodeClicked", browsersViewListener);
                myView.addListener("nodeSelected", browsersViewListener);
            } else {
                myView.addListener("rowClicked", browsersViewListener);
                myView.addListener("rowSelected", browsersViewListener);
            }
            myView.resume();
        }
        if (favoritesView != null) {
            favoritesView.addListener("rowClicked", favoritesListener);
            favoritesView.addListener("rowSelected", favoritesListener);
            favoritesView.resume();
        }
        if (recentView != null) {
            recentView.addListener("rowClicked", recentListListener);
            recentView.addListener("rowSelected", recentListListener);
            recentView.resume();
        }
        if (resultsView != null) {
            resultsView.addListener("rowClicked", resultsViewListener);
            resultsView.addListener("rowSelected", resultsViewListener);
            resultsView.resume();
        }
        if (searchProvider != null) {
            searchProvider.addListener(MATCHED, this);
            searchProvider.addListener(COMPLETED, this);
        }
        if (favoritesProvider != null) {
            favoritesProvider.addListener("propertyChanged", favoritesListener);
        }
        if (recentsProvider != null) {
            recentsProvider.addListener("propertyChanged", recentListListener);
        }
    }

    /**
     * Returns null for unknown ids and for children not created yet.
     */
    public View getChild(@NotNull String childId) {
        if (ALL_VIEW_ID.equals(childId)) {
            return allView;
        }
        if (FAVORITES_VIEW_ID.equals(childId)) {
            return favoritesView;
        }
        if (MY_VIEW_ID.equals(childId)) {
            return myView;
        }
        if (RECENT_VIEW_ID.equals(childId)) {
            return recentView;
        }
        if (RESULTS_VIEW_ID.equals(childId)) {
            return resultsView;
        }
        return null;
    }

    /**
     * Called when the client shows the browse popup. With brandNew set the old browse views are
     * suspended and dropped; then each missing view whose data or provider exists is built and
     * flagged for rendering, and finally the listeners refresh rows, selection and scroll
     * position. The args map must hold a brandNew Boolean.
     */
    @ActionHandler
    public void popUpDisplayed(@NotNull Map<String, ?> args) {
        if ((Boolean) args.get("brandNew")) {
            if (allView != null) {
                suspendAllView();
                allView = null;
            }
            if (myView != null) {
                suspendMyView();
                myView = null;
            }
            if (favoritesView != null) {
                suspendFavoritesView();
                favoritesView = null;
            }
            if (recentView != null){
                suspendRecentView();
                recentView = null;
            }
        }
        // With no allObjects there is no all tab, and likewise for myObjects and the my tab.
        if (allView == null && allObjects != null) {
            ActionQueue.invalidate(this);
            createAllView();
            changes.add(Changes.renderPopUp);
        }
        if (myView == null && myObjects != null) {
            ActionQueue.invalidate(this);
            createMyView();
            changes.add(Changes.renderPopUp);
        }
        // The favorites tab uses the favorites cell setup when given, else the shared table one.
        if (favoritesView == null && favoritesProvider != null) {
            ActionQueue.invalidate(this);
            Function cellSetup;
            if (favoritesColumnCellViewSetup != null) {
                cellSetup = favoritesColumnCellViewSetup;
            } else {
                cellSetup = tableCellViewSetup;
            }
            favoritesView = createListTable(FAVORITES_VIEW_ID, cellSetup, favoritesListener);
            // Only entries that pass isValidObject are shown.
            List<Object> validFavorites = getFavoritesObjects();
            favoritesView.set("rows", validFavorites);
            if (favoritesRowHeight != null) {
                favoritesView.set("rowHeight", favoritesRowHeight);
            }
            changes.add(Changes.renderPopUp);
        }
        // Recent entries are capped at five by getRecentObjects.
        if (recentView == null && recentsProvider != null) {
            ActionQueue.invalidate(this);
            recentView = createListTable(RECENT_VIEW_ID, tableCellViewSetup, recentListListener);
            List<Object> validRecent = getRecentObjects();
            recentView.set("rows", validRecent);
            if (recentRowHeight != null) {
                recentView.set("rowHeight", recentRowHeight);
            }
            changes.add(Changes.renderPopUp);
        }
        // AllViewListener refreshes both the all and my views, so either being present is enough
        // to call it.
        if (allView != null) {
            browsersViewListener.popUpDisplayed();
        }
        if (myView != null) {
            browsersViewListener.popUpDisplayed();
        }
        if (favoritesView != null && favoritesProvider != null) {
            favoritesListener.popUpDisplayed();
        }
        if (recentView != null && recentsProvider != null) {
            recentListListener.popUpDisplayed();
        }
    }

    /**
     * Resets click tracking so the next popup ignores selection events until a new click, and
     * forgets the item picked with selectNext or selectPrevious.
     */
    @ActionHandler
    public void popUpHidden(@Nullable Map<String, ?> args) {
        if (allView != null || myView != null) {
            browsersViewListener.popUpHidden();
        }
        if (favoritesView != null) {
            favoritesListener.popUpHidden();
        }
        if (recentView != null) {
            recentListListener.popUpHidden();
        }
        synchronized (dataLock) {
            lastResultsSelection = null;
        }
    }

    /**
     * Stores each configuration property in its field; names not listed here go to the base class.
     * Setting browse data while its view exists only marks it stale, and the view reloads on the
     * next popUpDisplayed.
     */
    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("allObjects".equals(propertyName)) {
            allObjects = (List) value;
            if (allView != null) {
                browsersViewListener.dataChanged = true;
            }
        } else if ("myObjects".equals(propertyName)) {
            myObjects = (List) value;
            if (myView != null) {
                browsersViewListener.dataChanged = true;
            }
        } else if ("allNodeDescriptors".equals(propertyName)) {
            allNodeDescriptors = (List) value;
        } else if ("myNodeDescriptors".equals(propertyName)) {
            myNodeDescriptors = (List) value;
        } else if ("allLabel".equals(propertyName)) {
            allLabel = (String) value;
        } else if ("myLabel".equals(propertyName)) {
            myLabel = (String) value;
        } else if ("allRowHeight".equals(propertyName)) {
            allRowHeight = (Integer) value;
        } else if ("myRowHeight".equals(propertyName)) {
            myRowHeight = (Integer) value;
        } else if ("favoritesRowHeight".equals(propertyName)) {
            favoritesRowHeight = (Integer) value;
        } else if ("recentRowHeight".equals(propertyName)) {
            recentRowHeight = (Integer) value;
        } else if ("persistenceId".equals(propertyName)) {
            assert value != null;
            // Rebuilding the recents provider is deferred to processChanges through the
            // createRecentsProvider flag.
            persistenceId = (String) value;
            changes.add(Changes.createRecentsProvider);
            addGroupedChange();
        } else if ("enableFavorites".equals(propertyName)) {
            assert value != null;
            if (favoritesProvider != null) {
                favoritesProvider.removeListener("propertyChanged", favoritesListener);
            }
            // Reset
            favoritesProvider = null;
            // Disabling leaves favoritesProvider null, so tables and trees built afterwards get no
            // favorite column.
            if ((Boolean) value) {
                favoritesProvider = Favorites.getFavoritesProvider(getSelectorType());
                favoritesProvider.addListener("propertyChanged", favoritesListener);
            }
        } else if ("recentsType".equals(propertyName)) {
            assert value != null;
            recentsType = (KeyedObject) value;
            // Guarded like repaint, since changes is unassigned if this runs during superclass
            // construction.
            if (changes != null) {
                changes.add(Changes.createRecentsProvider);
                addGroupedChange();
            }
        } else if ("selectorStyle".equals(propertyName)) {
            assert value != null;
            selectorStyle = (KeyedObject) value;
        } else if ("isValidObjectClosure".equals(propertyName)) {
            isValidObject = (Function) value;
        } else if ("favoritesColumnCellViewSetup".equals(propertyName)) {
            favoritesColumnCellViewSetup = (Function) value;
        } else if ("recentColumnCellViewSetup".equals(propertyName) ||
                "tableCellViewSetup".equals(propertyName)) {
            // Both property names feed the same field, so whichever is set last is used by the
            // list tables.
            tableCellViewSetup = (Function) value;
        } else if ("textValueClosure".equals(propertyName)) {
            textValueClosure = (Function) value;
        } else if ("valueVisualizationStateClosure".equals(propertyName)) {
            valueVisualizationStateClosure = (Function) value;
        } else if ("treePathFromObjectClosure".equals(propertyName)) {
            treePathFromObjectClosure = (Function) value;
        } else if ("selectedPath".equals(propertyName)) {
            selectedPath = (List<?>) value;
        } else if ("searchProvider".equals(propertyName)) {
            // Move the listeners from the old provider to the new one
            if (searchProvider != null && searchProvider != value) {
                searchProvider.removeListener(MATCHED, this);
                searchProvider.removeListener(COMPLETED, this);
            }
            // Listeners move with the provider, so the previous provider's matched and completed
            // events no longer reach this selector.
            searchProvider = (SearchProvider) value;
            if (searchProvider != null) {
                searchProvider.addListener(MATCHED, this);
                searchProvider.addListener(COMPLETED, this);
            }
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    /**
     * Same element type the constructor used: the first type argument.
     */
    private Type getSelectorType() {
        return type.getTypeArguments().get(0).getType();
    }

    /**
     * Matches by id only, so any column with id favorite counts.
     */
    private static boolean hasFavoriteColumn(@NotNull List<SimpleWritable> columnsData) {
        for (SimpleWritable column : columnsData) {
            if ("favorite".equals(column.get("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Consumes createRecentsProvider: drops the old provider's listener, then picks the global
     * provider when the value of recentsType is GLOBAL, else a per-id provider when persistenceId
     * is set, else none. recentsType is read without a null check, so it must be set before this
     * flag is processed.
     */
    public void processChanges() {
        super.processChanges();
        if (changes.remove(Changes.createRecentsProvider)) {
            if (recentsProvider != null) {
                recentsProvider.removeListener("propertyChanged", recentListListener);
            }
            recentsProvider = null;
            if ("GLOBAL".equals(recentsType.get("value"))) {
                recentsProvider = Recents.getGlobalRecentsProvider(getSelectorType());
            } else if (persistenceId != null) {
                recentsProvider = Recents.getRecentsProvider(persistenceId, getSelectorType());
            }
            if (recentsProvider != null) {
                recentsProvider.addListener("propertyChanged", recentListListener);
            }
        }
    }

    /**
     * Answers value and selectedPath from this class's fields; everything else comes from the base
     * class.
     */
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        if ("value".equals(propertyName)) {
            return value;
        } else if ("selectedPath".equals(propertyName)) {
            return selectedPath;
        }
        return super.getImpl(property, propertyName, locale);
    }

    /**
     * Builds the Selector spec; search is enabled only when a search provider is set and browsing
     * only when allObjects is set. selectorStyle must be set, as its cssClass is read directly.
     */
    @NotNull
    public Map<String, ?> getClientSpec() {
        Map<String, Object> viewSpec = buildClientSpec("Selector");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("cellEditorMode", cellEditorMode);
        map.put("enableSearch", searchProvider != null);
        map.put("selectorStyle", selectorStyle.get("cssClass"));
        map.put("stateExist", valueVisualizationStateClosure != null);
        map.put("hasBrowseData", allObjects != null);
        if (browsePopupWidth != null) {
            map.put("browsePopupWidth", browsePopupWidth);
        }
        if (browsePopupHeight != null) {
            map.put("browsePopupHeight", browsePopupHeight);
        }
        viewSpec.put("config", map);
        return viewSpec;
    }

    /**
     * Handles text committed by the client. If an item was picked with selectNext or
     * selectPrevious it becomes the value; otherwise non-empty text starts or redirects a search
     * and empty text closes the popup. Collected hits are cleared first so hits for older text
     * never mix with the new search.
     */
    public void setValue(@NotNull Map<String, ?> args) {
        if ((Boolean) args.get("brandNew")) {
            // This needs to be done since old index of selection may not be valid for the new data set.
            if (resultsView != null) {
                suspendResultView();
                resultsView = null;
            }
        }
        synchronized (dataLock) {
            searchResults.clear();
        }
        // Example: text ab with no pick searches for ab; after selectNext has picked a hit, the
        // same call commits that hit instead.
        if (lastResultsSelection == null) {
            String searchValue = (String) args.get("searchValue");
            lastSearchValue = searchValue;
            if (StringUtils.isNotEmpty(searchValue)) {
                lastSearchValue = searchValue;
                startSearch(searchValue);
            } else {
                ActionQueue.invalidate(this);
                changes.add(Changes.closePopUp);
            }
        } else {
            // Commit the item picked in the results list
            setValue(lastResultsSelection, null);
        }
    }

    /**
     * Only a change to a non-null value, compared time-aware, updates the path, adds a recent
     * entry and marks the recent list stale so the next popup reloads it. Example: setting the
     * same object twice adds it to recents once.
     */
    protected void setFieldValue(@Nullable Object v, boolean notify) {
        if (!TimeAwareUtils.equalsTimeAware(value, v) && v != null) {
            selectedPath = resolvePath(v);
            if (recentsProvider != null) {
                recentsProvider.addRecent(v);
                recentListListener.recentChanged = true;
            }
        }
        super.setFieldValue(v, notify);
    }

    /**
     * With a closure, passes the object and allObjects and uses the returned path; without one,
     * the path is the object alone. A failing or null result gives an empty list, so callers never
     * get null.
     */
    @NotNull
    private List<?> resolvePath(@NotNull Object v) {
        List<?> sp = null;
        if (treePathFromObjectClosure != null) {
            try {
                sp = (List) treePathFromObjectClosure.invoke(v, allObjects);
            } catch (InvocationException e) {
                LOG.warn("Failed to evaluate getPathClosure expression", e);
            }
        } else {
            sp= Arrays.asList(v);
        }
        return sp != null ? sp : Collections.emptyList();
    }

    /**
     * Commits a picked item and flags the popup to close. setFieldValue already resolves the path
     * when the value changes, so this later assignment decides the final path, and a tree node's
     * path from the event wins over resolvePath.
     */
    private void setValue(@NotNull Object item, @Nullable List<?> path) {
        ActionQueue.invalidate(this);
        setFieldValue(item, true);
        if (path != null) {
            selectedPath = path;
        } else {
            selectedPath = resolvePath(item);
        }
        changes.add(Changes.closePopUp);
    }

    /**
     * Moves the highlight in the results table down one row and remembers the highlighted item for
     * setValue to commit; a running search thread is interrupted first. Example: index -1, meaning
     * nothing highlighted, becomes 0, and index 2 becomes 3. resultsView must exist.
     */
    @ActionHandler
    public void selectNext() {
        synchronized (searchProcessLock) {
            if (searchProcess != null && searchProcess.thread != null) {
                searchProcess.thread.interrupt();
            }
        }
        synchronized (dataLock) {
            Writable selectionModel = (Writable) resultsView.get("singleSelectionModel");
            assert selectionModel != null;
            Integer selectedIndex = (Integer) selectionModel.get("selectedIndex");
            assert selectedIndex != null;
            if (selectedIndex == -1) {
                selectionModel.set("selectedIndex", 0);
            } else {
                selectionModel.set("selectedIndex", selectedIndex + 1);
            }
            lastResultsSelection = selectionModel.get("selectedItem");
        }
    }

    /**
     * Moves the highlight up one row; from 0 it goes to -1, which selectNext treats as nothing
     * highlighted, and at -1 it stays put. resultsView must exist.
     */
    @ActionHandler
    public void selectPrevious() {
        synchronized (searchProcessLock) {
            if (searchProcess != null && searchProcess.thread != null) {
                searchProcess.thread.interrupt();
            }
        }
        synchronized (dataLock) {
            Writable selectionModel = (Writable) resultsView.get("singleSelectionModel");
            assert selectionModel != null;
            Integer selectedIndex = (Integer) selectionModel.get("selectedIndex");
            assert selectedIndex != null;
            if (selectedIndex != -1) {
                selectionModel.set("selectedIndex", selectedIndex - 1);
            }
            lastResultsSelection = selectionModel.get("selectedItem");
        }
    }

    /**
     * Stores the popup size the client reports; the args must hold numeric width and height,
     * converted with intValue.
     */
    @ActionHandler
    public void setBrowsePopupPosition(@NotNull Map<String, ?> args) {
        browsePopupWidth = ((Number) args.get("width")).intValue();
        browsePopupHeight = ((Number) args.get("height")).intValue();
    }

    /**
     * Receives provider events. A matched event carries the search text, the hit and an optional
     * Integer rank defaulting to 0, and is kept only if its text equals lastSearchValue. Example:
     * hits for ab arriving after the user typed abc are dropped.
     */
    public void handleEvent(@NotNull String eventName, Object... arguments) {
        if (MATCHED.equals(eventName)) {
            // Adding and sending under dataLock keeps SendResultsAction from iterating the set
            // while it changes.
            synchronized (dataLock) {
                Object match = arguments[0];
                assert match != null;
                if (match.equals(lastSearchValue)) {
                    Object result = arguments[1];
                    int rank = arguments.length > 2 ? (Integer) arguments[2] : 0;
                    MatchResult mr = new MatchResult(result, rank);
                    searchResults.add(mr);
                    sendResults(false);
                }
            }
        } else if (COMPLETED.equals(eventName)) {
            // completed carries the text the finished run searched last. searchProcess is cleared
            // before a possible restart so startSearch creates a fresh process rather than handing
            // text to the finished one.
            Object match = arguments[0];
            assert match != null;
            String v;
            synchronized (dataLock) {
                v = lastSearchValue;
            }
            synchronized (searchProcessLock) {
                searchProcess = null;
            }
            // Search again if the text changed while the last search was running
            if (!match.equals(v)) {
                startSearch(v);
            } else {
                // Only this final update bypasses the 10 ms throttle in sendResults.
                sendResults(true);
            }
        } else {
            // Only matched and completed are registered on this listener.
            throw new IllegalStateException("Unknown event:" + eventName);
        }
    }

    /**
     * Builds a tree table when node descriptors are set, else a flat list table; in both cases
     * allRowHeight, when set, overrides the default.
     */
    private void createAllView() {
        if (allNodeDescriptors != null) {
            allView = new TreeTable(TREE_TABLE, ALL_VIEW_ID, this);
            allView.set("root", allObjects);
            allView.set("nodeDescriptors", allNodeDescriptors);

            Type t = allView.getType().getExpectedProperty("columnsStructure").getValueType();
            DataList<SimpleWritable> columnStructure = new ArrayDataList(t);

            SimpleWritable nameColumn = new SimpleWritable(TREE_COLUMN_TYPE);
            nameColumn.set("id", "name");
            columnStructure.add(nameColumn);
            // With favorites on, the tree gets the shared favorite column and each node descriptor
            // gets a favorite entry in its columnsData. The descriptor's list is cloned before the
            // entry is added and the clone replaces it, and descriptors that already have one are
            // skipped, so rebuilding after a brand-new popup adds no duplicates.
            if (favoritesProvider != null) {
                SimpleWritable favoriteColumnData = new SimpleWritable(COLUMNS_DATA_TYPE);
                favoriteColumnData.set("id", "favorite");
                Type cellT = favoriteColumnData.getType().getExpectedProperty("cellViewSetup").getValueType();
                favoriteColumnData.set("cellViewSetup", new FavoriteCellTreeViewSetup(cellT));
                columnStructure.add(FAVORITE_TREE_COLUMN_STRUCTURE);
                for (Writable dataType: allNodeDescriptors) {
                    DataList<SimpleWritable> tmp = (DataList<SimpleWritable>) dataType.get("columnsData");
                    assert tmp != null;
                    if (hasFavoriteColumn(tmp)) {
                        continue;
                    }
                    DataList<SimpleWritable> newColData = DataListUtils.shallowClone(tmp);
                    newColData.add(favoriteColumnData);
                    dataType.set("columnsData", newColData);
                }
            }

            allView.set("columnsStructure", columnStructure);
            allView.set("useGrid", false);
            allView.set("useBorder", false);
            allView.set("singleSelectionEnabled", true);
            allView.addListener("nodeClicked", browsersViewListener);
            allView.addListener("nodeSelected", browsersViewListener);
        } else {
            allView = createListTable(ALL_VIEW_ID, tableCellViewSetup, browsersViewListener);
            allView.set("rows", allObjects);
        }
        if (allRowHeight != null) {
            allView.set("rowHeight", allRowHeight);
        }
    }

    /**
     * Same as createAllView for the my data; the tree version also sets a row height of 16 before
     * myRowHeight, when set, overrides it.
     */
    private void createMyView() {
        if (myNodeDescriptors != null) {
            myView = new TreeTable(TREE_TABLE, MY_VIEW_ID, this);
            myView.set("root", myObjects);
            myView.set("nodeDescriptors", myNodeDescriptors);

            Type t = myView.getType().getExpectedProperty("columnsStructure").getValueType();
            DataList<SimpleWritable> columnStructure = new ArrayDataList(t);

            SimpleWritable nameColumn = new SimpleWritable(TREE_COLUMN_TYPE);
            nameColumn.set("id", "name");
            columnStructure.add(nameColumn);
            // Same favorite column setup as in createAllView, applied to myNodeDescriptors.
            if (favoritesProvider != null) {
                SimpleWritable favoriteColumnData = new SimpleWritable(COLUMNS_DATA_TYPE);
                favoriteColumnData.set("id", "favorite");
                Type cellT = favoriteColumnData.getType().getExpectedProperty("cellViewSetup").getValueType();
                favoriteColumnData.set("cellViewSetup", new FavoriteCellTreeViewSetup(cellT));
                columnStructure.add(FAVORITE_TREE_COLUMN_STRUCTURE);
                for (Writable dataType: myNodeDescriptors) {
                    DataList<SimpleWritable> tmp = (DataList<SimpleWritable>) dataType.get("columnsData");
                    assert tmp != null;
                    if (hasFavoriteColumn(tmp)) {
                        continue;
                    }
                    DataList<SimpleWritable> newColData = DataListUtils.shallowClone(tmp);
                    newColData.add(favoriteColumnData);
                    dataType.set("columnsData", newColData);
                }
            }

            myView.set("columnsStructure", columnStructure);
            myView.set("useGrid", false);
            myView.set("useBorder", false);
            myView.set("singleSelectionEnabled", true);
            myView.set("rowHeight", 16);
            myView.addListener("nodeClicked", browsersViewListener);
            myView.addListener("nodeSelected", browsersViewListener);
        } else {
            myView = createListTable(MY_VIEW_ID, tableCellViewSetup, browsersViewListener);
            myView.set("rows", myObjects);
        }
        if (myRowHeight != null) {
            myView.set("rowHeight", myRowHeight);
        }
    }

    /**
     * Builds a single-selection LargeTable with a name column rendered by cellSetup and, when
     * favorites are enabled, a 20-wide favorite column showing the star. The given listener
     * receives row clicks and selections; the row height starts at 16 and callers may override it.
     * Whether the favorite column appears is fixed when the table is built.
     */
    @NotNull
    private LargeTable createListTable(@NotNull String tableId, @NotNull Function cellSetup, @NotNull Listener listener) {
        LargeTable table = new LargeTable(tableSelectorType, tableId, this);
        table.set("useGrid", false);
        table.set("useBorder", false);
        SimpleWritable listColumn = new SimpleWritable(columnType);
        listColumn.set("id", "name");
        listColumn.set("cellViewSetup", cellSetup);
        Type t = table.getType().getExpectedProperty("columns").getValueType();
        DataList<Writable> columns = new ArrayDataList(t);
        columns.add(listColumn);
        if (favoritesProvider != null) {
            SimpleWritable favoriteColumn = new SimpleWritable(columnType);
            favoriteColumn.set("id", "favorite");
            SimpleWritable margins = new SimpleWritable(MARGINS_TYPE);
            margins.set("left", 12);
            margins.set("right", 2);
            favoriteColumn.set("margins", margins);
            SimpleWritable sizing = new SimpleWritable(SIZING_TYPE);
            sizing.set("width", 20);
            favoriteColumn.set("sizing", sizing);
            Type cellT = favoriteColumn.getType().getExpectedProperty("cellViewSetup").getValueType();
            favoriteColumn.set("cellViewSetup", new FavoriteCellViewSetup(cellT));
            columns.add(favoriteColumn);
        }
        table.set("columns", columns);
        table.set("singleSelectionEnabled", true);
        table.set("rowHeight", 16);
        table.addListener("rowClicked", listener);
        table.addListener("rowSelected", listener);
        return table;
    }

    /**
     * Removes the row or node listeners that match the view's kind, then suspends it; any view
     * that is not a LargeTable gets the node events removed.
     */
    private void suspendAllView() {
        if (allView instanceof LargeTable) {
            allView.removeListener("rowClicked", browsersViewListener);
            allView.removeListener("rowSelected", browsersViewListener);
        } else {
            allView.removeListener("nodeClicked", browsersViewListener);
            allView.removeListener("nodeSelected", browsersViewListener);
        }
        allView.suspend();
    }

    private void suspendMyView() {
        if (myView instanceof LargeTable) {
            myView.removeListener("rowClicked", browsersViewListener);
            myView.removeListener("rowSelected", browsersViewListener);
        } else {
            myView.removeListener("nodeClicked", browsersViewListener);
            myView.removeListener("nodeSelected", browsersViewListener);
        }
        myView.suspend();
    }

    private void suspendFavoritesView() {
        favoritesView.removeListener("rowClicked", favoritesListener);
        favoritesView.removeListener("rowSelected", favoritesListener);
        favoritesView.suspend();
    }

    private void suspendRecentView() {
        recentView.removeListener("rowClicked", recentListListener);
        recentView.removeListener("rowSelected", recentListListener);
        recentView.suspend();
    }

    private void suspendResultView() {
        resultsView.removeListener("rowClicked", resultsViewListener);
        resultsView.removeListener("rowSelected", resultsViewListener);
        resultsView.suspend();
    }

    /**
     * Walks the provider's recent list in order and keeps the first five entries that pass
     * isValidObject; invalid entries and ones whose check fails do not count. Example: with eight
     * recents where the second is invalid, entries 1, 3, 4, 5 and 6 are kept. recentsProvider must
     * be set.
     */
    @NotNull
    private DataList<Object> getRecentObjects() {
        List<Object> recent = recentsProvider.getRecent();
        DataList<Object> validRecent = new ArrayDataList<Object>(selectorListType);
        Iterator<?> iterator = recent.iterator();
        // Keep at most 5 valid recent entries
        while (iterator.hasNext() && validRecent.size() < 5) {
            Object o = iterator.next();
            try {
                Boolean v = true;
                if (isValidObject != null) {
                    v = (Boolean) isValidObject.invoke(o);
                    assert v != null;
                }
                if (v) {
                    validRecent.add(o);
                }
            } catch (InvocationException e) {
                // A failing check skips only that entry.
                LOG.error("Failed to evaluate isValidRecent", e);
            }
        }
        return validRecent;
    }

    /**
     * Keeps each favorite that passes isValidObject, with no cap and in provider order, in a new
     * list built on every call. favoritesProvider must be set.
     */
    @Nullable
    private DataList<Object> getFavoritesObjects() {
        List<Object> favorites = favoritesProvider.getFavorites();
        DataList<Object> validFavorites = new ArrayDataList<Object>(selectorListType);
        for (Object o : favorites) {
            try {
                Boolean v = true;
                if (isValidObject != null) {
                    v = (Boolean) isValidObject.invoke(o);
                    assert v != null;
                }
                if (v) {
                    validFavorites.add(o);
                }
            } catch (InvocationException e) {
                LOG.error("Failed to evaluate isValidFavorite", e);
            }
        }
        return validFavorites;
    }

    /**
     * Starts a SearchProcess on the session task queue if none runs; otherwise hands the new text
     * to the running one, which takes it after its current provider call. In both cases an update
     * is queued, subject to the throttle, which sets the searching message on the results table.
     */
    private void startSearch(@NotNull String match) {
        synchronized (searchProcessLock) {
            if (searchProcess == null) {
                searchProcess = new SearchProcess(searchProvider);
                searchProcess.setMatch(match);
                // The context is read here for the session id that selects the queue.
                RuntimeContext context = ContextManager.getContext();
                TASK_MANAGER_SERVICE.start(searchProcess, context.getSessionId(), QueueType.SESSION);
            } else {
                // Hand the new text to the running search, then interrupt it
                // so it picks the text up
                searchProcess.setMatch(match);
                if (searchProcess.thread != null) {
                    searchProcess.thread.interrupt();
                }
            }
        }
        sendResults(false);
    }

    /**
     * Queues a SendResultsAction at most once per 10 ms unless the search finished. Example: with
     * lastTime 100, calls at 105 and 110 are skipped, and one at 111 is queued and sets lastTime
     * to 111. The final update on completion is never skipped.
     */
    private void sendResults(boolean searchFinished) {
        synchronized (dataLock) {
            // Send at most one update per 10 ms unless the search has finished
            long time = System.currentTimeMillis();
            if (searchFinished || time > lastTime + 10) {
                SendResultsAction stmt = new SendResultsAction(searchFinished);
                ActionQueue.append(-1, Collections.<Action>singletonList(stmt), this);
                lastTime = time;
            }
        }
    }

    /**
     * Runs searches on a task thread in the context of the request that created it. The text field
     * passes work between threads: setMatch writes it, run takes and clears it, and the loop
     * repeats while new text has arrived. thread is volatile because other threads read it to
     * interrupt the search.
     */
    private static class SearchProcess implements Runnable {
        private final RuntimeContext context;
        private volatile Thread thread;
        private volatile String text;
        private final SearchProvider provider;

        private SearchProcess(@NotNull SearchProvider provider) {
            this.provider = provider;
            context = ContextManager.getContext();
        }

        public void setMatch(String match) {
            text = match;
        }

        /**
         * Example: run takes ab and clears text; while the provider searches, setMatch(abc) stores
         * abc and interrupts; after search returns, text is abc, so the loop searches abc, then
         * ends. The finally block emits completed with the last text taken, whether the search
         * ended normally, was cancelled or failed, then clears the thread's context.
         */
        public void run() {
            thread = Thread.currentThread();
            // The worker thread takes on the creating request's context, so the provider runs with
            // the same session.
            ContextManager.setContext(context);
            String current = null;
            try {
                while (true) {
                    current = text;
                    text = null;
                    // Clear an interrupt left over from an earlier setMatch
                    Thread.interrupted();
                    provider.search(current);
                    // Search again if setMatch supplied new text meanwhile
                    if (text == null) {
                        break;
                    }
                }
            } catch (RequestCancelled rc) {

            } catch(final Throwable t) {
                // Other failures are logged at warn level and still end in the completed event.
                LOG.warn("Error running background process", t);
            } finally {
                provider.emitEvent(COMPLETED, new Object[] {current});
                ContextManager.clearContext();
            }
        }
    }

    /**
     * Runs on the action queue and copies the ranked hits into resultsView under dataLock,
     * creating the view on first use. equalsInQueue and hashCodeInQueue make every instance equal
     * to every other, so the queue sees any two pending result updates as the same action.
     */
    private class SendResultsAction implements Action {
        private final boolean searchFinished;

        public SendResultsAction(boolean searchFinished) {
            this.searchFinished = searchFinished;
        }

        public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull Object[] frame) {
            synchronized (dataLock) {
                ActionQueue.invalidate(Selector.this);
                // The results table uses the same cell setup choice as the favorites tab.
                if (resultsView == null) {
                    changes.add(Changes.renderResultPopUp);
                    Function cellSetup;
                    if (favoritesColumnCellViewSetup != null) {
                        cellSetup = favoritesColumnCellViewSetup;
                    } else {
                        cellSetup = tableCellViewSetup;
                    }
                    resultsView = createListTable(RESULTS_VIEW_ID, cellSetup, resultsViewListener);
                }
                // A fresh list is built on each run, in rank order.
                DataList<Object> results = new ArrayDataList<Object>(selectorListType, searchResults.size());
                // Rebuild the dataList from resultSet before set rows value
                for (MatchResult result : searchResults) {
                    results.add(result.getResult());
                }
                resultsView.set("rows", results);
                // Once finished, the empty message names the searched text, for example No matches
                // found for "xyz", and an item picked with selectNext or selectPrevious is
                // selected again in the rebuilt rows.
                if (searchFinished) {
                    resultsView.set("noDataMessage", MessageFormat.format(NO_MATCHES, lastSearchValue));
                    Writable selectionModel = (Writable) resultsView.get("singleSelectionModel");
                    assert selectionModel != null;
                    if (lastResultsSelection != null) {
                        selectionModel.set("selectedItem", lastResultsSelection);
                    }
                } else {
                    resultsView.set("noDataMessage", SEARCHING);
                }
                // Each run also sends the hit count.
                changes.add(Changes.renderResultCount);
            }
            return null;
        }

        public boolean equalsInQueue(@NotNull Action other) {
            return other instanceof SendResultsAction;
        }

        public int hashCodeInQueue() {
            return 0;
        }
    }

    /**
     * Commits a selection only after a click: a click sets rowClicked, and later selection events
     * with a non-null item commit it, so selection events before any click since the popup was
     * last hidden do nothing. nodeSelected events carry the tree path as their second argument,
     * which setValue uses instead of resolvePath.
     */
    private class BaseListener implements Listener {
        protected boolean rowClicked;

        public void handleEvent(@NotNull String eventName, Object... arguments) {
            if ("rowClicked".equals(eventName) || "nodeClicked".equals(eventName)) {
                rowClicked = true;
            } else if ("rowSelected".equals(eventName) || "nodeSelected".equals(eventName)) {
                Object item = arguments[0];
                if (item != null && rowClicked) {
                    List<?> path = null;
                    if ("nodeSelected".equals(eventName)) {
                        path = (List<?>) arguments[1];
                    }
                    setValue(item, path);
                }
            }
        }

        /**
         * Called from popUpHidden so each popup starts waiting for a fresh click.
         */
        protected void popUpHidden() {
            rowClicked = false;
        }

    }

    /**
     * Commits on the click itself, leaving the path to resolvePath; selection events from the
     * results table are ignored, and highlighted picks are tracked by selectNext and
     * selectPrevious instead.
     */
    private class ResultsViewListener implements Listener {
        public void handleEvent(@NotNull String eventName, Object... arguments) {
            if ("rowClicked".equals(eventName)) {
                Object item = arguments[0];
                assert item != null;
                setValue(item, null);
            }
        }
    }

    /**
     * Serves both the all and my views. dataChanged is set by setImpl when either list changes
     * while its view exists, and makes popUpDisplayed reload rows or root.
     */
    private class AllViewListener extends BaseListener {
        private boolean dataChanged;

        /**
         * Syncs each existing browse view with the current value: a flat table selects and scrolls
         * to the value, a tree table selects and scrolls to selectedPath, and both refresh their
         * cells.
         */
        private void popUpDisplayed() {
            if (allView instanceof LargeTable) {
                if (dataChanged) {
                    allView.set("rows", allObjects);
                }
                allView.set("selectedRow", value);
                ((LargeTable) allView).scrollToRow(value);
                ((LargeTable) allView).refreshCells(null, null);
            } else if (allView != null) {
                if (dataChanged) {
                    allView.set("root", allObjects);
                }
                allView.set("selectedPath", selectedPath);
                ((TreeTable) allView).scrollToNode(selectedPath);
                ((TreeTable) allView).refreshCells(null, null);
            }
            if (myView != null) {
                if (myView instanceof LargeTable) {
                    if (dataChanged) {
                        myView.set("rows", myObjects);
                    }
                    myView.set("selectedRow", value);
                    ((LargeTable) myView).scrollToRow(value);
                    ((LargeTable) myView).refreshCells(null, null);
                } else {
                    if (dataChanged) {
                        myView.set("root", myObjects);
                    }
                    myView.set("selectedPath", selectedPath);
                    ((TreeTable) myView).scrollToNode(selectedPath);
                    ((TreeTable) myView).refreshCells(null, null);
                }
            }
        }
    }

    /**
     * Adds to BaseListener the provider's propertyChanged event, which marks the favorites list
     * stale until the popup next opens.
     */
    private class FavoritesListener extends BaseListener {
        private boolean favoritesChanged;

        @Override
        public void handleEvent(@NotNull String eventName, Object... arguments) {
            if ("propertyChanged".equals(eventName)) {
                favoritesChanged = true;
            } else {
                super.handleEvent(eventName, arguments);
            }
        }

        /**
         * Reloads the validated favorites only when they changed, else just refreshes the cells,
         * then selects and scrolls to the current value.
         */
        private void popUpDisplayed() {
            if (favoritesChanged) {
                List<Object> validFavorites = getFavoritesObjects();
                favoritesView.set("rows", validFavorites);
                favoritesChanged = false;
            } else {
                favoritesView.refreshCells(null, null);
            }
            favoritesView.set("selectedRow", value);
            favoritesView.scrollToRow(value);

        }
    }

    /**
     * Like FavoritesListener for the recent list; recentChanged is also set by setFieldValue when
     * a new value is recorded.
     */
    private class RecentListListener extends BaseListener {
        private boolean recentChanged;

        @Override
        public void handleEvent(@NotNull String eventName, Object... arguments) {
            if ("propertyChanged".equals(eventName)) {
                recentChanged = true;
            } else {
                super.handleEvent(eventName, arguments);
            }
        }

        /**
         * Reloads the first five valid recents if stale, else refreshes the cells, and then clears
         * the selection in the recent table rather than marking the current value.
         */
        private void popUpDisplayed() {
            if (recentChanged) {
                List<Object> validRecent = getRecentObjects();
                recentView.set("rows", validRecent);
                recentChanged = false;
            } else {
                recentView.refreshCells(null, null);
            }
            recentView.set("selectedRow", null);
        }
    }

    /**
     * Cell factory for the favorite column of flat tables; getType reports the cellViewSetup
     * property type it was built with. Called with the table, the cell id and the row object, it
     * returns a Label that shows the star only for favorites, in SELECTED state when the row is
     * the table's selected item by identity, else NORMAL.
     */
    private class FavoriteCellViewSetup implements Function, TypedObject {
        private final Type type;

        private FavoriteCellViewSetup(@NotNull Type type) {
            this.type = type;
        }

        @Nullable
        public Object invoke(Object... arguments) throws InvocationException {
            LargeTable table = (LargeTable) arguments[0];
            // Arguments: table, cell id, row object
            String cellId = (String) arguments[1];
            Object row = arguments[2];

            Label view = (Label) table.createCellView(LABEL, cellId);

            if (favoritesProvider != null && favoritesProvider.isFavorite(row)) {
                SingleListSelectionModel sModel = (SingleListSelectionModel) table.get("singleSelectionModel");
                assert sModel != null;
                String iconState = sModel.get("selectedItem") != row ? "NORMAL" : "SELECTED";
                view.set("content", renderIcon(ICON_FAV, 16, iconState));
            }
            return view;
        }

        @NotNull
        public Type getType() {
            return type;
        }
    }

    /**
     * Tree version of FavoriteCellViewSetup; it compares the node by identity with the tree's
     * selectedNode instead of selectedItem.
     */
    private class FavoriteCellTreeViewSetup implements Function, TypedObject {
        private final Type type;

        private FavoriteCellTreeViewSetup(@NotNull Type type) {
            this.type = type;
        }

        @Nullable
        public Object invoke(Object... arguments) throws InvocationException {
            TreeTable treeTable = (TreeTable) arguments[0];
            String cellId = (String) arguments[1];
            Object node = arguments[2];
            Label view = (Label) treeTable.createCellView(LABEL, cellId);
            if (favoritesProvider != null && favoritesProvider.isFavorite(node)) {
                SingleListSelectionModel sModel = (SingleListSelectionModel) treeTable.get("singleSelectionModel");
                assert sModel != null;
                String iconState = sModel.get("selectedNode") != node ? "NORMAL" : "SELECTED";
                view.set("content", renderIcon(ICON_FAV, 16, iconState));
            }
            return view;
        }

        @NotNull
        public Type getType() {
            return type;
        }
    }
}
