package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.StructureNode;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import y.base.Node;
import y.base.NodeCursor;
import y.layout.LayoutGraph;

/**
 * The view component of a topology: the graph of the "root" runtime value's data and, through the
 * node associations of the "tags", of their children, down to the visible depth. Each node is shown
 * by the view's window for its type, list flag and zoom level; the windows of the composite view are
 * collected per type instead of shown one by one.
 */
public class TopologyLayout extends BaseTopologyLayout {

    protected TopologyGraph topologyGraph;
    protected TypeWindowsLookup typeWindowsLookup;
    protected Set<Enums.ZoomLevel> windowsZoomLevels;

    /** The shown state of nodes the user expanded or collapsed, by node id. */
    protected final Map<String, Boolean> expandedNodes = new HashMap<String, Boolean>();
    /** Node positions saved after the user moved a node, by node id. */
    protected final Map<String, double[]> savedPositions = new HashMap<String, double[]>();

    protected int visibleDepth;
    protected boolean showRoot;
    protected boolean showPannerControl;
    protected boolean useCaching;
    protected boolean isAllowManualLayout;
    protected boolean isMinusculeProportional;
    protected boolean showMagnifierIcon;
    protected boolean magnifierEnabled;
    protected int magnifierWidth;
    protected int magnifierHeight;
    protected double magnifierScaleFactor = 1.0;
    protected int minusculeSize;
    protected int positionX = -1;
    protected int positionY = -1;
    protected int selectedNodeLeft;
    protected int selectedNodeTop;
    protected Enums.ZoomStyle zoomStyle;
    protected Enums.DwellStyle dwellStyle;

    public TopologyLayout(@NotNull Builder builder) {
        super(builder);
        readConfiguration();
    }

    @Override
    protected void reloadViewConfiguration() {
        super.reloadViewConfiguration();
        readConfiguration();
    }

    /**
     * Collects the composite view's windows by type; the nodes' components are made from them when
     * the graph is built. This runs from the super constructor, before the fields are set.
     */
    @Override
    protected void createViewComponents() {
        typeWindowsLookup = new TypeWindowsLookup();
        windowsZoomLevels = EnumSet.noneOf(Enums.ZoomLevel.class);
        if (view instanceof CompositeView && ((CompositeView) view).getWindows() != null) {
            for (Window window : ((CompositeView) view).getWindows()) {
                typeWindowsLookup.add(window, windowsZoomLevels);
            }
        }
        zoomStyle = getEnum("zoomStyle", Enums.ZoomStyle.class, Enums.ZoomStyle.fixed);
        for (TypeWindows typeWindows : typeWindowsLookup.values()) {
            typeWindows.normalize(zoomStyle);
        }
    }

    protected void readConfiguration() {
        visibleDepth = getInt(getConfiguration(), "visibleDepth", -1);
        showRoot = getBoolean(getConfiguration(), "showRoot", true);
        showPannerControl = getBoolean(getConfiguration(), "showPannerControl", false);
        useCaching = getBoolean(getConfiguration(), "useCaching", false);
        isAllowManualLayout = getBoolean(getConfiguration(), "allowManualLayout", false);
        isMinusculeProportional = getBoolean(getConfiguration(), "minusculeProportional", false);
        dwellStyle = getEnum("dwellStyle", Enums.DwellStyle.class, Enums.DwellStyle.none);
        ConfigDataObject magnifier = getConfiguration().getType().hasProperty("magnifierOptions")
                ? (ConfigDataObject) getConfiguration().get("magnifierOptions") : null;
        magnifierEnabled = getBoolean(magnifier, "enableMagnifierControl", false);
        showMagnifierIcon = getBoolean(magnifier, "showMagnifierIcon", false);
        magnifierWidth = getInt(magnifier, "width", 200);
        magnifierHeight = getInt(magnifier, "height", 200);
    }

    private static boolean getBoolean(@Nullable ConfigDataObject config, String name, boolean defaultValue) {
        if (config == null || !config.getType().hasProperty(name) || config.get(name) == null) {
            return defaultValue;
        }
        return config.getBoolean(name);
    }

    private static int getInt(@Nullable ConfigDataObject config, String name, int defaultValue) {
        Object value = config != null && config.getType().hasProperty(name) ? config.get(name) : null;
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    private <E extends Enum<E>> E getEnum(String name, Class<E> enumType, E defaultValue) {
        ConfigDataObject config = getConfiguration();
        E value = config != null && config.getType().hasProperty(name) ? config.getEnumValue(name, enumType) : null;
        return value != null ? value : defaultValue;
    }

    @Override
    public TopologyGraph getTopologyGraph() {
        return topologyGraph;
    }

    public void setTopologyGraph(TopologyGraph topologyGraph) {
        this.topologyGraph = topologyGraph;
    }

    @Override
    public void createTopologyGraph(@NotNull ComponentContext componentContext, boolean doLayout) throws RuntimeValueException {
        // set first: sizing the nodes while the graph is built reads it through this layout
        topologyGraph = new TopologyGraph(this, componentContext.getTimeRange(), doLayout);
        topologyGraph.buildGraph(componentContext);
        setComponents(topologyGraph.getComponents());
    }

    /** The node associations of these tags give the nodes' labels and children. */
    public List<String> getTags() {
        List<String> tags = getConfiguration().getType().hasProperty("tags") ? getConfiguration().<String>getList("tags") : null;
        return tags != null ? tags : Collections.<String>emptyList();
    }

    /** The key the graph of the "root" runtime value is cached under, or null without one. */
    public String getTopologyRVId() {
        Object root = getConfiguration().getType().hasProperty("root") ? getConfiguration().get("root") : null;
        return root instanceof RuntimeValue ? getGuid() + "/root" : null;
    }

    /** Makes the given components, those of the shown nodes, this component's nested components. */
    public void setComponents(Collection<ViewComponent> nodeComponents) {
        components.clear();
        for (ViewComponent component : nodeComponents) {
            components.put(component.getId(), component);
        }
    }

    public Node findNodeByData(Object data) {
        return topologyGraph.getDataNodeMap().get(data);
    }

    /** The smallest width or height of any node; 0 for an empty graph. */
    public int getMinNodeDimension() {
        LayoutGraph graph = topologyGraph.getGraph();
        double min = Double.MAX_VALUE;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            min = Math.min(min, Math.min(graph.getWidth(nc.node()), graph.getHeight(nc.node())));
        }
        return min == Double.MAX_VALUE ? 0 : (int) min;
    }

    /** Moves the nodes to their saved positions; returns false when none are saved. */
    public boolean retriveNodesPosition() {
        if (savedPositions.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, double[]> position : savedPositions.entrySet()) {
            Node node = topologyGraph.getNodeByTopologyNodeId(position.getKey());
            if (node != null) {
                topologyGraph.getGraph().setLocation(node, position.getValue()[0], position.getValue()[1]);
            }
        }
        return true;
    }

    public void saveNodesPositions() {
        LayoutGraph graph = topologyGraph.getGraph();
        for (Map.Entry<Node, TopologyNode> entry : topologyGraph.getTopologyNodes().entrySet()) {
            savedPositions.put(String.valueOf(entry.getValue().getId()), new double[]{graph.getX(entry.getKey()), graph.getY(entry.getKey())});
        }
    }

    public void cleanNodesPositions() {
        savedPositions.clear();
    }

    /** The window that shows nodes of the type at the zoom level, or null. */
    @Nullable
    protected WindowInfo getWindowInfo(TopologyNode node, Enums.ZoomLevel level) {
        if (node.dataObject != null) {
            return typeWindowsLookup.get(node.dataObject.getType(), false, level);
        }
        if (node.dataObjectList != null && !node.dataObjectList.isEmpty()) {
            return typeWindowsLookup.get(com.raldaro.wcf.datasupport.wcfdo.TypeSupport.getCommonType(node.dataObjectList), true, level);
        }
        return null;
    }

    /** Creates the nested component that shows a node in a window, with the node's data as the window's primary input. */
    protected ViewComponent createNodeComponent(Window window, String componentId, Object data) {
        ViewComponent component = createViewComponent(window, componentId, false);
        try {
            if (window.getView().getPrimaryContextInput() != null) {
                component.getContext().put(window.getView().getPrimaryContextInput().getName(), data);
            }
        } catch (DefinitionNotFoundException e) {
            // A window whose view is gone: its component shows that error, and the node gives it no input.
        }
        return component;
    }

    @NotNull
    @Override
    public StructureNode getStructureNode() {
        return new TopologyStructureNode(this);
    }
}
