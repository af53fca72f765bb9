package com.raldaro.forge.ui.views.atomic.topology;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.module.associations.Association;
import com.raldaro.forge.ui.views.associations.AssociationInstance;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import y.base.Node;

/**
 * ColumnNode is a single node in a ColumnGraph graph
 */
public class ColumnNode extends BaseNode {

	private static final Log LOG = LogFactory.getLog(ColumnNode.class);
	
	public static final int GROUP_BORDER_WIDTH = 1;
	public static final int GROUP_NODE_PADDING = 7;
	public static final int NODE_PADDING = 3;
	public static final int LABEL_DISTANCE_FROM_NODE = 1;
	protected boolean isGroupNode;
	protected boolean showLabel;
	protected Integer maxLabelWidth;
	protected Integer viewWidth;
	protected Integer viewHeight;
	protected List<String> spannedColumns;
	
	/**
	 * Creates a ColumnNode for a single data object, and initializes the view.
	 *
	 * @param dataObject the data Object for the node
	 * @param type the Type of the data Object
	 * @param nodeAssn the specific Association corresponding to the data Object
	 * @param ai the specific Association Instance corresponding to the data Object
	 * @param isGroup whether the node is to be a group node
	 * @return the graph node created, or null if none was created
	 */
	public static Node createDataObjectNode(ColumnTopology topology,
			@NotNull ColumnGraph topologyGraph, Type type, Object dataObject, Association nodeAssn,
					AssociationInstance ai, boolean isGroup) {
		// Returns null for a group node that has no usable view method.
		ColumnNode topologyNode = new ColumnNode(dataObject, type, nodeAssn, ai, isGroup);
		return topologyNode.init(topology, topologyGraph, nodeAssn.getMethod("setupView"));
    }

	
    /**
     * Constructor.
     * @param isGroup whether the node is to be a group node
     */
    protected ColumnNode(Object dataObject, Type dataType, Association nodeAssn,
			AssociationInstance nodeAssnInstance, boolean isGroup) {
		super(dataObject, dataType, nodeAssn, nodeAssnInstance);
		isGroupNode = isGroup;
	}


	/**
	 * Initializes the node. The node is added to the graph, an id is
	 * assigned and the node's view is set up.
	 * @param topologyGraph the graph model containing the node
	 * @param nodeViewMethod the method that defines the view for the node given
	 *            the particular data object
	 * @return the newly-created node, or null for a group node without a view method
	 */
    protected Node init(@NotNull ColumnTopology topology, @NotNull ColumnGraph topologyGraph, @org.jetbrains.annotations.Nullable Method nodeViewMethod) {
		// Only group nodes get a spannedColumns list. addSpannedColumn ignores other nodes, and
		// orderSpannedColumns must only be called on group nodes.
		if (isGroupNode) {
			spannedColumns = new ArrayList<String>();
		}
		// A group without a view method, or with one marked "abstract", gets no graph node at all.
		// A plain node in the same case still gets a node without a view.
		if (isGroupNode && ((nodeViewMethod == null) || (nodeViewMethod.get("abstract")==Boolean.TRUE))) {
			return null;
		}
		Node node = topologyGraph.getGraph().createNode();
		topologyGraph.setNodeData(node,this);
		// The view's child name is the id as a decimal string, so id 12 becomes "12".
		id = topologyGraph.getNextId();
		topologyGraph.cacheNodeById(id,node);
		String viewId = String.valueOf(id);
        if ((nodeViewMethod != null) && (nodeViewMethod.get("abstract")!=Boolean.TRUE)) {
			try {
				view = (View)nodeViewMethod.invoke(nodeAssnInstance, null, new Object[]{topology,viewId});
				if (view != null) {
					topology.addChild(viewId, view);
				}
			}
			catch (InvocationException ie) {
				// A failing setup method is logged, and the node is still returned without a view.
				LOG.warn("Error evaluating Column Topology view setup method from a Node Association", ie);
			}
		}
		// Either value may be null. calcAllSizes falls back to 80 for a missing value.
		viewWidth = (Integer)nodeAssnInstance.get("width");
		viewHeight = (Integer)nodeAssnInstance.get("height");
		return node;
	}

	/**
	 * Set a new delegate for the node.  If there was a view before, it is removed.
	 * @param delegateNodeAssnInstance the new delegate node association
	 * @param delegateObject the new delegate object
	 * @param delegateType the new delegate type
	 * @param delegateIsList whether the delegate is a list
	 * @param delegateViewMethod the new delegate view method
	 */
	public void setDelegate(@NotNull final ColumnTopology topology, @NotNull final ColumnGraph topologyGraph,
			@NotNull final AssociationInstance delegateNodeAssnInstance, @NotNull final Object delegateObject,
			@NotNull final Type delegateType, final boolean delegateIsList, @org.jetbrains.annotations.Nullable Method delegateViewMethod) {
		// The delegate fields are set even when there is no usable view method, and in that case
		// the old view stays.
		this.delegateObject = delegateObject;
		this.delegateType = delegateType;
		this.delegateIsList = delegateIsList;
        if ((delegateViewMethod == null) || (delegateViewMethod.get("abstract")==Boolean.TRUE)) {
        	return;
        }
		// The old view is removed before the new one is added. A fresh id gives the new view a
		// child name different from the removed one.
		if (view!=null) {
			topology.removeChild(view.getId());
		}
		id = topologyGraph.getNextId();
		try {
			String viewId = String.valueOf(id);
			view = (View)delegateViewMethod.invoke(delegateNodeAssnInstance, null, new Object[]{topology, viewId});
			if (view!=null) {
				topology.addChild(viewId, view);
			}
		}
		catch(InvocationException ie) {
			LOG.warn("Error evaluating Column Topology view setup method from a delegate Node Association", ie);
		}
		viewWidth = (Integer) delegateNodeAssnInstance.get("width");
		viewHeight = (Integer) delegateNodeAssnInstance.get("height");
	}


	/**
	 * A node with a view gets its size plus 3 padding on each side. With no stored size this is
	 * 80+6 = 86 by 86, and the 80 defaults are written back into the node. A node without a view
	 * is 10 by 10. Hidden or unknown nodes are left unchanged.
	 */
	public static void calcAllSizes(ColumnGraph columnGraph, Node node) {
		if (node == null) return;
		ColumnNode nodeData = columnGraph.getNodeData(node);
		if ((nodeData==null) || (!nodeData.displayed)) return;
		int nodeWidth, nodeHeight;
		if (nodeData.view!=null) {
			if (nodeData.viewWidth == null) nodeData.viewWidth = 80;
			nodeWidth = nodeData.viewWidth+(2*NODE_PADDING);
			if (nodeData.viewHeight == null) nodeData.viewHeight = 80;
			nodeHeight = nodeData.viewHeight+(2*NODE_PADDING);
		}
		else {
			nodeWidth = 10;
			nodeHeight = 10;
		}
		if (nodeData.isGroupNode) {
			// A group node is sized only by its label, at least 10 high. Its contents are
			// positioned through the insets.
			columnGraph.getGraph().setSize(node, 10, Math.max(10, getLabelHeight(nodeData)));
			int groupInsetTop;
			if (nodeData.showLabel) {
				// The top inset leaves room for the header. For example, a height of 86 with a
				// label gives 86+2+21 = 109, and without a label it is also 109. The left and
				// right insets are 8 and the bottom inset is 28.
				groupInsetTop = Math.max(nodeHeight,14)+2+21;
			}
			else if (nodeHeight>0) {
				groupInsetTop = nodeHeight+2+21;
			}
			else {
				groupInsetTop = nodeHeight+1+GROUP_NODE_PADDING;
			}
			columnGraph.groupNodeInsets.set(node, new Insets(groupInsetTop,8,28,8));
		}
		else {
			columnGraph.getGraph().setSize(node, nodeWidth, nodeHeight);
		}
	}


	/**
	 * Adding an existing column id or adding to a non-group node does nothing.
	 */
	public void addSpannedColumn(String columnId) {
		if (spannedColumns==null) return;
		if (!spannedColumns.contains(columnId)) {
			spannedColumns.add(columnId);
		}
	}


	/**
	 * The list is rebuilt in desiredOrder. Columns missing from desiredOrder are dropped, and a
	 * column named twice in desiredOrder appears twice.
	 */
	public void orderSpannedColumns(Collection<String> desiredOrder) {
		List<String> oldColumns = new ArrayList<String>(spannedColumns);
		//first add them in the desired order
		spannedColumns = new ArrayList<String>();
		for (String possible: desiredOrder) {
			if (oldColumns.contains(possible) ) {
				spannedColumns.add(possible);
			}
		}
	}

	@org.jetbrains.annotations.Nullable
	public Integer getMaxLabelWidth() {
		return maxLabelWidth;
	}


	public String getLabel() {
		return (String) nodeAssnInstance.get("label");		
	}

	public Integer getViewWidth() {
		return viewWidth;
	}

	public Integer getViewHeight() {
		return viewHeight;
	}


}
