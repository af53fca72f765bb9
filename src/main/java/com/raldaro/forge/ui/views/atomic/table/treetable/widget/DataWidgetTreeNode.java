/*
 * A tree node that wraps one data object and builds its children from the NodeDescriptor the tree
 * table registers for the object's type. Children are created lazily while `expanded` is false;
 * the inherited create methods fill `children`. getChildren loads ALWAYS_PARENT nodes in a
 * separate thread and all other nodes in the calling thread, while getChildrenInSameThread always
 * loads synchronously. hasChildren evaluates the children closure once, checks each child with
 * showObject, and caches the answer in a Boolean field.
 */
package com.raldaro.forge.ui.views.atomic.table.treetable.widget;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.views.atomic.table.BaseLeafColumn;
import com.raldaro.forge.ui.views.atomic.table.treetable.SimpleTreeNode;
import com.raldaro.forge.ui.views.atomic.table.treetable.TreeTableSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataWidgetTreeNode extends WidgetTreeNode {
  private static final Log LOG = LogFactory.getLog(DataWidgetTreeNode.class);
  private final @NotNull Object object;
  /**
   * Stays null until hasChildren first runs, then holds the cached answer. Nothing in this class
   * resets it.
   */
  private Boolean hasChildren;
  /**
   * A class-wide counter, so sibling ids differ even when two nodes wrap equal objects.
   */
  private static int uniqueIndex = 0;

  public DataWidgetTreeNode(@NotNull TreeTable treeTable, @NotNull SimpleTreeNode parentNode,
      @NotNull Object object) {
    // Example: parent id "Root" with counter 3 gives id "Root:3", and the counter moves to 4.
    super(treeTable, parentNode.getUniqueId() + ':' + (uniqueIndex++));
    this.object = object;
  }

  public @NotNull
  Object getObject() {
    return object;
  }

  protected List<?> getDataList(@Nullable NodeDescriptor dataType, @Nullable String sortColumnId)
      throws InvocationException {
    // Callers pass a descriptor only after checking it is non-null, because the children come from
    // its closure.
    assert dataType != null;
    return dataType.getChildren(object, sortColumnId);
  }

  public List<? extends SimpleTreeNode> getChildrenInSameThread() {
    if (expanded == false) {
      final Type type = getType();
      NodeDescriptor dataType = treeTable.getNodeDescriptor(type);
      if (dataType != null) {
        createChildrenInSameThread(dataType);
      } else {
        // The type has no descriptor, so the node is marked expanded without creating children,
        // and later calls skip the lookup.
        expanded = true;
      }
    }
    // Returns a read-only snapshot copy, so callers are not affected by later changes to
    // `children`.
    return Collections.unmodifiableList(new ArrayList<SimpleTreeNode>(children.values()));
  }

  public @NotNull
  Type getType() {
    return TypeUtils.getType(object);
  }

  public synchronized @NotNull
  List<? extends SimpleTreeNode> getChildren() {
    if (expanded == false) {
      final Type type = getType();
      NodeDescriptor dataType = treeTable.getNodeDescriptor(type);
      if (dataType != null) {
        ParentNodeStyle nodeStyle = dataType.getNodeStyle(object);
        if (nodeStyle == ParentNodeStyle.ALWAYS_PARENT) {
          createChildrenInSeparateThread(dataType);
        } else {
          createChildrenInSameThread(dataType);
        }
      } else {
        expanded = true;
      }
    }
    return Collections.unmodifiableList(new ArrayList<SimpleTreeNode>(children.values()));
  }

  @Override
  protected boolean hasChildren() {
    if (hasChildren == null) {
      boolean result = false;
      final Type type = getType();
      NodeDescriptor dataType = treeTable.getNodeDescriptor(type);
      // The labeled block lets any branch jump straight to storing the result.
      one:
        if (dataType != null) {
          ParentNodeStyle nodeStyle = dataType.getNodeStyle(object);
          if (nodeStyle == ParentNodeStyle.ALWAYS_PARENT) {
            // ALWAYS_PARENT counts as having children without running the children closure.
            result = true;
            break one;
          } else {
            try {
              TreeTableSupport tableSupport = treeTable.getSimpleTable().getTableSupport();
              int sortColumn = tableSupport.getSortColumn();
              String sortColumnId = null;
              // A sort column of -1 means unsorted, so a null id is passed to the closure.
              if (sortColumn != -1) {
                sortColumnId = treeTable.getColumns().get(sortColumn).getId();
              }
              List<?> list = getDataList(dataType, sortColumnId);
              // the node has children as soon as one of the child objects is shown
              for (Object obj : list) {
                Type objType = TypeUtils.getType(obj);
                Map<Type, NodeDescriptor> dataTypes = treeTable.nodeDescriptors;
                List<?> nodePath = treeTable.getSimpleTable().getTableSupport().getTreeModel()
                    .getTreePath(this);
                // The loop stops at the first child object that showObject accepts; hidden
                // children alone leave the result false.
                if (showObject(nodePath, obj, objType, dataTypes, treeTable)) {
                  result = true;
                  break one;
                }
              }
            } catch (InvocationException e) {
              LOG.warn("Failed to evaluate children closure for type: " + type.getResolvablePath(),
                  e);
              // If the closure fails, the node still reports children, so it stays expandable.
              result = true;
            }
          }
        }
      this.hasChildren = result;
    }
    return this.hasChildren;
  }

}
