/*
 * Builds a column-organised topology graph from data entries and keeps it updated as node
 * properties change. getOneNodeList sorts each entry's data into numbered columns, a group list or
 * an automatic list, and addAllData then passes each of these to addData, so columns come first,
 * then groups, then automatic data. handleNodeObject creates a ColumnNode per data object or list
 * and records it in the graph's dataNodeMap and, where a column applies, in nodeToColumn. The
 * inner listener turns "children", "references" and "delegate" property changes into group
 * membership, edges or delegate views. tidyGroupNodes demotes groups left without children, and
 * spanGroupColumns records which columns each group's children occupy.
 */
package com.raldaro.forge.ui.views.atomic.topology;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.data.index.Index;
import com.raldaro.forge.ui.core.module.associations.Association;
import com.raldaro.forge.ui.core.util.Pair;
import com.raldaro.forge.ui.views.associations.AssociationInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import y.base.Edge;
import y.base.Node;

public class ColumnGraphBuilder extends BaseGraphBuilder {

	private static final Log LOG = LogFactory.getLog(ColumnGraphBuilder.class);

	/**
	 * Index passed to the base constructor for looking up node associations by type.
	 */
	private static final Index<Association> TYPE_TO_NODE = EditableType.INDEX_MANAGER.getIndex("forge.ui.views.topology:typeToNode");
    /**
     * Keyed by column ids such as "e0"; the LinkedHashMap keeps columns in the order they were
     * first added, which addAllData follows.
     */
    protected final Map<String,List<Object>> columnDataMap;
	protected final List<Object> automaticColumnData;
	/**
	 * Only nodes created with a column id appear here, so group and automatic nodes have no entry
	 * unless added elsewhere.
	 */
	protected final Map<Node, String> nodeToColumn;
	protected ColumnGraph topologyGraph;
	protected List<Object> groupData;
	/**
	 * Filled by addChildRelationships for group parents, then read by tidyGroupNodes and
	 * spanGroupColumns.
	 */
	protected Map<Node, List<Node>> groupChildren;
	protected ColumnEdgesLookup edgesLookup;


	/**
	 * All collections are created before getAllData runs, because getOneNodeList fills them;
	 * addAllData must come afterwards to turn the collected data into nodes.
	 */
	public ColumnGraphBuilder(ColumnTopology topology, ColumnGraph topologyGraph, List<Writable> allNodes,
							  List<String> tags) {
		super(tags, TYPE_TO_NODE);
        nodeToColumn = new HashMap<Node, String>();
        columnDataMap = new LinkedHashMap<String, List<Object>>();
		automaticColumnData = new ArrayList<Object>();
		groupData = new ArrayList<Object>();
		groupChildren = new HashMap<Node,List<Node>>();
		edgesLookup = new ColumnEdgesLookup();
		this.topologyGraph = topologyGraph;
		nodeListener = new NodePropertyChangeListener(topology);
		getAllData(allNodes);
		addAllData(topology);
    }

	protected ColumnGraph getTopologyGraph() {
		return topologyGraph;
	}


	protected ColumnEdgesLookup getEdgesLookup() {
		return edgesLookup;
	}


	@Override
	protected NodePlacement getNodePlacement(Writable entry) {
		// Entries without a "placement" value go into a numbered column.
		NodePlacement nodePlacement = NodePlacement.COLUMN;
		Object nodePlacementObj = entry.get("placement");
		if (nodePlacementObj != null) {
			nodePlacement = NodePlacement.valueOf((Structure) nodePlacementObj);
		}
		return nodePlacement;
	}

	@Override
	protected void getOneNodeList(Object[] scope, @org.jetbrains.annotations.Nullable Function dataRV, int index,
								  NodePlacement nodePlacement) {
		List<Object> nodeDataList = getData(scope,dataRV);
		if (nodePlacement == NodePlacement.AUTOMATIC) {
			automaticColumnData.addAll(nodeDataList);
		}
		else if (nodePlacement == NodePlacement.GROUP) {
			groupData.addAll(nodeDataList);
		}
		else {
			// Index 3 gives the id "e3"; a second entry with the same index replaces the earlier
			// list.
			String id = 'e'+Integer.toString(index);
			columnDataMap.put(id,nodeDataList);
		}
	}


	public void addAllData(ColumnTopology topology) {
		List<Object> rootColumn = null;
		for (String id:  columnDataMap.keySet()) {
			List<Object> thisColumnData = columnDataMap.get(id);
			// Columns whose data list is null are skipped.
			if (thisColumnData != null) {
				if (rootColumn == null) {
					rootColumn = thisColumnData;
				}
				addData(topology, thisColumnData, id, false);
			}
		}
		// Group data is added with the group flag and no column id, and automatic data last, also
		// without a column id.
		addData(topology, groupData, null, true);
		addData(topology, automaticColumnData, null, false);
	}


	 /**
	 * For adding child relationships from delegate listener
	 * @param topology
	 * @param nodeObject the parent node object data
	 * @param children the children data objects, if any
	 */
	public void addChildRelationships(@NotNull final ColumnTopology topology, @NotNull Object nodeObject,
									  @org.jetbrains.annotations.Nullable List<Structure> children) {

		Map<Object, Node> dataNodeMap = topologyGraph.dataNodeMap;
		Node node = dataNodeMap.get(nodeObject);
		// An unknown parent object is ignored.
		if (node==null) return;
		ColumnNode nodeData = topologyGraph.getNodeData(node);
		if (children != null) {
			for (Object childNodeObject : children) {
				boolean containsKey = dataNodeMap.containsKey(childNodeObject);
				Node target = containsKey ? dataNodeMap.get(childNodeObject) : null;
				// Children without a node yet, or mapped to null, are skipped.
				if ( (!containsKey) || (target == null) ) {
					continue;
				}
		        // A group parent contains its children rather than linking to them, so the child's
		        // parent is set and the child is recorded for later tidying and column spanning;
		        // any other parent gets a directed edge to the child.
		        if (nodeData.isGroupNode) {
		        	topologyGraph.parentNodeIDsMap.set(target, node);
		        	if (!groupChildren.containsKey(node)) {
		        		groupChildren.put(node, new ArrayList<Node>());
		        	}
		        	List<Node> groupNodeChildren = groupChildren.get(node);
		        	groupNodeChildren.add(target);
				} else {
					Edge newEdge = topologyGraph.getGraph().createEdge(node, target);
					edgesLookup.loadEdgeAssociation(topology, topologyGraph, newEdge, tags);
				}
	        }
		}
	}

	/**
	 * For processing the references property.
	 * @param topology the parent topology
	 * @param nodeObject the parent data object
	 * @param refList the reference data objects
	 */
	public void addReferenceRelationships(@NotNull ColumnTopology topology, @NotNull Object nodeObject,
	                                      @org.jetbrains.annotations.Nullable List<Structure> refList) {

		// Returns early on a null or empty list, before any lookup.
		if (refList == null || refList.isEmpty()) return;
		Map<Object, Node> dataNodeMap = topologyGraph.dataNodeMap;
		Node node = dataNodeMap.get(nodeObject);
		if (node==null) return;

        for (Object refNodeObject : refList) {
            boolean containsKey = dataNodeMap.containsKey(refNodeObject);
            Node target = containsKey ? dataNodeMap.get(refNodeObject) : null;
            if ( (!containsKey) || (target == null) ) continue;
            // Each reference gives one edge from node to target, so a repeated reference gives
            // parallel edges.
            Edge newEdge = topologyGraph.getGraph().createEdge(node, target);
            //add the edge association to the lookup
            edgesLookup.loadEdgeAssociation(topology, topologyGraph, newEdge, tags);
        }
	}

	/**
	 * For setting a delegate for a node.
	 * @param nodeObject the parent node object data
	 * @param delegateObject the delegate object
	 */
	public void setDelegateView(@NotNull final ColumnTopology topology, @NotNull Object nodeObject,
								@org.jetbrains.annotations.Nullable Object delegateObject) {
		// Returns quietly when the node is unknown, has no ColumnNode data, or the delegate is
		// null.
		Map<Object, Node> dataNodeMap = topologyGraph.dataNodeMap;
		Node node = dataNodeMap.get(nodeObject);
		if (node==null) return;
		ColumnNode nodeData = topologyGraph.getNodeData(node);
		if (nodeData == null) return;
		if (delegateObject == null) return;
		// A null pair means no type could be found for the delegate, and nothing changes.
		Pair<Type,Boolean> delegateTypePair = getNodeDataType(delegateObject);
		if (delegateTypePair != null) {
			Type delegateType = delegateTypePair.getFirst();
			boolean delegateIsList = delegateTypePair.getSecond();
			// Picks the node association that matches the delegate's type, list flag and this
			// builder's tags.
			Association delegateNodeAssn = nodeAssnLookup.getForTypeAndTags(delegateType, delegateIsList, tags);
			if (delegateNodeAssn != null) {
				Property primaryNodeAssnProperty = delegateNodeAssn.getExpectedProperty("node");
				// A fresh instance is created with its "node" property set to the delegate, so the
				// association's "setupView" method builds a view for the delegate rather than the
				// original object.
				AssociationInstance ai = new AssociationInstance(delegateNodeAssn);
				ai.initialize();
				ai.set(primaryNodeAssnProperty.getName(), delegateObject);
				Method delegateViewMethod = delegateNodeAssn.getMethod("setupView");
				nodeData.setDelegate(topology, topologyGraph, ai, delegateObject, delegateType, delegateIsList,
							delegateViewMethod);
			}
		}

	}


    public void tidyGroupNodes() {
		Map<Object, Node> dataNodeMap = topologyGraph.dataNodeMap;
    	List<Object> removeData = new ArrayList<Object>();
		for (Object obj: groupData) {
			Node node = dataNodeMap.get(obj);
			// Null entries are skipped.
			if (obj == null) continue;
			List<Node> children = groupChildren.get(node);
			// Groups with at least one child keep their group status.
			if ( (children != null) && (!children.isEmpty()) ) continue;
			removeData.add(obj);
		}
		// Removal happens in a second loop because removing from groupData while iterating over it
		// would throw a ConcurrentModificationException.
		for (Object obj: removeData) {
			Node node = dataNodeMap.get(obj);
			// The node loses its group flag, insets and column and moves to automatic data; the
			// object leaves groupData either way.
			if (node != null) {
				if (topologyGraph.groupNodesMap != null) {
					topologyGraph.groupNodesMap.setBool(node, false);
				}
				topologyGraph.groupNodeInsets.set(node, null);
				nodeToColumn.remove(node);
				ColumnNode nodeData = topologyGraph.getNodeData(node);
				nodeData.isGroupNode = false;
				automaticColumnData.add(obj);
			}
			groupData.remove(obj);
		}
	}


    /**
     * Children in columns e0, e2 and e0 give the group the spanned columns [e0, e2], since
     * addSpannedColumn drops duplicates; children with no column are skipped.
     */
    protected void spanGroupColumns() {
    	for (Node groupNode: groupChildren.keySet()) {
    		List<Node> childNodes = groupChildren.get(groupNode);
    		if ( (childNodes != null) && (!childNodes.isEmpty()) ) {
				for (Node child: childNodes) {
					ColumnNode groupNodeData = topologyGraph.getNodeData(groupNode);
					String childColumnId = nodeToColumn.get(child);
					if (childColumnId != null) {
						groupNodeData.addSpannedColumn(childColumnId);
					}
				}
	    	}
    	}
    }


	@Override
	public void handleNodeObject(BaseTopology topology, Type type, boolean isList, Object nodeObject, Association nodeAssn,
								 AssociationInstance ai, String columnId, boolean isNonDisplayedType, boolean isGroup) {
		// The isNonDisplayedType argument is not passed on; handleSingleObject always receives
		// false.
		if (!isList) {
			handleSingleObject((ColumnTopology) topology, type, (Structure) nodeObject, nodeAssn, ai, columnId, false, isGroup);
		}
		else {
			List<Structure> nodeList = (List<Structure>) nodeObject;
			handleList((ColumnTopology) topology, type, nodeList, nodeAssn, ai, columnId, isGroup);
		}
	}


	void handleSingleObject(ColumnTopology topology, Type type, Structure nodeDataObject, Association nodeAssn, AssociationInstance ai,
									String columnId, boolean isNonDisplayedType, boolean isGroup) {
		Map<Object, Node> dataNodeMap = topologyGraph.dataNodeMap;
		boolean containsKey = dataNodeMap.containsKey(nodeDataObject);
		Node target = containsKey ? dataNodeMap.get(nodeDataObject) : null;
		// An object mapped to null (a group node created without a view) is not created again.
		if (containsKey && (target == null)) return;
		// A new node is created when none exists or the existing one is not displayed, and the map
		// entry is then replaced with the new node.
		if ( (target == null) || (!((ColumnNode) topologyGraph.nodeMap.get(target)).isDisplayed()) ) {
			Node node = ColumnNode.createDataObjectNode(topology, getTopologyGraph(), type, nodeDataObject, nodeAssn, ai, isGroup);
			addNode(node,columnId);
			dataNodeMap.put(nodeDataObject,node);
			topologyGraph.allData.add(nodeDataObject);
			return;
		}
	}


	protected void handleList(ColumnTopology topology, Type type, List<Structure> nodeList, Association nodeAssn,
							  AssociationInstance ai, String columnId, boolean isGroup) {
		Map<Object, Node> dataNodeMap = topologyGraph.dataNodeMap;
		// The list itself is the map key, and Java lists compare by contents, so equal lists share
		// one entry.
		Node target = dataNodeMap.get(nodeList);
		if ( (target==null) || (!getTopologyGraph().getNodeData(target).isDisplayed()) ) {
			Node node = ColumnNode.createDataObjectNode(topology, topologyGraph, type, nodeList, nodeAssn, ai, isGroup);
			addNode(node,columnId);
			dataNodeMap.put(nodeList,node);
			topologyGraph.allData.add(nodeList);
		}
	}


	/**
	 * A null node, as returned for a group without a usable view method, is ignored.
	 */
	protected void addNode(Node node, String columnId) {
    	if (node==null) return;
		if (columnId != null) {
	    	nodeToColumn.put(node,columnId);
		}
        // Each node is mapped to itself as its own id.
        topologyGraph.nodeIDsMap.set(node,node);
		ColumnNode nodeData = topologyGraph.getNodeData(node);
		if (nodeData.isGroupNode) topologyGraph.groupNodesMap.setBool(node,true);
	}


	/**
	 * Attached to the base class's nodeListener field in the constructor, so delegate property
	 * changes update this builder's graph.
	 */
	protected class NodePropertyChangeListener implements Listener {

		ColumnTopology topology;

		public NodePropertyChangeListener(@NotNull ColumnTopology topology)
		{
			this.topology = topology;
		}

		/**
		 * Listens for delegate PropertyChanges fired when "children", "references" or "delegate" has changed.
		 */
		@Override
		public void handleEvent(@NotNull String eventName, final Object... arguments) {

			// Expects the property name at index 1 and the changed AssociationInstance at index 2;
			// names other than the three below are ignored.
			String pName = (String) arguments[1];
			assert pName != null;
			AssociationInstance node = (AssociationInstance) arguments[2];
			assert node != null : "Invalid SetProperty method with no object";

			if ("children".equals(pName)) {
				List<Structure> children = (List<Structure>) node.get("children");
				addChildRelationships(topology, getNodeObject(node), children);
			}
			else if ("references".equals(pName)) {
				List<Structure> refs = (List<Structure>) node.get("references");
				addReferenceRelationships(topology, getNodeObject(node), refs);
			}
			else if ("delegate".equals(pName)) {
				setDelegateView(topology, getNodeObject(node), node.get("delegate"));
			}

		}

		/**
		 * Reads the association's "node" property, which holds the data object used as the key
		 * into dataNodeMap.
		 */
		private Object getNodeObject(@NotNull final AssociationInstance nodeAI) {
			Property primary = nodeAI.getType().getExpectedProperty("node");
			return nodeAI.get(primary);
		}

	}

}
