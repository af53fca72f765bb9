/*
 * Keeps the tree table's state in line with the view component's configuration:
 * refreshConfiguration reads search, expansion, read-only depth and progressive-disclosure
 * settings into fields of this class and into the tree state, and refreshModel then uses those
 * fields to decide which nodes are expanded. When a configuration section is missing, the defaults
 * of the property descriptors resolved in the static block are used instead. Read-only refreshes
 * cache the current expansion set and collapse the tree to readOnlyDepth. The next refresh that is
 * not read-only restores that set before the initial expand policy runs. Sort changes made here
 * are also pushed back to the view component.
 */
package com.raldaro.wcf.components.table2.treetable;

import com.raldaro.wcf.components.table2.CustomScrollBarState;
import com.raldaro.wcf.components.table2.SimpleSearchPosition;
import com.raldaro.wcf.components.table2.TableViewComponentUtils;
import com.raldaro.wcf.components.table2.VCTableColumn;
import com.raldaro.wcf.components.tree.TreeSearchPolicy;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.table.ConfigColumnContainer;
import com.raldaro.wcf.portal.components.table.RowComparator;
import com.raldaro.wcf.portal.components.table.SortOrder;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableFilterModel;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.NodeFilterModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VCTreeTableState extends TreeTableState
{
    /**
     * Property descriptors resolved once when the class loads; their getDefault values stand in
     * for any configuration section the component lacks.
     */
    private static ConfigProperty searchEnabledProperty;

    private static ConfigProperty searchOnlyFirstNodeInBranchProperty;

    private static ConfigProperty createExpandSelectedNodeProperty;

    private static ConfigProperty expandSelectionPolicyProperty;

    private static ConfigProperty searchEnableAdvanceModeProperty;
    

    private static ConfigProperty searchSimpleSearchPositionProperty;
    

    private TreeTableViewComponent viewComponent;

    /**
     * Depth to which the tree is re-expanded from the root on each read-only refresh.
     */
    private int readOnlyDepth;

    /**
     * Applied on every refresh that is not read-only: allTree expands the whole tree and
     * useMaxSearchDepthProperty expands to getMaxSearchDepth. Any other value, or null before
     * refreshConfiguration has run, adds no expansion.
     */
    private TreeSearchPolicy initExpandPolicy;
    
    /**
     * Policy used by expandSelection below the selected nodes; it follows the same allTree and
     * useMaxSearchDepthProperty rules as initExpandPolicy.
     */
    private TreeSearchPolicy expandSelectionPolicy;

    /**
     * Expanded node ids taken on entering read-only mode, so the user's expansion can be restored
     * after leaving it.
     */
    private Set<String> cachedExpandedNodes;

    /**
     * True when the previous refreshModel ran read-only. The snapshot is taken only on the switch
     * into read-only, so a second read-only refresh does not overwrite it with the collapsed
     * state.
     */
    private boolean lastResfreshReadyOnly = false;

    /**
     * Both configuration types come from the same registry namespace. The asserts are checked only
     * when assertions are enabled; otherwise a missing type fails at the cast or lookup.
     */
    static
    {
        ConfigType searchingConfigurationType = ConfigTypeRegistry
                .getType("component.wcf.table.tree-table", "TreeSearchingConfiguration");
        assert searchingConfigurationType != null;
        
        searchEnabledProperty = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) searchingConfigurationType, "enabled");
        
        searchEnableAdvanceModeProperty = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) searchingConfigurationType, "enableAdvanceMode");

        searchOnlyFirstNodeInBranchProperty = (ConfigProperty) TypeSupport.getPropertyOfPath(
                (SimpleType) searchingConfigurationType, "searchOnlyFirstNodeInBranch");

        ConfigType selectedNodeExpandConfiguration = ConfigTypeRegistry.getType("component.wcf.table.tree-table",
                "SelectedNodeExpandConfiguration");
        assert selectedNodeExpandConfiguration != null;
        createExpandSelectedNodeProperty = (ConfigProperty) TypeSupport.getPropertyOfPath(
                (SimpleType) selectedNodeExpandConfiguration, "createExpandSelectedNode");
        expandSelectionPolicyProperty = (ConfigProperty) TypeSupport.getPropertyOfPath(
                (SimpleType) selectedNodeExpandConfiguration, "expandSelectionPolicy");

        searchSimpleSearchPositionProperty = (ConfigProperty) TypeSupport.getPropertyOfPath(
                (SimpleType) searchingConfigurationType, "simpleSearchPosition");
    }

    public VCTreeTableState(TreeTableViewComponent viewComponent, TreeForTreeTableState treeState)
    {
        super(treeState);

        this.viewComponent = viewComponent;
        // The root node is hidden, so XMLTreeTable.renderNode writes no row for it but still
        // writes its children.
        getTreeState().setRenderRoot(false);
    }

    /**
     * Must run before refreshModel and expandSelection for the expansion policies and depths to
     * take effect.
     */
    public void refreshConfiguration()
    {
        // A NodeFilterModel keeps its filter; other filter models are cleared before the new
        // settings are read.
        if (!(filterModel instanceof NodeFilterModel) && filterModel != null)
        {
            filterModel.clearFilter();
        }

        ConfigDataObject configuration = viewComponent.getConfiguration();

        // The model's own configuration is refreshed before any values are read from the component
        // configuration.
        getOriginalTreeTableModel().refreshConfiguration();

        setMaxSearchDepth(configuration.getInt("initContextMaxSearchDepth"));
        ConfigDataObject cdo = configuration.getDataObject("searchDepthPolicy");
        // The whole tree is searched only when a searchDepthPolicy object exists and its value is
        // exactly "allTree"; a missing object or any other value leaves it false.
        boolean allTree = false;
        if (cdo != null)
        {
            allTree = "allTree".equals(cdo.getString("value"));
        }
        setInitSearchAllTree(allTree);
        initExpandPolicy = configuration.getEnumValue("initExpandPolicy", TreeSearchPolicy.class);
        readOnlyDepth = configuration.getInt("readOnlyDepth");

        setExpandSelectedNodeConfig();

        setSearchingConfig();

        // A positive limit such as 50 turns on progressive disclosure in sets of 50 nodes. Zero or
        // a negative limit turns it off and leaves the previous set size unchanged.
        int pdSetSize = configuration.getInt("listNodeSizeLimit");
        if (pdSetSize > 0)
        {
            getTreeState().setProgressiveDisclosureSetSize(pdSetSize);
            getTreeState().setProgressiveDisclosureMode(true);
        }
        else
        {
            getTreeState().setProgressiveDisclosureMode(false);
        }
    }

    /**
     * Copies the search flags and the simple-search position to the view component and
     * searchOnlyFirstNodeInBranch to this state; the full-path-on-filter setting has no property
     * default and falls back to false.
     */
    private void setSearchingConfig()
    {
        ConfigDataObject config = viewComponent.getConfiguration().getDataObject("searchingConfiguration");
        if (config != null)
        {
            viewComponent.setEnabledSearching(config.getBoolean("enabled"));
            viewComponent.setEnableAdvanceModeSearching(config.getBoolean("enableAdvanceMode"));

            searchOnlyFirstNodeInBranch = config.getBoolean("searchOnlyFirstNodeInBranch");
            
            SimpleSearchPosition val = (SimpleSearchPosition) config.getEnum("simpleSearchPosition");
            viewComponent.setSimpleSearchPosition(val);

            setShowFilteredPath(config.getBoolean("showFullPathOnFilter"));
        }
        else
        {
            Object aDefault = searchEnabledProperty.getDefault();
            assert aDefault != null;
            viewComponent.setEnabledSearching((Boolean) aDefault);
            
            aDefault = searchEnableAdvanceModeProperty.getDefault();
            assert aDefault != null;
            viewComponent.setEnableAdvanceModeSearching((Boolean) aDefault);

            aDefault = searchOnlyFirstNodeInBranchProperty.getDefault();
            assert aDefault != null;
            searchOnlyFirstNodeInBranch = (Boolean) aDefault;
            
            aDefault = searchSimpleSearchPositionProperty.getDefault();
            assert aDefault != null;
            viewComponent.setSimpleSearchPosition((SimpleSearchPosition)aDefault);
            
            
            setShowFilteredPath(false);
        }
    }

    /**
     * The default for expandSelectionPolicy is a data object whose "value" string must name a
     * TreeSearchPolicy constant; Enum.valueOf throws IllegalArgumentException if it does not.
     */
    private void setExpandSelectedNodeConfig()
    {
        ConfigDataObject config = viewComponent.getConfiguration().getDataObject("selectedNodeExpandConfiguration");
        if (config != null)
        {
            expandSelectionPolicy = config.getEnumValue("expandSelectionPolicy",
                    TreeSearchPolicy.class);

            viewComponent.createExpandSelectedNode = config.getBoolean("createExpandSelectedNode");
        }
        else
        {
            Object aDefault = createExpandSelectedNodeProperty.getDefault();
            assert aDefault != null;
            viewComponent.createExpandSelectedNode = (Boolean) aDefault;

            aDefault = expandSelectionPolicyProperty.getDefault();
            assert aDefault != null;
            expandSelectionPolicy = Enum.valueOf(TreeSearchPolicy.class, (String) ((ConfigDataObject) aDefault)
                    .get("value"));
        }
    }

    @Override
    public void enabledFiltering()
    {
        // A NodeFilterModel stays in place. Any other filter model is set up only while searching
        // is enabled and is dropped to null otherwise.
        if (!(filterModel instanceof NodeFilterModel))
        {
            if (viewComponent.isEnabledSearching())
            {
                super.enabledFiltering();
            }
            else
            {
                filterModel = null;
            }
        }
    }

    @Override
    @NotNull
    protected TableFilterModel createFilterModel()
    {
        return new TreeTableFilterModel(viewComponent);
    }

    @Override
    @NotNull
    protected TableColumn createTableColumn(@NotNull String id, int column, @Nullable ConfigColumnContainer parentColumn)
    {
        return new VCTableColumn(id, column, parentColumn, viewComponent, this);
    }

    @Override
    public TreeConfigTreeTableModel getOriginalTreeTableModel()
    {
        return (TreeConfigTreeTableModel) super.getOriginalTreeTableModel();
    }

    @Override
    public boolean setCurrentSortOrder(@NotNull SortOrder newSortOrder)
    {
        // The superclass result is returned unchanged, and the order is mirrored to the view
        // component whatever that result is.
        boolean result = super.setCurrentSortOrder(newSortOrder);
        TableViewComponentUtils.setSortOrder(viewComponent, newSortOrder);
        return result;
    }

    @Override
    @NotNull
    public RowComparator createComparator(@NotNull ComponentContext componentContext, int sColumn, @NotNull SortOrder sortOrder)
    {
        // The column is inspected before the comparator is built, so the comparator sees the
        // model's current column data.
        getOriginalTreeTableModel().inspectColumn(componentContext, sColumn);
        return super.createComparator(componentContext, sColumn, sortOrder);
    }

    @Override
    public void setSortColumn(int sortColumn)
    {
        super.setSortColumn(sortColumn);
        TableViewComponentUtils.setSortColumn(viewComponent, sortColumn);
    }

    @Override
    @NotNull
    public CustomScrollBarState getScrollBarState()
    {
        // Created on first use and reused afterwards, bound to the view component and to this
        // state.
        if (scrollBarState == null)
        {
            scrollBarState = new CustomScrollBarState(viewComponent, this);
        }
        return (CustomScrollBarState) scrollBarState;
    }

    @Override
    public void refreshModel(@NotNull ComponentContext componentContext) throws TableModelException
    {
        // The view component's configuration is updated before the superclass rebuilds the model.
        TableViewComponentUtils.updateConfiguration(viewComponent, componentContext);
        super.refreshModel(componentContext);
        TreeTableModel model = getTreeTableModel();
        TreeForTreeTableState treeState = getTreeState();
        Object rootNode = model.getRoot();
        // With no root, the expansion state and the read-only flag are left as they were.
        if (rootNode != null)
        {
            if (!componentContext.isReadOnly())
            {
                // restore the expansion state saved before switching to read-only
                if (lastResfreshReadyOnly && cachedExpandedNodes != null)
                {
                    treeState.setExpandedNodes(cachedExpandedNodes);
                }
                // Restoring happens first, so the policy's expansion is added on top of the
                // restored set.
                if (initExpandPolicy == TreeSearchPolicy.allTree)
                {
                    treeState.expandAllTree(componentContext);
                }
                else if (initExpandPolicy == TreeSearchPolicy.useMaxSearchDepthProperty)
                {
                    treeState.expandSubNodes(rootNode, getMaxSearchDepth(), componentContext);
                }
                lastResfreshReadyOnly = false;
            }
            else
            {
                if (!lastResfreshReadyOnly)
                {
                    // A copy is taken, so collapseAll below cannot empty the cached set.
                    cachedExpandedNodes = new HashSet<String>(treeState.getExpandedNodes());
                }
                // Collapsing first means read-only views always show the same depth, whatever was
                // expanded before.
                treeState.collapseAll();
                treeState.expandSubNodes(rootNode, readOnlyDepth, componentContext);

                lastResfreshReadyOnly = true;
            }
        }
    }

    /**
     * For each node id, the ancestors are expanded so the node is visible, and then its subtree is
     * expanded according to expandSelectionPolicy. Every id must resolve to a node in the current
     * model.
     */
    void expandSelection(@NotNull ComponentContext componentContext, @NotNull Set<String> nodeIds)
    {
        TreeForTreeTableState treeState = getTreeState();
        for (String id : nodeIds)
        {
            Object selectedNode = getTreeTableModel().getNode(id);
            assert selectedNode != null;
            treeState.expandParents(selectedNode);

            if (expandSelectionPolicy == TreeSearchPolicy.allTree)
            {
                treeState.expandAllSubNodes(selectedNode, componentContext);
            }
            else if (expandSelectionPolicy == TreeSearchPolicy.useMaxSearchDepthProperty)
            {
                treeState.expandSubNodes(selectedNode, getMaxSearchDepth(), componentContext);
            }
            // else do nothing
        }
    }
}
