/*
 * Sorts a list of objects into a tree of domains using each domain's state closure, counts the
 * objects per state, and serves the counts as tiles. Setting "domains" builds the tree from the
 * sub-domain index and decides which domains are shown and in what order. processChanges then
 * queues a count whose performCount rebuilds countMap, rolls each child's result up to its
 * ancestors and sends unmatched objects to otherDomain. getViewData reads countMap under
 * countingLock. Action handlers change the shown domains, their order and the selected domain and
 * state; these go into the shared model and are saved per service.
 */
package com.raldaro.forge.ui.views.atomic.switchables;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.TimeAware;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseEventEmitter;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.ArrayTimeAwareDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.data.index.Index;
import com.raldaro.forge.ui.core.data.index.IndexEvent;
import com.raldaro.forge.ui.core.data.index.IndexListener;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.core.runtime.ViewFactory;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.TaskManagerService;
import com.raldaro.forge.ui.core.services.task.QueueType;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.core.util.Pair;
import com.raldaro.forge.ui.views.VisualizationState;
import com.raldaro.forge.ui.views.base.ErrorView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Listens to both domain indexes so that added or removed definitions are picked up on the next
 * count. The listeners are dropped while the viewer is suspended.
 */
public class DomainViewer extends BaseSwitchable implements IndexListener<Configuration>
{
    private static final Log LOG = LogFactory.getLog(DomainViewer.class);
    /**
     * Looked up once for the class. Every count is started on it, in the session queue.
     */
    private static final TaskManagerService TASK_MANAGER_SERVICE =
            Registry.getInstance(TaskManagerService.class);


    // Structural elements of the tree: roots, parent->[children], child->[whole subtree]
    private List<Configuration> rootDomains                 = Collections.emptyList();
    /**
     * Maps each known domain to its direct children from CANONICAL_DOMAIN_TO_SUBDOMAINS. Its keys
     * are every domain reachable from rootDomains, plus otherDomain when one exists.
     * rebuildSubGroupData replaces it as a whole.
     */
    private HashMap<Configuration, Set<Configuration>> domainDefinitions;
    /**
     * Maps each domain to a set holding itself and all its descendants. For example, A with
     * children B and C, and B with child D, gives A={A,B,C,D}, B={B,D}, C={C} and D={D}.
     */
    private HashMap<Configuration, Set<Configuration>> subGroupMap;

    /**
     * Union of the subtrees of the shown domains. computeOrderedDomains orders only these domains.
     */
    private Set<Configuration> requiredDomains              = new HashSet<Configuration>();
    /**
     * Domains drawn as full tiles, in display order, with otherDomain kept last when present.
     */
    private List<Configuration> currentDomains              = Collections.emptyList();
    /**
     * Set when the shown set changes, so that the next performCount recomputes orderedDomains and
     * parentIndexList before it counts.
     */
    private boolean rebuildDomainIndexes;
    /**
     * Every root followed by its descendants in sorted depth-first order, with otherDomain last.
     * These are drawn as mini tiles.
     */
    private List<Configuration> hideShowDomains             = Collections.emptyList();
    /**
     * Catch-all domain found under the canonical name "otherDomain". When the index has no such
     * entry it is null, and no object is then counted as unmatched.
     */
    private Configuration otherDomain;

    /**
     * Selected bucket of the current domain, whose objects reach the model as currentObjects. NONE
     * means all of the domain's objects.
     */
    private VisualizationState currentState                 = VisualizationState.NONE;
    /**
     * Selected domain. It is null until a count or an action picks one.
     */
    private Configuration currentDomain;
    /**
     * Set by a new service or a new domain list unless a saved selection was restored. The next
     * performCount consumes it: it may drop a selected domain that turned out empty, or reset a
     * state whose bucket is empty, and then clears the flag.
     */
    private boolean softDomainSelection;

    /**
     * Key for the saved orders and selections. It starts as a fresh Object, so entries are keyed
     * by that object until a service is set, and it is compared by identity.
     */
    private Object service                                  = new Object();
    /**
     * For each service, the canonical names of the shown domains in order. setRawDomains restores
     * them.
     */
    private Map<Object,List<String>> domainOrders           = new HashMap<Object,List<String>>();
    /**
     * For each service, the selected domain's canonical name and state, as written by
     * persistSelection.
     */
    private Map<Object,Pair<String,VisualizationState>> domainSelections = new HashMap<Object,Pair<String,VisualizationState>>();

    /**
     * Last list given to the "objects" property. processChanges counts a shallow clone of it.
     */
    private List<?> objects                                 = Collections.emptyList();

    /**
     * Set when setRawDomains receives an empty list. performCount then clears the model instead of
     * counting.
     */
    private boolean invalidState;

    // Structural elements of the counts map: ordering, parent relationships
    private Map<Configuration, DomainCount> countMap        = new HashMap<Configuration, DomainCount>();
    /**
     * Required domains in post-order, with children before parents and otherDomain moved last.
     */
    private List<Configuration> orderedDomains;
    /**
     * Indexed by position in orderedDomains. Entry i lists the positions of every domain whose
     * subtree holds domain i, or is null when there are none.
     */
    private List<List<Integer>> parentIndexList;

    /**
     * Set by index events. checkForChangedDefinitions clears it once it has rebuilt the tree.
     */
    private boolean indexChanged;

    /**
     * Four zeros, in the fatal, critical, warning, normal order that buildTile uses; one list is
     * shared by every pending tile.
     */
    private final static List<Integer> EMPTY_COUNT          = new ArrayList<Integer>(4);

    static
    {
        for ( int i = 0; i < 4; i++ )
        {
            EMPTY_COUNT.add( 0 );
        }
    }

    /**
     * Maps a canonical name to the matching domain configurations. The second index maps a
     * parent's canonical name to its sub-domain configurations.
     */
    private static final Index<Configuration> CANONICAL_NAME_TO_DOMAIN = EditableType.INDEX_MANAGER.getIndex( "forge.ui.views.domainviewer:canonicalNameToDomain" );
    private static final Index<Configuration> CANONICAL_DOMAIN_TO_SUBDOMAINS = EditableType.INDEX_MANAGER.getIndex( "forge.ui.views.domainviewer:canonicalDomainToSubDomains" );

    /**
     * Held while startCounting queues a count and while getViewData reads countMap. When
     * getViewData finds it held, it shows pending tiles instead of waiting.
     */
    protected ReentrantLock countingLock = new ReentrantLock();

    /**
     * Set when an interactive countObjects finds the lock held. performCount checks it after each
     * object and stops its loop.
     */
    private boolean requestInterrupt;

    /**
     * Maps each domain's "name" to the domain, so that IDs sent to the action handlers can be
     * resolved.
     */
    private Map<String,Configuration> idToDomain              = new HashMap<String,Configuration>();
    /**
     * Shared with the quick view through the viewInputUpdated event. It carries domain, icon,
     * currentState, objects and currentObjects.
     */
    private final DomainModel model;

    /**
     * Four state descriptors built once in the constructor and sent in the client spec.
     */
    private final List<Object> stateDescriptions = new ArrayList<Object>( 5 );
    /**
     * List type built from the view type's first type argument. Both the clone of the objects list
     * and every DomainCount bucket use it.
     */
    private final Type domainTypeList;

    public DomainViewer( @NotNull Type type, @NotNull String id, @NotNull Container container )
    {
        // otherDomain is resolved before any tree is built, because constructChildLists and
        // rebuildSubGroupData consult it. The listeners are registered before the first
        // definitions arrive.
        super( type, id, container );

        Type domainType = type.getTypeArguments().get( 0 ).getType();
        domainTypeList = StandardType.LIST.construct( new TypeArgument( domainType ) );

        otherDomain = getDomainForCanonicalName( "otherDomain" );
        model = new DomainModel( type.getExpectedProperty( "model" ).getValueType() );

        CANONICAL_DOMAIN_TO_SUBDOMAINS.addListener( this );
        CANONICAL_NAME_TO_DOMAIN.addListener( this );
        createStates();
    }

    @Override
    public void suspend()
    {
        // Removing the listeners first means index changes made while suspended don't set
        // indexChanged. resume adds the listeners back before resuming the base view.
        CANONICAL_DOMAIN_TO_SUBDOMAINS.removeListener( this );
        CANONICAL_NAME_TO_DOMAIN.removeListener( this );
        super.suspend();
    }

    @Override
    public void resume()
    {
        CANONICAL_DOMAIN_TO_SUBDOMAINS.addListener( this );
        CANONICAL_NAME_TO_DOMAIN.addListener( this );
        super.resume();
    }

    /**
     * Only flags the change. The tree is rebuilt at the start of the next performCount, not here.
     */
    public void objectAdded( @NotNull IndexEvent<Configuration> indexEvent )
    {
        indexChanged = true;
    }

    public void objectRemoved( @NotNull IndexEvent<Configuration> indexEvent )
    {
        indexChanged = true;
    }

    @Override
    protected void setImpl( @NotNull Property property, @NotNull String propertyName, @Nullable Object value )
    {
        // An empty value, or one that isn't a List, throws, so setRawDomains never receives an
        // empty list from this path.
        if ( "domains".equals( propertyName ) )
        {
            if ( value == null || !(value instanceof List) || ((List)value).isEmpty() )
            {
                throw new IllegalArgumentException("Domains must be a non-empty List");
            }
            setRawDomains( (List<Configuration>)value );
            // Forces orderedDomains and parentIndexList to be recomputed before the next count.
            rebuildDomainIndexes = true;
            addGroupedChange();
        }
        else if ( "objects".equals( propertyName ) )
        {
            if ( value == null || !(value instanceof List) )
            {
                throw new IllegalArgumentException( "Objects must be a non-null List" );
            }

            // Stored as given. processChanges clones it each time a count is queued.
            objects = (List)value;

            addGroupedChange();
        }
        else if ( "service".equals( propertyName ) )
        {
            // The comparison is by identity. Setting the same service object again changes nothing
            // and does not soften the selection.
            if ( service == value )
            {
                return;
            }
            service = value;
            softDomainSelection = true;
            addGroupedChange();
        }
        else
        {
            super.setImpl( property, propertyName, value );
        }
    }

    @Override
    protected Object getImpl( @NotNull Property property, @NotNull String propertyName, @Nullable Locale locale )
    {
        if ( "model".equals( propertyName ) )
        {
            return model;
        }
        else if ( "service".equals( propertyName ) )
        {
            return service;
        }
        return super.getImpl( property, propertyName, locale );
    }

    @Override
    public void processChanges()
    {
        // Each call queues a new count of a shallow clone of objects, typed as domainTypeList.
        countObjects( DataListUtils.shallowClone( domainTypeList, objects ) );
    }

    @Override
    @NotNull
    public Map<String, ?> getClientSpec()
    {
        Map<String,Object> clientSpec = buildClientSpec( "DomainViewer" );
        Map<String,Object> config = new HashMap<String,Object>();
        config.put("states", stateDescriptions);
        // The unknown state has priority 1, which places it between normal (0) and warning (2)
        // among the four descriptors built by createStates.
        config.put("unknownState",buildState( "unknown", "UNKNOWN", "#a8a8a8a", 1 ));
        clientSpec.put( "config", config );
        return clientSpec;
    }

    private void createStates()
    {
       stateDescriptions.add( buildState( "fatal", "FATAL", "#ce1126", 4 ) );
       stateDescriptions.add( buildState( "critical", "CRITICAL", "#ff7700", 3 ) );
       stateDescriptions.add( buildState( "warning", "WARNING", "#f2af00", 2 ) );
       stateDescriptions.add( buildState( "normal", "NORMAL", "#7ab800", 0 ) );
    }

    private Map<String,Object> buildState( String name, String iconName, String colour, int priority )
    {
        Map<String, Object>state = new HashMap<String, Object>();
        state.put( "name", name );
        // The icon is looked up in NameRegistry under the view's prefix plus the upper-case icon
        // name. It is rendered at sizes 7 and 5 for each display mode the client switches between.
        Icon icon = (Icon)NameRegistry.getObject( "forge.ui.views.domainviewer." + iconName );
        assert icon != null : "Missing icon for state \"" + iconName + "\".";
        state.put( "normal", renderIcon( icon, 7, "NORMAL" ) );
        state.put( "miniNormal", renderIcon( icon, 5, "NORMAL" ) );
        state.put( "disabled", renderIcon( icon, 7, "DISABLED" ) );
        state.put( "miniDisabled", renderIcon( icon, 5, "DISABLED" ) );
        state.put( "selected", renderIcon( icon, 7, "SELECTED" ) );
        state.put( "miniSelected", renderIcon( icon, 5, "SELECTED" ) );
        state.put( "miniHidden", renderIcon( icon, 5, "HIDDEN" ) );
        state.put( "color", colour );
        state.put( "priority", priority );
        state.put( "cellState", iconName );
        return state;
    }

    private void updateCurrentView()
    {
        // Dereferences currentDomain, so a domain must already be selected. The view type comes
        // from that domain's "quickView" entry.
        updateCurrentView( (Type)currentDomain.get("quickView") );
    }

    @Override
    @NotNull
    public Map<String,Object> getClientData()
    {
        Map<String,Object> viewData = getViewData();

        // progress is added only while at least one count is outstanding and view data exists.
        // viewData is null when a non-interactive call arrives during counting, and the map then
        // carries a null data entry.
        if ( loadingCount > 0 && viewData != null )
        {
            viewData.put( "progress", progress );
        }

        Map<String,Object> map = new HashMap<String,Object>();
        map.put( "type", "data" );
        map.put( "data", viewData );
        return map;
    }

    private void updateCurrentView( @Nullable Type currentView )
    {
        // A repaint is requested even when the existing view is kept.
        repaint();

        // The type is compared by identity. A view of the same Type object is kept, together with
        // its state.
        if ( current != null && current.getType() == currentView )
        {
            return;
        }

        // The old view is suspended before being replaced, so it stops working before the new one
        // is created.
        dropCurrent();

        if ( currentView == null )
        {
            LOG.warn( "DomainViewer has no current view." );
            // A null view type gives an ErrorView, and that view gets no model event.
            current = new ErrorView( id, container );
        }
        else
        {
            current = ViewFactory.create( currentView.getResolvablePath(), this, currentView );
            ((BaseEventEmitter)current).emitEvent( "viewInputUpdated", new Object[]{model} );
        }
    }

    public void invalidateAll()
    {
        // Goes through updateCurrentView, so it needs a selected domain. It always repaints but
        // rebuilds the view only when the domain's quick view type differs.
        updateCurrentView();
    }

    @Override
    @Nullable
    protected Map<String,Object> getViewData()
    {
        // Without a view there is nothing to draw, so an empty map is returned instead of tiles.
        if ( current == null )
        {
            return new HashMap<String,Object>();
        }

        Map<String,Object> data = new HashMap<String,Object>();

        VisualizationState worst = VisualizationState.NORMAL;

        List<Map<String,Object>> tileDetails = new ArrayList<Map<String,Object>>();
        List<Map<String,Object>> miniTiles = new ArrayList<Map<String,Object>>();
        Locale locale = ContextManager.getContext().getLocale();
        // Checked first so that a held lock leads to pending tiles rather than a wait.
        if ( !countingLock.isLocked() )
        {
            try
            {
                countingLock.lock();
                for ( Configuration domain : currentDomains )
                {
                    DomainCount dc = countMap.get( domain );
                    // For example, before the first count has run countMap is empty, so every
                    // domain is skipped with a warning.
                    if ( dc == null )
                    {
                        LOG.warn( "Domain \"" + domain.get("displayName") + "\" does" +
                                " not have a count, even though it is current." );
                        continue;
                    }

                    Map<String,Object> tile = new HashMap<String,Object>();
                    tileDetails.add( tile );

                    VisualizationState s = buildTile( dc, tile, locale );

                    // The enum comparison uses the declaration order of VisualizationState to
                    // decide which state is worse. Mini tiles can raise the worst state too.
                    if ( s.compareTo( worst ) > 0 )
                    {
                        worst = s;
                    }
                }

                for ( Configuration domain : hideShowDomains )
                {
                    DomainCount dc = countMap.get( domain );
                    if ( dc == null )
                    {
                        LOG.warn( "Domain \"" + domain.get("displayName") + "\" does" +
                                " not have a count." );
                        continue;
                    }

                    Map<String,Object> tile = new HashMap<String,Object>();
                    miniTiles.add( tile );

                    VisualizationState s = buildTile( dc, tile, locale );

                    if ( s.compareTo( worst ) > 0 )
                    {
                        worst = s;
                    }
                }

                // Only this branch reports the domain and state; the pending branch leaves both
                // out.
                String domainID = currentDomain == null ? null : (String)currentDomain.get( "name" );
                data.put("currentDomain", domainID);

                // With no selected domain the state is reported as NONE, whatever currentState
                // holds.
                String state = domainID == null ? VisualizationState.NONE.name() : currentState.name();
                data.put("currentState", state);
            }
            finally
            {
                countingLock.unlock();
            }
        }
        else
        {
            final RuntimeContext context = ContextManager.getContext();
            // A non-interactive caller gets null instead of placeholder tiles while a count is
            // being queued.
            if ( !context.isInteractive() )
            {
                return null;
            }

            for ( Configuration domain : currentDomains )
            {
                tileDetails.add( buildPendingCount( domain, locale ) );
            }
        }

        // The view spec is always included. In the pending branch, worst stays NORMAL and
        // miniTiles stays empty.
        data.put( "spec", current.getClientSpec() );
        data.put("tiles", tileDetails);
        data.put("miniTiles", miniTiles);
        data.put("worst", worst.name());
        return data;
    }

    @NotNull
    private Map<String,Object> buildPendingCount( @NotNull Configuration domain, @NotNull Locale locale )
    {
        Map<String,Object> tile = new HashMap<String,Object>();
        tile.put( "id",  domain.get( "name" ) );
        tile.put( "label",  domain.get( "displayName", locale ) );

        Icon icon = (Icon)domain.get( "icon" );
        if ( icon != null )
        {
            tile.put( "normalFull", renderIcon( icon, 32, "NORMAL" ) );
            tile.put( "disabledFull", renderIcon( icon, 32, "DISABLED" ) );
            tile.put( "selectedFull", renderIcon( icon, 32, "SELECTED" ) );
            tile.put( "normalSmall", renderIcon( icon, 16, "NORMAL" ) );
            tile.put( "disabledSmall", renderIcon( icon, 16, "DISABLED" ) );
            tile.put( "selectedSmall", renderIcon( icon, 16, "SELECTED" ) );
        }
        tile.put( "total", 0 );
        tile.put("unknown", 0);
        tile.put("counts", EMPTY_COUNT);
        return tile;
    }

    @NotNull
    private VisualizationState buildTile( @NotNull DomainCount count, @NotNull Map<String,Object> tile, @NotNull Locale locale )
    {
        Configuration domain = count.getDomain();
        tile.put( "id", domain.get( "name" ) );
        tile.put( "label", domain.get( "displayName", locale ) );

        VisualizationState worst = VisualizationState.NORMAL;
        List<Integer> counts = new ArrayList<Integer>( 4 );

        int fatal = count.getFatalCount();
        counts.add( fatal );

        int critical = count.getCriticalCount();
        counts.add( critical );

        int warning = count.getWarningCount();
        counts.add( warning );

        int normal = count.getNormalCount();
        counts.add( normal );

        if ( warning > 0 )
        {
            worst = VisualizationState.WARNING;
        }

        if ( critical > 0 )
        {
            worst = VisualizationState.CRITICAL;
        }

        if ( fatal > 0 )
        {
            worst = VisualizationState.FATAL;
        }

        // Unknown objects add to the total but never change the worst state.
        int unknown = count.getUnknownCount();
        int total = normal + warning + critical + fatal + unknown;

        Icon icon = (Icon)domain.get( "icon" );

        if ( icon == null )
        {
            // Falls back to the registry's default domain icon. If that is also absent, the tile
            // gets no icon entries.
            icon = (Icon)NameRegistry.getObject( "tier1.defaultDomain" );
        }

        if ( icon != null )
        {
            tile.put( "normalFull", renderIcon( icon, 32, "NORMAL" ) );
            tile.put( "disabledFull", renderIcon( icon, 32, "DISABLED" ) );
            tile.put( "selectedFull", renderIcon( icon, 32, "SELECTED" ) );
            tile.put( "normalSmall", renderIcon( icon, 16, "NORMAL" ) );
            tile.put( "disabledSmall", renderIcon( icon, 16, "DISABLED" ) );
            tile.put( "selectedSmall", renderIcon( icon, 16, "SELECTED" ) );
        }
        tile.put( "total", total );
        tile.put( "unknown", unknown );
        tile.put( "counts", counts );
        return worst;
    }

    protected void setRawDomains( @NotNull List<Configuration> baseDomains )
    {
        boolean defaultDomainList = true;

        rootDomains = new ArrayList<Configuration>( baseDomains );
        requiredDomains = new HashSet<Configuration>();
        // An empty list marks the state invalid and leaves the tree data from the previous call in
        // place; performCount then clears the model.
        if ( CollectionUtils.isEmpty(baseDomains) )
        {
            invalidState = true;
            return;
        }
        invalidState = false;
        softDomainSelection = true;

        // Restore any ordering and selection previously saved for this service
        if ( service != null )
        {
            if ( domainOrders.containsKey( service ) )
            {
                // Saved canonical names that no longer resolve to a domain are dropped here.
                baseDomains = domainsFromCanonicalNames( domainOrders.get( service ) );
                defaultDomainList = false;
            }
            if ( domainSelections.containsKey( service ) )
            {
                Pair<String,VisualizationState> selection = domainSelections.get( service );
                // The restored domain may be null when its name no longer resolves. The
                // currentDomains check below then clears it.
                currentDomain = getDomainForCanonicalName( selection.getFirst() );
                currentState = selection.getSecond();
                softDomainSelection = false;
            }
        }

        // Needs the rootDomains set above. The descent below and buildRequiredDomainList both read
        // domainDefinitions and subGroupMap.
        rebuildSubGroupData();

        if ( defaultDomainList )
        {
            // While there is exactly one domain, descend into its children.
            Set<Configuration> tempDomains;
            // For example, roots [A], where A's children are {B} and B's children are {C, D}, stop
            // at {C, D}. With two or more roots the loop body never runs.
            for ( tempDomains = new HashSet<Configuration>(baseDomains); tempDomains.size() == 1;
                  tempDomains = domainDefinitions.get( tempDomains.iterator().next() ) )
            {
            }

            // An empty set means the chain ended in a leaf, for example roots [A] where A has no
            // children; the original roots are then shown.
            if ( !tempDomains.isEmpty() )
            {
                baseDomains = sortDomains( new ArrayList<Configuration>( tempDomains ) );
            }
            else
            {
                baseDomains = sortDomains( baseDomains );
            }
            // Record the order for the next time the domain view is used with this service
            domainOrders.put( service, canonicalNamesFromDomains( baseDomains ) );
        }
        // Keeps only the domains found in the tree and adds their subtrees to requiredDomains.
        currentDomains = buildRequiredDomainList( baseDomains );

        // A selection outside the shown domains is cleared and its view suspended, so no stale
        // quick view remains.
        if ( !currentDomains.contains( currentDomain ) )
        {
            currentDomain = null;
            dropCurrent();
        }

        hideShowDomains = getHideShowDomainList();

        buildIdMap();
    }

    private void buildIdMap()
    {
        // Keyed by "name". When two domains share a name, the one iterated last is kept.
        idToDomain.clear();
        for ( Configuration d : domainDefinitions.keySet() )
        {
            idToDomain.put( (String)d.get("name"), d );
        }
    }

    @NotNull
    private static List<Configuration> domainsFromCanonicalNames( @NotNull List<String> names )
    {
        // Keeps the order of the names. Each name resolves to the first domain the name index
        // yields.
        List<Configuration> domains = new ArrayList<Configuration>( names.size() );

        for ( String name : names )
        {
            Configuration domain = getDomainForCanonicalName( name );

            if ( domain == null )
            {
                LOG.debug( "Ignoring canonical name \"" + name + "\" because it doesn't have a matching domain." );
                continue;
            }

            domains.add( domain );
        }

        return domains;
    }

    @NotNull
    private static List<String> canonicalNamesFromDomains( @NotNull List<Configuration> domains )
    {
        List<String> names = new ArrayList<String>( domains.size() );

        for ( Configuration domain : domains )
        {
            // A domain without a canonical name contributes null to the saved order.
            names.add( (String)domain.get( "canonicalName" ) );
        }
        return names;
    }

    private void rebuildSubGroupData()
    {
        domainDefinitions = new HashMap<Configuration,Set<Configuration>>();
        constructChildLists( new HashSet<Configuration>( rootDomains ) );
        subGroupMap = new HashMap<Configuration,Set<Configuration>>();
        for ( Configuration domain : rootDomains )
        {
            constructGroup( domain );
        }

        if ( otherDomain != null && !subGroupMap.containsKey( otherDomain ) )
        {
            subGroupMap.put( otherDomain, Collections.singleton( otherDomain ) );
        }
    }

    @NotNull
    private List<Configuration> buildRequiredDomainList( @NotNull List<Configuration> initialDomains )
    {
        List<Configuration> tempDomains = buildSubDomainsList( initialDomains );
        if ( requiredDomains.isEmpty() )
        {
            tempDomains = buildSubDomainsList( rootDomains );
            domainOrders.remove( service );

            if ( requiredDomains.isEmpty() )
            {
                for ( Configuration domain : rootDomains )
                {
                    requiredDomains.addAll( subGroupMap.get( domain ) );
                }
            }
        }
        // Moves otherDomain to the end so that it is always the last tile.
        if ( tempDomains.contains( otherDomain ) )
        {
            tempDomains.remove( otherDomain );
            tempDomains.add( otherDomain );
        }
        return tempDomains;
    }

    @NotNull
    private List<Configuration> buildSubDomainsList( @NotNull List<Configuration> domains )
    {
        List<Configuration> domainList = new ArrayList<Configuration>();
        for ( Configuration domain : domains )
        {
            // Domains missing from the tree are dropped without notice.
            if ( domainDefinitions.containsKey( domain ) )
            {
                domainList.add( domain );
                Set<Configuration> subDomains = subGroupMap.get( domain );
                if ( CollectionUtils.isNotEmpty( subDomains ) )
                {
                    requiredDomains.addAll( subDomains );
                }
            }
        }
        return domainList;
    }

    private void constructChildLists( @NotNull Set<Configuration> domainsToAdd )
    {
        for ( Configuration domain : domainsToAdd )
        {
            if ( !domainDefinitions.containsKey( domain ) )
            {
                String canonicalName = (String)domain.get( "canonicalName" );
                assert (canonicalName != null);
                Set<Configuration> subDomains = CANONICAL_DOMAIN_TO_SUBDOMAINS.find( canonicalName );
                Set<Configuration> subs = new HashSet<Configuration>();
                for ( Configuration c : subDomains )
                {
                    subs.add( c );
                }

                domainDefinitions.put( domain, subs );

                if ( CollectionUtils.isNotEmpty( subs ) )
                {
                    constructChildLists( subs );
                }
            }
        }

        // Runs at every recursion level, but only the first run adds the empty entry.
        if ( otherDomain != null && !domainDefinitions.containsKey( otherDomain ) )
        {
            domainDefinitions.put( otherDomain, Collections.<Configuration>emptySet() );
        }
    }

    private void constructGroup( @NotNull Configuration domain )
    {
        Set<Configuration> subs = domainDefinitions.get( domain );
        Set<Configuration> group = new HashSet<Configuration>();

        group.add( domain );
        if ( CollectionUtils.isNotEmpty( subs ) )
        {
            for ( Configuration sub : subs )
            {
                constructGroup( sub );
                group.addAll( subGroupMap.get( sub ) );
            }
        }
        subGroupMap.put( domain, group );
    }

    protected void setDomainList( @NotNull List<Configuration> domains )
    {
        if ( domains.contains( otherDomain ) )
        {
            domains.remove( otherDomain );
            domains.add( otherDomain );
        }

        requiredDomains = new HashSet<Configuration>();
        for ( Configuration dom : domains )
        {
            if ( !subGroupMap.containsKey( dom ) )
            {
                constructGroup( dom );
            }
            Set<Configuration> subDomains = subGroupMap.get( dom );
            if ( CollectionUtils.isNotEmpty( subDomains ) )
            {
                requiredDomains.addAll( subDomains );
            }
        }

        currentDomains = new ArrayList<Configuration>( domains );
        domainOrders.put( service, canonicalNamesFromDomains( currentDomains ) );

        if ( !currentDomains.contains( currentDomain ) )
        {
            currentDomain = null;
            dropCurrent();
        }
    }

    private void persistSelection()
    {
        // Called after each selection change, so reopening the same service restores the domain by
        // canonical name together with its state.
        String canon = currentDomain == null ? null : (String)currentDomain.get( "canonicalName" );
        domainSelections.put( service, new Pair( canon, currentState ) );
    }

    @ActionHandler
    public void setVisibleDomains( @NotNull Map<String,?> args )
    {
        // The IDs are domain names. Unknown ones are skipped, and the call throws only when none
        // resolve. A missing "domains" entry fails at size().
        List<String> domainIDs = (List<String>)args.get( "domains" );

        List<Configuration> domains = new ArrayList<Configuration>( domainIDs.size() );
        for ( String domID : domainIDs )
        {
            Configuration dom = idToDomain.get( domID );
            if ( dom != null )
            {
                domains.add( dom );
            }
        }

        if ( domains.isEmpty() )
        {
            throw new IllegalArgumentException( "Attempting to set empty list of Domains." );
        }

        setDomainList( domains );
        // The shown set changed, so the next count recomputes the order and ancestor positions.
        rebuildDomainIndexes = true;
        addGroupedChange();
    }

    /**
     * Each listed ID is removed from a copy of currentDomains, so the list must be an exact
     * permutation. An unknown or unshown ID, a repeat or a left-out domain throws. Other is then
     * forced last.
     */
    @ActionHandler
    public void setDomainOrder( @NotNull Map<String,?> args )
    {
        List<String> domainIDs = (List<String>)args.get( "domains" );

        List<Configuration> domains = new ArrayList<Configuration>( domainIDs.size() );
        List<Configuration> remaining = new ArrayList<Configuration>( currentDomains );
        for ( String domID : domainIDs )
        {
            Configuration dom = idToDomain.get( domID );
            if ( dom == null )
            {
                throw new IllegalArgumentException( "Invalid domain \"" + domID + "\" in re-order list." );
            }
            if ( !remaining.contains( dom ) )
            {
                throw new IllegalArgumentException( "Re-ordering domain \"" + domID + "\" that is not currently displayed." );
            }
            remaining.remove( dom );
            domains.add( dom );
        }

        if ( !remaining.isEmpty() )
        {
            throw new IllegalArgumentException( "Re-order list does not include all current domains." );
        }

        if ( domains.contains( otherDomain ) )
        {
            domains.remove( otherDomain );
            domains.add( otherDomain );
        }

        // Only currentDomains changes. domainOrders, requiredDomains and the counts keep their
        // values, and no repaint or grouped change is requested.
        currentDomains = domains;
    }

    @ActionHandler
    public void setState( @NotNull Map<String,?> args )
    {
        String stateName = (String)args.get( "state" );
        // A missing state name means NONE. A name not in VisualizationState throws
        // IllegalArgumentException from valueOf.
        final VisualizationState state = stateName == null ? VisualizationState.NONE : VisualizationState.valueOf( stateName );

        if ( currentState == state )
        {
            return;
        }

        currentState = state;
        persistSelection();

        repaint();

        // With no selected domain, or no count for it, currentObjects becomes an empty list.
        DomainCount dc = countMap.get( currentDomain );
        List<Object> selectedObjects = dc == null ? Collections.<Object>emptyList() : dc.getObjects( currentState );
        model.set( "currentState", currentState.getDataObject() );
        model.set( "currentObjects", selectedObjects );
    }

    @ActionHandler
    public void setCurrentDomain( @NotNull Map<String,?> args )
    {
        String domainID = (String)args.get( "domain" );
        String stateName = (String)args.get( "state" );
        // An unknown ID throws before any state changes. The domain and state are compared
        // together, so the call returns early only if neither changed.
        Configuration domain = idToDomain.get( domainID );

        if ( domain == null )
        {
            throw new IllegalArgumentException("Invalid domain ID \"" + domainID + "\" no such domain exists.");
        }

        VisualizationState state = stateName != null ?
                VisualizationState.valueOf( stateName ) : VisualizationState.NONE;


        if ( domain.equals( currentDomain ) && currentState.equals( state ) )
        {
            return;
        }

        currentDomain = domain;

        currentState = state;
        persistSelection();

        // The model is updated before the view is rebuilt, so a newly created view receives a
        // model that already holds the new domain.
        updateModel();
        updateCurrentView();
    }

    private void updateModel()
    {
        model.set( "domain", currentDomain );
        model.set( "currentState", currentState.getDataObject() );

        Object icon = currentDomain.get( "icon" );

        if ( icon == null )
        {
            icon = NameRegistry.getObject( "tier1.defaultDomain" );
        }

        if ( icon != null )
        {
            model.set( "icon", icon );
        }

        DomainCount dc = countMap.get( currentDomain );
        model.set( "objects", dc == null ? Collections.emptyList() : dc.getObjects( VisualizationState.NONE ) );
        model.set( "currentObjects", dc == null ? Collections.emptyList() : dc.getObjects( currentState ) );
    }

    private void checkForChangedDefinitions()
    {
        if ( !indexChanged )
        {
            return;
        }
        indexChanged = false;

        rebuildSubGroupData();
        buildIdMap();

        currentDomains = buildRequiredDomainList( currentDomains );

        hideShowDomains = getHideShowDomainList();

        if ( !currentDomains.contains( currentDomain ) )
        {
            currentDomain = null;
            dropCurrent();
        }

        rebuildDomainIndexes = true;
    }

    private void countObjects( @NotNull final DataList<?> objs )
    {
        setCounting( true );
        try
        {
            if ( countingLock.tryLock() )
            {
                startCounting( objs );
            }
            else
            {
                // Another thread holds the lock. An interactive context sets requestInterrupt so
                // that a count in its object loop stops, then waits for the lock.
                RuntimeContext context = ContextManager.getContext();
                if ( context.isInteractive() )
                {
                    requestInterrupt = true;
                }
                countingLock.lock();
                startCounting( objs );
            }
        }
        finally
        {
            countingLock.unlock();
        }
    }

    private void dropCurrent()
    {
        if ( current != null )
        {
            current.suspend();
            current = null;
        }
    }

    private void startCounting( @NotNull final DataList<?> objs )
    {
        // Wraps this viewer and the list in an ObjectCountAction, queued in the session queue of
        // the current context's session.
        ObjectCountAction countAction = new ObjectCountAction( this, objs );
        RuntimeContext context = ContextManager.getContext();
        TASK_MANAGER_SERVICE.start( countAction, context.getSessionId(), QueueType.SESSION );
    }

    protected boolean performCount( @NotNull final DataList<?> objectsToCount )
    {
        final TimeRange timeRange =
                objectsToCount instanceof TimeAware ? ((TimeAware)objectsToCount).getTimeRange() : null;

        checkForChangedDefinitions();
        if ( rebuildDomainIndexes )
        {
            computeOrderedDomains();
            rebuildDomainIndexes = false;
        }

        // Cleared here so that an interrupt requested before this count started does not stop it.
        requestInterrupt = false;

        if ( invalidState )
        {
            model.set( "currentState", VisualizationState.NONE.getDataObject() );
            model.set( "objects", Collections.emptyList() );
            model.set( "currentObjects", Collections.emptyList() );
            return setCounting( false );
        }

        // A fresh map, so counts from an earlier run never mix in. An interrupted run leaves this
        // partial map for getViewData.
        countMap = new HashMap<Configuration, DomainCount>();

        List<DomainCount> orderedCounts = new ArrayList<DomainCount>();
        Set<Configuration> remainingDomains = new HashSet<Configuration>(domainDefinitions.keySet());
        List<DomainCount> remainingCounts = new ArrayList<DomainCount>();

        // orderedCounts keeps the child-before-parent order. A domain without a closure still gets
        // an entry in countMap but is never evaluated.
        for ( Configuration dom : orderedDomains )
        {
            DomainCount dc = new DomainCount( dom, timeRange );
            countMap.put( dom, dc );
            if ( dc.getStateClosure() != null )
            {
                orderedCounts.add( dc );
            }
            remainingDomains.remove( dom );
        }

        // otherDomain is taken out so that it never judges objects in the main pass.
        DomainCount other = countMap.get( otherDomain );
        if ( other != null )
        {
            orderedCounts.remove( other );
        }

        // These are the known domains missing from orderedDomains: domains that aren't required,
        // and required ones never reached from a root in computeOrderedDomains.
        for ( Configuration dom : remainingDomains )
        {
            DomainCount dc = new DomainCount( dom, timeRange );
            countMap.put( dom, dc );
            if ( dc.getStateClosure() != null )
            {
                remainingCounts.add( dc );
            }
        }

        // otherDomain was not in orderedDomains, so its count sits in remainingCounts and is
        // removed here. With no otherDomain, both lookups give null.
        if ( other == null )
        {
            other = countMap.get( otherDomain );
            remainingCounts.remove( other );
        }

        for ( Object obj : objectsToCount )
        {
            countOneObject( obj, orderedCounts, remainingCounts, other );
            if ( requestInterrupt )
            {
                return setCounting( false );
            }
        }

        // Remembered so that a soft selection dropped for being empty can come back when no shown
        // domain has objects.
        Configuration fallback = currentDomain;

        // For example, a selected domain with 0 objects is dropped. One with 7 objects but an
        // empty CRITICAL bucket keeps the domain, and its state falls back to NONE.
        if ( currentDomain != null && softDomainSelection )
        {
            DomainCount dc = countMap.get( currentDomain );
            if ( dc.getObjects( VisualizationState.NONE ).isEmpty() )
            {
                currentDomain = null;
            }
            else
            {
                if ( dc.getObjects( currentState ).isEmpty() )
                {
                    currentState = VisualizationState.NONE;
                }
            }
        }
        softDomainSelection = false;

        // Picks the first shown domain that has objects. Failing that, it takes the earlier
        // domain, or else the first shown domain. An empty currentDomains with no earlier domain
        // throws at get(0).
        if ( currentDomain == null )
        {
            currentState = VisualizationState.NONE;

            for ( Configuration dom : currentDomains )
            {
                DomainCount dc = countMap.get( dom );
                if ( !dc.getObjects( VisualizationState.NONE ).isEmpty() )
                {
                    currentDomain = dc.getDomain();
                    break;
                }
            }
            if ( currentDomain == null )
            {
                currentDomain = fallback != null ? fallback : currentDomains.get(0);
            }

            persistSelection();
            updateModel();
        }
        // The model's object lists are refreshed on every count that completes, even when the
        // selection didn't change.
        DomainCount dc = countMap.get( currentDomain );
        model.set( "objects", dc == null ? Collections.emptyList() : dc.getObjects( VisualizationState.NONE ) );
        model.set( "currentObjects", dc == null ? Collections.emptyList() : dc.getObjects( currentState ) );

        return setCounting( false );
    }

    private void countOneObject( @NotNull Object obj, @NotNull List<DomainCount> orderedCounts,
                                 @NotNull List<DomainCount> remainingCounts, @Nullable DomainCount other )
    {
        boolean matched = false;

        int domainCount = orderedCounts.size();
        BitSet isCounted = new BitSet( domainCount );

        for ( int index = 0; index < domainCount; index++ )
        {
            if ( isCounted.get( index ) )
            {
                continue;
            }
            DomainCount dc = orderedCounts.get( index );
            Function closure = dc.getStateClosure();
            assert closure != null : "All domains in the list have functions.";

            VisualizationState result = computeState( closure, obj );
            if ( result != VisualizationState.NONE )
            {
                matched = true;
                recordObjectCount( orderedCounts, result, index, isCounted, obj );
            }
        }
        // Remaining domains are counted alone, with no roll-up. Their matches set matched only
        // when there is no otherDomain, so with one present, an object matched only here still
        // lands in otherDomain as well.
        for ( DomainCount dc : remainingCounts )
        {
            Function closure = dc.getStateClosure();
            assert closure != null : "All domains in the list have functions.";

            VisualizationState result = computeState( closure, obj );
            if ( result != VisualizationState.NONE )
            {
                if ( other == null )
                {
                    matched = true;
                }
                dc.countObject( result, obj );
            }
        }

        // Unmatched objects go to otherDomain. They take the state from its closure, or
        // NOT_AVAILABLE when it has no closure or the closure answers NONE.
        if ( !matched && other != null )
        {
            Function closure =  other.getStateClosure();
            VisualizationState result = VisualizationState.NOT_AVAILABLE;
            if ( closure != null )
            {
                result = computeState( closure, obj );
                if ( result == VisualizationState.NONE )
                {
                    result = VisualizationState.NOT_AVAILABLE;
                }
            }
            other.countObject( result, obj );
        }
    }

    /**
     * true increments loadingCount and returns false. false decrements it and returns true only
     * when it reaches zero: for example, two queued counts report false and then true. Already at
     * zero, false returns true without going negative.
     */
    public boolean setCounting( boolean counting )
    {
        if ( counting )
        {
            ++loadingCount;
            return false;
        }
        else if ( loadingCount != 0 )
        {
            --loadingCount;
            return loadingCount == 0;
        }
        return true;
    }

    private void computeOrderedDomains()
    {
        Set<Configuration> required = requiredDomains;
        Map<Configuration,Set<Configuration>> definitions = domainDefinitions;

        orderedDomains = new ArrayList<Configuration>( required.size() );

        // Find the various root domains. They are domains whose parents all lie outside of
        // the required set.
        Set<Configuration> s = new HashSet<Configuration>();
        for ( Configuration dom : required )
        {

            List<String> parents = (List<String>)dom.get( "parents" );
            if ( parents == null )
            {
                // Domains without a parents list are skipped.
                continue;
            }

            boolean hasParentsInRequired = false;
            for ( String parentName : parents )
            {
                Configuration p = getDomainForCanonicalName( parentName );
                if ( p != null && required.contains( p ) )
                {
                    hasParentsInRequired = true;
                }
            }
            if ( !hasParentsInRequired )
            {
                s.add( dom );
            }
        }

        // Perform a DFS from each root node, building a reverse order. Tracking the set of parents
        // in the DFS recursion allows us to detect cycles, as they will have a parent in the stack.
        // Panic if we find one.
        Set<Configuration> visited = new HashSet<Configuration>();
        Stack<Configuration> stack = new Stack<Configuration>();

        for ( Configuration d : s )
        {
            orderVisit( d, visited, stack, definitions );
        }

        // Keeps otherDomain last, matching its place in the shown lists.
        if ( orderedDomains.contains( otherDomain ) )
        {
            orderedDomains.remove( otherDomain );
            orderedDomains.add( otherDomain );
        }

        // Pre-compute the index position of each parent. This will make visiting any child and
        // telling it that its parent has a count fast and easy.
        buildParentIndex();
    }

    private void orderVisit( Configuration dom, Set<Configuration> visited, Stack<Configuration> stack,
                             Map<Configuration,Set<Configuration>> definitions )
    {
        if ( !visited.contains( dom ) )
        {
            visited.add( dom );
            stack.push( dom );
            for ( Configuration d : definitions.get( dom ) )
            {
                orderVisit( d, visited, stack, definitions );
            }
            stack.pop();
            // The order of list additions is post-order so that we can iterate the list
            // in order and always work from the children to the parents.
            orderedDomains.add( dom );
        }
        else if ( stack.contains( dom ) )
        {
            StringBuilder sb = new StringBuilder( 256 );
            sb.append( "Detected circular parent references: " );
            for ( Configuration d : stack )
            {
                sb.append( d.<Object>get( "displayName" ) ).append( "[" ).append( d.<Object>get( "name" ) )
                        .append("] --> ");
            }
            sb.append( dom.<Object>get( "displayName" ) ).append( "[" ).append( dom.<Object>get( "name" ) )
                    .append( "]" );
            throw new IllegalStateException( sb.toString() );
        }
    }

    private void buildParentIndex()
    {
        parentIndexList = new ArrayList<List<Integer>>( orderedDomains.size() );

        Map<Configuration,List<Integer>> indexMap = new HashMap<Configuration,List<Integer>>();

        int index = 0;
        for ( Configuration dom : orderedDomains )
        {
            Set<Configuration> subGroups = subGroupMap.get( dom );
            for ( Configuration sub : subGroups )
            {
                if ( sub.equals( dom ) )
                {
                    continue;
                }
                List<Integer> parents = indexMap.get( sub );
                if ( parents == null )
                {
                    parents = new ArrayList<Integer>();
                    indexMap.put( sub, parents );
                }
                parents.add( index );
            }
            index++;
        }

        for ( Configuration dom : orderedDomains )
        {
            List<Integer> parents = indexMap.get( dom );
            parentIndexList.add( parents );
        }
    }

    private void recordObjectCount( List<DomainCount> orderedCounts, VisualizationState result, int index,
                                    BitSet markers, Object obj )
    {
        List<Integer> loc = new ArrayList<Integer>();
        loc.add( index );
        markParents( result, orderedCounts, markers, loc, obj );
    }

    private void markParents( VisualizationState result, List<DomainCount> orderedCounts, BitSet markers,
                              List<Integer> locations, Object obj )
    {
        for ( Integer loc : locations )
        {
            if ( !markers.get( loc ) )
            {
                markers.set( loc );
                orderedCounts.get( loc ).countObject( result, obj );
                List<Integer> parents = parentIndexList.get( loc );
                if ( parents != null )
                {
                    markParents( result, orderedCounts, markers, parents, obj );
                }
            }
        }
    }

    @NotNull
    private static VisualizationState computeState( @NotNull Function closure, @Nullable Object object )
    {
        try
        {
            KeyedObject result = (KeyedObject)closure.invoke( new Object[] { object } );
            VisualizationState vs = result == null ? null : VisualizationState.valueOf( (String)result.get( "value" ) );
            return vs == null ? VisualizationState.NONE : vs;
        }
        catch ( InvocationException ie )
        {
            LOG.warn("Error executing stateClosure ", ie);
            return VisualizationState.NONE;
        }
    }

    @Nullable
    private static Configuration getDomainForCanonicalName( @NotNull String name )
    {
        Set<Configuration> set = CANONICAL_NAME_TO_DOMAIN.find( name );
        return set.isEmpty() ? null : set.iterator().next();
    }

    @NotNull
    protected List<Configuration> getHideShowDomainList()
    {
        List<Configuration> domainList = new ArrayList<Configuration>();

        for ( Configuration domain : rootDomains )
        {
            if ( domain.equals( otherDomain ) || domainList.contains( domain ) )
            {
                continue;
            }
            domainList.add( domain );

            addSubDomains( domainList, domain );
        }

        if ( otherDomain != null )
        {
            domainList.add( otherDomain );
        }
        return domainList;
    }

    @NotNull
    private static List<Configuration> sortDomains( @NotNull List<Configuration> domains )
    {
        SortedSet<DomainEntry> sortedDomains = new TreeSet<DomainEntry>( new DomainComparator() );

        for ( Configuration dom : domains )
        {
            Integer p = (Integer)dom.get( "priority" );
            Locale locale = ContextManager.getContext().getLocale();
            String name = (String)dom.get( "displayName", locale );
            if ( name == null )
            {
                name = (String)dom.get( "name" );
            }
            sortedDomains.add( new DomainEntry( dom, name, p == null ? 0 : p ) );
        }

        List<Configuration> result = new ArrayList<Configuration>();
        for ( DomainEntry de : sortedDomains )
        {
            result.add( de.getDomain() );
        }
        return result;
    }

    private void addSubDomains( @NotNull List<Configuration> domainList, @NotNull Configuration domain )
    {
        SortedSet<DomainEntry> children = new TreeSet<DomainEntry>( new DomainComparator() );
        Set<Configuration> subDomains = domainDefinitions.get( domain );

        for ( Configuration subDom : subDomains )
        {
            if ( domainList.contains( subDom ) )
            {
                continue;
            }

            String name = (String)subDom.get( "displayName" );

            if ( name == null )
            {
                name = (String)subDom.get( "name" );
            }

            Integer p = (Integer)subDom.get( "priority" );
            int priority = p != null ? p : 0;

            children.add( new DomainEntry( subDom, name, priority ) );
        }

        for ( DomainEntry de : children )
        {
            Configuration subDom = de.getDomain();
            domainList.add( subDom );
            addSubDomains( domainList, subDom );
        }
    }

    /**
     * Holds one domain's results for a single count run: a counter and a list for each of five
     * states, plus a list of every counted object.
     */
    private class DomainCount
    {
        private final Configuration domain;
        private final Function closure;

        private int fatal;
        private final DataList<Object> fatalObjects;

        private int critical;
        private final DataList<Object> criticalObjects;

        private int warning;
        private final DataList<Object> warningObjects;

        private int normal;
        private final DataList<Object> normalObjects;

        private int unknown;
        private final DataList<Object> unknownObjects;

        private final DataList<Object> allObjects;

        protected DomainCount( @NotNull Configuration domain, @Nullable TimeRange timeRange )
        {
            // With a time range, every bucket is a time-aware list that carries the range of the
            // counted list.
            if ( timeRange != null )
            {
                fatalObjects =    new ArrayTimeAwareDataList(domainTypeList, timeRange);
                criticalObjects = new ArrayTimeAwareDataList(domainTypeList, timeRange);
                warningObjects =  new ArrayTimeAwareDataList(domainTypeList, timeRange);
                normalObjects =   new ArrayTimeAwareDataList(domainTypeList, timeRange);
                unknownObjects =  new ArrayTimeAwareDataList(domainTypeList, timeRange);
                allObjects =      new ArrayTimeAwareDataList(domainTypeList, timeRange);
            }
            else
            {
                fatalObjects =  new ArrayDataList<Object>(domainTypeList);
                criticalObjects = new ArrayDataList<Object>(domainTypeList);
                warningObjects =  new ArrayDataList<Object>(domainTypeList);
                normalObjects =   new ArrayDataList<Object>(domainTypeList);
                unknownObjects =  new ArrayDataList<Object>(domainTypeList);
                allObjects =      new ArrayDataList<Object>(domainTypeList);
            }

            this.domain = domain;
            // The closure sits at "value" of the domain's "stateClosure" structure. If either is
            // missing, the closure is null and performCount never evaluates this domain.
            Structure s = (Structure)domain.get("stateClosure");

            if ( s == null )
            {
                LOG.warn( "Missing state closure for \"" + domain.getName() + "\"." );
                closure = null;
            }
            else
            {
                closure = (Function)s.get("value");

                if ( closure == null )
                {
                    LOG.warn( "Missing state closure for \"" + domain.getName() + "\"." );
                }
            }
        }

        protected Configuration getDomain()
        {
            return domain;
        }

        protected Function getStateClosure()
        {
            return closure;
        }

        protected int getFatalCount()
        {
            return fatal;
        }

        protected int getCriticalCount()
        {
            return critical;
        }

        protected int getWarningCount()
        {
            return warning;
        }

        protected int getNormalCount()
        {
            return normal;
        }

        protected int getUnknownCount()
        {
            return unknown;
        }

        @NotNull
        protected List<Object> getObjects( VisualizationState state )
        {
            switch ( state )
            {
                case FATAL:
                    return fatalObjects;

                case CRITICAL:
                    return criticalObjects;

                case WARNING:
                    return warningObjects;

                case NORMAL:
                    return normalObjects;

                case NOT_AVAILABLE:
                    return unknownObjects;

                case NONE:
                    return allObjects;

                default:
                    throw new IllegalStateException("Got unknown state " + state);
            }
        }

        protected boolean countObject( VisualizationState state, Object object )
        {
            switch ( state )
            {
                case FATAL:
                    fatalObjects.add( object );
                    ++fatal;
                    break;

                case CRITICAL:
                    criticalObjects.add( object );
                    ++critical;
                    break;

                case WARNING:
                    warningObjects.add( object );
                    ++warning;
                    break;

                case NORMAL:
                    normalObjects.add( object );
                    ++normal;
                    break;

                case NOT_AVAILABLE:
                    unknownObjects.add( object );
                    ++unknown;
                    break;

                case NONE:
                    return false;

                default:
                    throw new IllegalStateException( "Got invalid state " + state );
            }

            allObjects.add( object );
            return true;
        }
    }

    /**
     * Pairs a domain with the name and priority it is sorted by.
     */
    protected static class DomainEntry
    {
        private int priority;
        private String domainName;
        private Configuration domain;

        protected DomainEntry( Configuration dom, String name, int prior )
        {
            domain = dom;
            domainName = name;
            priority = prior;
        }

        public Configuration getDomain()
        {
            return domain;
        }

        public String getDomainName()
        {
            return domainName;
        }

        public int getPriority()
        {
            return priority;
        }
    }

    /**
     * Sorts by descending priority: priorities 5 and 2 give 2 - 5 = -3, so 5 comes first. Equal
     * priorities compare names in ascending order.
     */
    protected static class DomainComparator implements Comparator<DomainEntry>
    {
        @Override
        public int compare( DomainEntry d1, DomainEntry d2 )
        {
            int priority = d2.getPriority()  - d1.getPriority();

            return priority != 0 ? priority : d1.getDomainName().compareTo( d2.getDomainName() );
        }
    }
}
