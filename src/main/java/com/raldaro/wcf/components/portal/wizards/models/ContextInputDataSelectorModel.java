/*
 * Builds the tree a user picks a data input from. Its top level holds one node per list or data
 * object in the view's context, then the nodes of a RootQueryMetricsBrowserModel, then a "(none)"
 * placeholder. refresh must run before navigation, and it rebuilds all of root's children each
 * time. Calls about nodes whose ids match the root-query prefixes go to rootQueryDataModel, with
 * level and parent adjusted for whether its root is shown as an "all data" node. Other nodes go to
 * DataBrowserModel. The node factories are overridden so every node below a context input carries
 * its key. Selectability and filtering depend on AddOption options for the view filter and
 * domains.
 */
package com.raldaro.wcf.components.portal.wizards.models;

import com.raldaro.wcf.components.portal.models.AddOption;
import com.raldaro.wcf.components.portal.models.RootQueryMetricsBrowserModel;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.FilterController;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.components.tree.TreeNode;
import com.raldaro.wcf.portal.components.tree.TreeState;
import com.raldaro.wcf.portal.models.DataBrowserModel;
import com.raldaro.wcf.portal.models.DataBrowserNode;
import com.raldaro.wcf.portal.models.DataNode;
import com.raldaro.wcf.portal.models.DataObjectNode;
import com.raldaro.wcf.portal.models.ListTreeNode;
import com.raldaro.wcf.portal.models.PrimaryInputRootQueryNode;
import com.raldaro.wcf.portal.models.RootQueryNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextInputDataSelectorModel extends DataBrowserModel {
    /**
     * Unique id of the local root, which getNode maps back to root. It also prefixes context list
     * ids, for example key "sel" gives "ROOT:" + ':' + "sel" + ':' = "ROOT::sel:".
     */
    private static final String ROOT_ID = "ROOT:";
    private static final String FAKE_ID = "fakeNode";

    private final View view;
    private final Filter<View> filter;
    /**
     * Placeholder appended last on every refresh. It is always selectable, and its label comes
     * from the "noDataInput" message in getValueAt.
     */
    private final SimpleTreeTableNode fakeNode;
    private final List<DomainAssociation> domains;
    /**
     * Shares this model's filter, filter controller and domains. Its nodes are recognised purely
     * by their unique id in isRootQueryModelNode.
     */
    private RootQueryMetricsBrowserModel rootQueryDataModel;
    /**
     * Fixed at construction. When the context is non-empty, the root-query root is kept as a
     * single "all data" child. Otherwise its children are lifted to the top level of this tree.
     */
    private boolean showAllDataNode;

    public ContextInputDataSelectorModel(@NotNull String[] columns,
                                         @NotNull View view,
                                         @NotNull Filter<View> filter,
                                         @Nullable List<DomainAssociation> domains,
                                         @Nullable FilterController filterController) {
        super(columns, filterController);

        this.view = view;
        this.filter = filter;
        this.domains = domains;

        root = new SimpleTreeTableNode(ROOT_ID, "ROOT", false);
        fakeNode = new SimpleTreeTableNode(FAKE_ID, "(none)", true);

        rootQueryDataModel = new RootQueryMetricsBrowserModel(filter, filterController, domains);
        showAllDataNode = !view.getContext().isEmpty();
    }

    /**
     * Under a DataNode parent the key is dropped, so parent "P" and text "items" give "P:items".
     * Otherwise the key is kept, so "ROOT:" with key "sel" and empty text gives "ROOT::sel:".
     */
    @NotNull
    private static String buildUniqueId(@NotNull SimpleTreeTableNode parent,
                                        @NotNull String key,
                                        @NotNull String text) {
        if (parent instanceof DataNode) {
            return parent.getUniqueId() + ':' + text;
        }
        return parent.getUniqueId() + ':' + key + ':' + text;
    }

    @Override
    public boolean onlyReloadableAllowed() {
        return true;
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
        // Drops inherited child bookkeeping and running progress trackers from the previous
        // refresh, then empties root so it is rebuilt from scratch.
        allChildren.clear();
        cancelProgressTrackers();

        root.clear();

        for (Map.Entry<String, Object> entry : view.getContext().entrySet()) {
            Object value = entry.getValue();
            // Time ranges in the context get no node.
            if (value instanceof TimeRange) continue;

            // Runtime values are resolved against the current component context first. A failure
            // aborts the refresh and leaves root holding only the nodes added so far.
            if (value instanceof RuntimeValue) {
                try {
                    value = ((RuntimeValue)value).getValue(componentContext);
                } catch (RuntimeValueException e) {
                    throw new TreeModelException("Error evaluating root runtime value", e);
                }
            }

            SpecificTimeRange specificTimeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);

            // A list becomes a ContextInputListNode typed by the common type of its elements. A
            // data object becomes a ContextInputDataObjectNode with id prefix "input_" plus the
            // key. Any other value, including one produced by a runtime value, gets no node.
            if (value instanceof List) {
                List<?> list = (List<?>) value;
                Type type = TypeSupport.getCommonType(list);

                root.addChild(new ContextInputListNode(list, buildUniqueId(root, entry.getKey(), ""), type, entry.getKey(), "", specificTimeRange, this));
            } else if (value instanceof DataObject) {
                root.addChild(new ContextInputDataObjectNode(root, (DataObject) value, null, "input_" + entry.getKey(), "", null, specificTimeRange, entry.getKey(), this));
            }
        }

        // The root-query model is refreshed on every call. Its root is added whole when
        // showAllDataNode is set; otherwise only its children are re-parented here.
        rootQueryDataModel.refresh(componentContext);
        SimpleTreeTableNode allDataRoot = (SimpleTreeTableNode) rootQueryDataModel.getRoot();
        if (showAllDataNode) {
            root.addChild(allDataRoot);
        } else {
            for (SimpleTreeNode child : allDataRoot.getChildren()) {
                root.addChild(child);
            }
        }

        // Added after all other children, so the placeholder is always the last top-level entry.
        root.addChild(fakeNode);
    }

    /**
     * The key must map to a RuntimeValue in the view context. A missing key returns null, and any
     * other value type fails the cast.
     */
    public RuntimeValue getRuntimeValue(@NotNull Object key) {
        return (RuntimeValue) view.getContext().get(key);
    }

    @Override
    public int getLevel(@NotNull Object node) {
        // With the "all data" node shown, every root-query node except that root sits one level
        // deeper than in its own model, so a level of 1 becomes 2.
        if (node instanceof TreeNode && isRootQueryModelNode(((TreeNode)node).getUniqueId())) {
            int level = rootQueryDataModel.getLevel(node);
            return showAllDataNode && node != rootQueryDataModel.getRoot() ? level + 1 : level;
        } else {
            return super.getLevel(node);
        }
    }

    @Override
    @Nullable
    public Object getParentNode(@NotNull Object node) {
        if (node instanceof TreeNode && isRootQueryModelNode(((TreeNode)node).getUniqueId())) {
            Object parentNode = rootQueryDataModel.getParentNode(node);
            // A null parent maps to root. So does the root-query root when the "all data" node is
            // hidden, because its children were moved directly under root.
            return parentNode != null && (parentNode != rootQueryDataModel.getRoot() || showAllDataNode)
                   ? parentNode : root;
        } else {
            return super.getParentNode(node);
        }
    }

    @Override
    @NotNull
    public List<? extends TreeNode> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Root answers from its own children. Root-query ids are delegated. A
        // PrimaryInputRootQueryNode lists its own children. Everything else falls back to
        // DataBrowserModel.
        if (root == node) {
            return root.getChildren();
        } else if (node instanceof TreeNode && isRootQueryModelNode(((TreeNode)node).getUniqueId())) {
            return (List<? extends TreeNode>) rootQueryDataModel.getChildren(node, componentContext);
        } else if (node instanceof PrimaryInputRootQueryNode) {
            return ((PrimaryInputRootQueryNode)node).getChildren();
        } else {
            return super.getChildren(node, componentContext);
        }
    }

    @Override
    public boolean areChildrenReady(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Root query nodes report their own readiness and load their own children. Other nodes use
        // the inherited logic.
        if (node instanceof RootQueryNode) {
            return ((RootQueryNode) node).areChildrenReady(componentContext);
        } else {
            return super.areChildrenReady(node, componentContext);
        }
    }

    @Override
    @NotNull
    public List<?> getChildrenInSameThread(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (node instanceof RootQueryNode) {
            RootQueryNode rqNode = (RootQueryNode) node;
            return rqNode.getChildrenInSameThread(componentContext);
        } else {
            return super.getChildrenInSameThread(node, componentContext);
        }
    }

    @Override
    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        Locale locale = componentContext.getLocale();
        switch (column) {
        // Column 0 yields a pair of display name and a null type name. A DataNode supplies its own
        // pair instead. Column 1 returns the node itself for the renderer.
        case 0: String typeName = null;
            String nodeName;
            if (node == fakeNode) {
                nodeName = Constants.I18N.getHtmlString(locale, "noDataInput");
            } else if (node == rootQueryDataModel.getRoot()) {
                nodeName = Constants.I18N.getHtmlString(locale, "allData");
            } else if (node instanceof DataNode) {
                return ((DataNode)node).getNamePair(componentContext);
            } else {
                nodeName = ((SimpleTreeTableNode)node).getText(locale);
            }
            return new Pair<String, String>(nodeName, typeName);
        case 1:
            return node;
        default:
            throw new IllegalArgumentException("Unexpected column " + column);
        }
    }

    @Override
    @Nullable
    public Object getNode(@NotNull String uniqueId) {
        // Lookup order is: the two fixed ids, then root-query ids, then a direct child of root,
        // then a depth-first search of root's subtree.
        if (ROOT_ID.equals(uniqueId)) {
            return root;
        } else if (FAKE_ID.equals(uniqueId)) {
            return fakeNode;
        } else if (isRootQueryModelNode(uniqueId)) {
            return rootQueryDataModel.getNode(uniqueId);
        }
        TreeNode subNode = root.getChild(uniqueId);
        if (subNode != null) return subNode;
        return getDescendantNode(root, uniqueId);
    }

    @Override
    @Nullable
    public String getHeader(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
        // This tree shows no column headers.
        return null;
    }

    @Override
    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Root-query nodes follow their own model's rule. Otherwise only the placeholder and
        // DataBrowserNodes whose type and list flag yield at least one add option can be selected.
        if (node instanceof TreeNode && isRootQueryModelNode(((TreeNode)node).getUniqueId())) {
            return rootQueryDataModel.isSelectable(node, componentContext);
        } else {
            return node == fakeNode ||
                   node instanceof DataBrowserNode && !AddOption.getOptionsForTypeAndList(componentContext, ((DataBrowserNode) node).getType(),
                                                                                          ((DataBrowserNode) node).isList(), domains, filter).isEmpty();
        }
    }

    @Override
    @NotNull
    public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Unselectable nodes are dimmed rather than hidden.
        if (!isSelectable(node, componentContext)) {
            return STYLE_DIM_SET;
        }
        return super.getStyles(node, componentContext);
    }

    @Override
    public boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (node instanceof TreeNode && isRootQueryModelNode(((TreeNode)node).getUniqueId())) {
            return rootQueryDataModel.hasVisibleChildren(node, componentContext);
        } else {
            return super.hasVisibleChildren(node, componentContext);
        }
    }

    /**
     * With getFakeNode set, root is marked expanded so the placeholder is visible, and the
     * placeholder is returned. Otherwise the first selectable node in depth-first order is
     * returned with its parents expanded, or null if there is none.
     */
    public TreeTableNode getFirstNode(@NotNull TreeState treeState, @NotNull ComponentContext componentContext, boolean getFakeNode) {
        if (getFakeNode) {
            treeState.markNodeAsExpanded(root.getUniqueId());
            return fakeNode;
        }
        TreeTableNode tableNode = getFirstSelectableNode(componentContext, root.getChildren());
        if (tableNode != null) {
            treeState.expandParents(tableNode);
        }
        return tableNode;
    }

    @Override
    public boolean isPropertyIncluded(@NotNull ComponentContext componentContext, @NotNull Property property) {
        // Requires the inherited check to pass. With a filter present, the property's value type
        // and many flag must also give at least one add option.
        Type type = property.getValueType();
        if (super.isPropertyIncluded(componentContext, property)) {
            if (filter != null) {
                return !AddOption.getOptionsForTypeAndList(componentContext, type, property.isMany(), domains, filter).isEmpty();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isObjectIncluded(@NotNull ComponentContext componentContext, @NotNull DataBrowserNode node, @NotNull Object object, @NotNull SpecificTimeRange specificTimeRange, @Nullable DataObject parent, @Nullable Property parentProperty) {
        // Only reloadable data objects qualify. Many-valued properties whose current value is an
        // empty list are skipped. The object is included if any remaining public property leads to
        // a usable type, or if its own type has an add option as a single value. Each property is
        // checked with fresh visited and memo sets.
        if (!(object instanceof DataObject)) {
            return false;
        }
        if (!DataObjectUtils.isReloadable(object, parent, parentProperty)) {
            return false;
        }

        DataObject dataObject = (DataObject)object;
        if (filter == null) return true;
        Type type = dataObject.getType();
        
        for (Property prop : type.getPublicProperties()) {
            if (prop.isMany()) {
                Object o = dataObject.get(prop, TimeRangeUtils.getSpecificTimeRange(componentContext));
                if (o instanceof List) {
                    List l = (List)o;
                    if (l.isEmpty()) {
                        continue;
                    }
                }
            }
            if (hasValidTypes(componentContext, prop, new HashSet<Property>(), new HashMap<Property, Boolean>())) {
                return true;
            }
        }
        return !AddOption.getOptionsForTypeAndList(componentContext, type, false, domains, filter).isEmpty();
    }

    @Override
    @NotNull
    protected DataObjectNode createDataObjectNode(@NotNull DataBrowserNode parent,
                                                  @NotNull DataObject dataObject,
                                                  @Nullable Property property,
                                                  @NotNull String idPrefix,
                                                  @NotNull String text,
                                                  @Nullable String tooltip,
                                                  @NotNull SpecificTimeRange timeRange,
                                                  @NotNull ComponentContext ctx) {
        // Children of context input nodes inherit the parent's input key, so the key travels down
        // the whole branch. Other parents get the default node.
        if (parent instanceof ContextInputListNode) {
            return new ContextInputDataObjectNode(parent, dataObject, property, idPrefix, text, tooltip, timeRange, ((ContextInputListNode)parent).getInputKey(), this);
        } else if (parent instanceof ContextInputDataObjectNode) {
            return new ContextInputDataObjectNode(parent, dataObject, property, idPrefix, text, tooltip, timeRange, ((ContextInputDataObjectNode)parent).getInputKey(), this);
        } else {
            return super.createDataObjectNode(parent, dataObject, property, idPrefix, text, tooltip, timeRange, ctx);
        }
    }

    @Override
    @NotNull
    protected ListTreeNode createListNode(@NotNull DataObjectNode parent, @NotNull Property property,
                                          @NotNull SpecificTimeRange specificTimeRange, @NotNull ComponentContext componentContext) {
        // Lists under a context data object keep the input key and use the property name as their
        // text. ContextInputListNode later reads that text as a path segment when building a
        // runtime value.
        if (parent instanceof ContextInputDataObjectNode) {
            String key = ((ContextInputDataObjectNode)parent).getInputKey();

            return new ContextInputListNode(parent.getObject(componentContext), property,
                    buildUniqueId(parent, key, property.getName()), property.getValueType(), key, property.getName(), specificTimeRange, this);
        } else {
            return super.createListNode(parent, property, specificTimeRange, componentContext);
        }
    }

    /**
     * A depth-first search over the property graph. It returns true if the property itself is
     * included, or if any public property reachable through its value type is. workingProps stops
     * cycles: a property reached once in a search is never revisited, even by another path.
     * checkedProps caches each sub-result. For example, property p fails, but its type T has an
     * included property q, so q is cached as true and p returns true.
     */
    boolean hasValidTypes(@NotNull ComponentContext componentContext, @NotNull Property property, @NotNull Set<Property> workingProps, @NotNull Map<Property, Boolean> checkedProps) {
        workingProps.add(property);
        if (isPropertyIncluded(componentContext, property)) {
            return true;
        }

        Type valueType = property.getValueType();

        if (valueType != null) {
            Collection<Property> props = valueType.getPublicProperties();
            for (Property prop : props) {

                if (workingProps.contains(prop)) {
                    continue;
                }

                // Reuses a result cached earlier in this search before recursing again.
                Boolean result = checkedProps.get(prop);
                if (result == null) {
                    workingProps.add(prop);
                    result = hasValidTypes(componentContext, prop, workingProps, checkedProps);
                    checkedProps.put(prop, result);
                }

                if (result) {
                    return true;
                }
            }
        }

        return false;
    }

    @Nullable
    private TreeTableNode getFirstSelectableNode(@NotNull ComponentContext componentContext, @NotNull List<? extends TreeNode> children) {
        // Searches in pre-order, so a selectable node wins over its descendants. Children come
        // from this model's getChildren, so root-query branches are searched too.
        for (TreeNode node : children) {
            if (isSelectable(node, componentContext)) {
                return (TreeTableNode) node;
            }
            TreeTableNode subNode = getFirstSelectableNode(componentContext, getChildren(node, componentContext));
            if (subNode != null) return subNode;
        }
        return null;
    }

    @Nullable
    private static TreeNode getDescendantNode(@NotNull TreeNode treeNode, @NotNull String uniqueId) {
        if (treeNode.getUniqueId().equals(uniqueId)) {
            return treeNode;
        }
        for (TreeNode child : treeNode.getChildren()) {
            TreeNode node = getDescendantNode(child, uniqueId);
            if (node != null) return node;
        }
        return null;
    }

    /**
     * Ids that are exactly "/" or "u", or that start with "user:" or "system:", are treated as
     * owned by rootQueryDataModel. Every delegating method routes by this test.
     */
    private static boolean isRootQueryModelNode(@NotNull String uniqueId) {
        return "/".equals(uniqueId) ||
               "u".equals(uniqueId) ||
               uniqueId.startsWith("user:") ||
               uniqueId.startsWith("system:");
    }
}
