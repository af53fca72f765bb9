/*
 * Holds the settings and node registry shared by the tree's nodes: which data types may appear or
 * are excluded, whether cycle and reference nodes show, and a map from unique id to each created
 * node. The create methods filter candidates through showDataObject, build the matching node
 * subclass and register it in allNodes, so getNode can later resolve an id sent back by the
 * client. Type matching walks each type's supertype chain through hasType and getTypedObject.
 * Path, children and visibility queries are delegated to the nodes themselves, and subclasses
 * supply the explicit children of data object nodes.
 */
package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.table.treetable.FilteredWrapperNode;
import com.raldaro.wcf.portal.components.tree.BaseTreeModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model for a tree component. It exposes all tree component specific methods for adding nodes etc.
 */
public abstract class AbstractTreeComponentModel extends BaseTreeModel implements TreeComponentModel {
  private static final Log LOG = LogFactory.getLog(AbstractTreeComponentModel.class);
  protected TreeComponentNode rootNode;
  protected final String portalWindowId;
  protected boolean hideListNodes;
  protected boolean showCycleNodes = true;
  protected boolean ignoreReferences = false;
  protected Integer maximumExpandLevel;
  protected Type displayType;
  protected List<Type> excludeTypes;
  protected List<Property> excludeProperties;
  /**
   * Keys admit a type for display even when it is not assignable to displayType; the validity
   * checks here read only the key set.
   */
  protected final Map<Type, DataType> labelOnlyTypes = new LinkedHashMap<>();
  protected boolean allowChildrenAutoDiscovery;
  /**
   * A type whose own type or any supertype is a key here skips the excludeTypes check in
   * isValidType and isValidPropertyType.
   */
  protected final Map<Type, DataType> dataTypes = new LinkedHashMap<>();
  /**
   * Keyed by unique id; registering a second node with the same id replaces the first.
   */
  protected final Map<String, TreeComponentNode> allNodes = new HashMap<>();
  private final ViewComponent viewComponent;

  protected AbstractTreeComponentModel(@NotNull ViewComponent viewComponent) {
    portalWindowId = viewComponent.getId();
    this.viewComponent = viewComponent;
  }

  public boolean isHideListNodes() {
    return hideListNodes;
  }

  public void setShowCycleNodes(boolean showCycleNodes) {
    this.showCycleNodes = showCycleNodes;
  }

  @Nullable
  public Integer getMaximumExpandLevel() {
    // Clamps the stored level to at least 1, so a stored 0 or -3 returns 1 and 5 returns 5; an
    // unset level stays null.
    if (maximumExpandLevel != null) {
      return Math.max(maximumExpandLevel, 1);
    }
    return null;
  }

  @NotNull
  public Type getDisplayType() {
    return displayType;
  }

  /**
   * Determines wether or not the given data object should be displayed as a child of its parent node
   *
   * @param parentNode  The parent node to which the data object should be added as a child
   * @param dataObject The data object to check
   * @return whether or not the data object should be added as a child
   */
  protected boolean showDataObject(@Nullable TreeComponentNode parentNode,
                                   @NotNull DataObject dataObject) {
    // The type must pass isValidType first; the cycle test applies only when showCycleNodes is
    // false, and a null parent never counts as a cycle.
    return isValidType(dataObject.getType()) &&
            (showCycleNodes || (parentNode == null || !parentNode.isCycle(dataObject)));
  }

  /**
   * Returns wether or not the given type is valid for being displayed
   */
  private boolean isValidType(@NotNull Type type) {
    // Accepts types assignable to displayType or having a labelOnlyTypes key in their supertype
    // chain; excludeTypes is iterated directly, so it must be non-null when this branch is
    // reached.
    if (TypeSupport.isAssignableFrom(displayType, type) ||
            hasType(type, labelOnlyTypes.keySet())) {
      if (!hasType(type, dataTypes.keySet())) {
        for (Type excludeType : excludeTypes) {
          if (TypeSupport.isAssignableFrom(excludeType, type)) {
            return false;
          }
        }
      }
      return true;
    }
    return false;
  }

  @NotNull
  public ViewComponent getViewComponent() {
    return viewComponent;
  }

  /**
   * Returns wether or not the given property type is valid for being displayed
   */
  protected boolean isValidPropertyType(@Nullable Type type) {
    // Unlike isValidType, isPropertyType matches in either direction, so a property declared with
    // a supertype of displayType also qualifies.
    if (isPropertyType(displayType, type) || hasLabelOnlyTypeSet(type)) {
      if (!hasType(type, dataTypes.keySet())) {
        for (Type excludeType : excludeTypes) {
          if (TypeSupport.isAssignableFrom(excludeType, type)) {
            return false;
          }
        }
      }
      return true;
    }
    return false;
  }

  private boolean hasLabelOnlyTypeSet(@Nullable Type type) {
    for (final Type nonDisplayType : labelOnlyTypes.keySet()) {
      if (isPropertyType(nonDisplayType, type)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isPropertyType(Type type1, Type type2) {
    // True when either type is assignable to the other, making the relation symmetric.
    return TypeSupport.isAssignableFrom(type2, type1) ||
            TypeSupport.isAssignableFrom(type1, type2);
  }

  @Nullable
  public TreeComponentNode createListTreeNode(@Nullable TreeComponentNode parentNode,
                                              @NotNull List<?> list,
                                              String nodeText, @NotNull String uniqueIdPrefix,
                                              @NotNull ComponentContext componentContext,
                                              @Nullable Property property) {

    TreeComponentNode node = null;
    // Returns one ListTreeNode for the whole list as soon as any element qualifies, or null when
    // none does or the list is empty.
    for (final Object object : list) {
      // RuntimeValue entries are evaluated before the type check.
      Object unwrappedObject = object;
      if (unwrappedObject instanceof RuntimeValue) {
        try {
          unwrappedObject = ((RuntimeValue) unwrappedObject).getValue(componentContext);
        } catch (RuntimeValueException e) {
          // On failure the RuntimeValue itself is kept, fails the DataObject check below and is
          // skipped.
          LOG.info("Can't evaluate RuntimeValue", e);
        }
      }

      if (!(unwrappedObject instanceof DataObject)) {
        continue;
      }
      final DataObject subDataObject = (DataObject) unwrappedObject;

      if (this.showDataObject(parentNode, subDataObject)) {
        // The node wraps the entire list, not the matching element, and the break ensures only one
        // node is created and registered.
        node = new ListTreeNode(this, parentNode, list, uniqueIdPrefix, nodeText, property);
        this.allNodes.put(node.getUniqueId(), node);
        break;
      }
    }
    return node;
  }


  @Nullable
  public TreeComponentNode createObjectTreeNode(@Nullable TreeComponentNode parentNode,
                                                @NotNull DataObject dataObject,
                                                @NotNull String uniqueIdPrefix) {
    TreeComponentNode node = null;
    if (this.showDataObject(parentNode, dataObject)) {
      // Types assignable to displayType get a DataObjectTreeNode; types admitted only through
      // labelOnlyTypes get a NonDataDataObjectNode.
      if (TypeSupport.isAssignableFrom(this.displayType, dataObject.getType())) {
        node = new DataObjectTreeNode(this, parentNode, dataObject, uniqueIdPrefix);
      } else {
        node = new NonDataDataObjectNode(this, parentNode, dataObject, uniqueIdPrefix);
      }


      this.allNodes.put(node.getUniqueId(), node);
    }
    return node;
  }


  /**
   * Tracker registration does nothing in this class.
   */
  public void registerChildrenProgressTracker(@NotNull String nodeId,
                                              @NotNull ProgressTracker progressTracker) {

  }

  public void unRegisterChildrenProgressTracker(@NotNull String nodeId) {

  }

  /**
   * Unregisters all cell specific progress trackers for the given parent due to the parent changed anyway
   *
   * @param parentNode the parent whose trackers should be removed
   */
  public void unRegisterCellTrackers(@NotNull TreeComponentNode parentNode) {

  }


  public boolean isList(@NotNull Object node) {
    return node instanceof ListTreeNode;
  }

  @Nullable
  @Override
  public DataObject getNodeDataObject(@NotNull Object node) {
    // Unwraps filtered views so they resolve to the same data object; anything that is not a
    // DataObjectTreeNode after unwrapping yields null.
    if (node instanceof FilteredWrapperNode) {
      node = ((FilteredWrapperNode) node).getOriginalNode();
    }
    if (node instanceof DataObjectTreeNode) {
      return ((DataObjectTreeNode) node).getObject();
    }
    return null;
  }

  @NotNull
  public abstract List<?> getExpliciteChildren(@NotNull DataObjectTreeNode parentNode,
                                               @NotNull ComponentContext componentContext);

  /**
   * Returns wether or not the dataType has the given type or one of its supertypes.
   */
  public static boolean hasType(@Nullable Type type, @NotNull Set<Type> types) {
    // Walks from type through getSuperType until null; with B extending A and types {A}, B misses,
    // then A hits and the result is true. A null type returns false.
    if (type != null) {
      Type tmpType = type;
      do {
        if (types.contains(tmpType)) {
          return true;
        }
        tmpType = tmpType.getSuperType();
      } while (tmpType != null);
    }
    return false;
  }

  /**
   * Returns the typedobject object if the datatype or one of its supertypes is contained in the
   * <code>typesMap</code> and null otherwise.
   */
  @Nullable
  public static DataType getTypedObject(@NotNull Type type,
                                        Map<Type, DataType> typesMap) {
    // Returns the value of the nearest key in the chain, so a mapping for a subtype wins over one
    // for its supertype.
    Type tmpType = type;
    do {
      if (typesMap.containsKey(tmpType)) {
        return typesMap.get(tmpType);
      }
      tmpType = tmpType.getSuperType();
    } while (tmpType != null);
    return null;
  }

  boolean allowChildrenAutoDiscovery() {
    return allowChildrenAutoDiscovery;
  }

  public void registerNode(@NotNull TreeComponentNode node) {
    this.allNodes.put(node.getUniqueId(), node);
  }

  @Override
  @Nullable
  public TreeComponentNode getRoot() {
    return rootNode;
  }

  @Nullable
  @Override
  public Object getNode(@NotNull String uniqueId) {
    return this.allNodes.get(uniqueId);
  }

  @Override
  public boolean hasVisibleChildren(@NotNull Object node,
                                    @NotNull ComponentContext componentContext) {
    // Casts without checking, so a node that is not a TreeComponentNode throws ClassCastException.
    return ((TreeComponentNode) node).allowsChildren(componentContext);
  }

  @Nullable
  @Override
  public LinkedList<?> getNodePath(@NotNull Object node) {
    final LinkedList<TreeComponentNode> pathList = new LinkedList<>();
    TreeComponentNode treeNode = (TreeComponentNode) node;
    // Collects from the node up to the root, then reverses so the list runs root first and ends
    // with the given node.
    do {
      pathList.add(treeNode);
      treeNode = treeNode.getParentNode();
    } while (treeNode != null);
    Collections.reverse(pathList);
    return pathList;
  }

  @NotNull
  @Override
  public String getUniqueId(@NotNull Object node) {
    return ((TreeComponentNode) node).getUniqueId();
  }

  @NotNull
  @Override
  public List<?> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
    return ((TreeComponentNode) node).getChildren(componentContext);
  }

  protected boolean isValidProperty(Property property) {
    // References are rejected only when ignoreReferences is set; a null excludeProperties excludes
    // nothing.
    if (ignoreReferences && property.isReference()) {
      return false;
    }
    if (excludeProperties != null && excludeProperties.contains(property)) {
      return false;
    }
    return true;
  }
}
