/*
 * Wraps the configuration for one data type and answers, per node object, how the tree table
 * should show and handle it. Column settings are indexed by their "id", and a column without an id
 * serves as the fallback for column index 0. The flag checks (selectable, draggable, allowDrop,
 * checkable, per-column editable, node style) run configured closures. A result is cached for the
 * whole type when the closure is missing or TableSupport.isConstant reports it constant. Failures
 * are logged and give a default; that default is not cached.
 */
package com.raldaro.forge.ui.views.atomic.table.treetable.widget;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.views.atomic.table.TableSupport;
import com.raldaro.forge.ui.views.custom.BaseCustomView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeDescriptor {
  private static final Log LOG = LogFactory.getLog(NodeDescriptor.class);

  private final @NotNull Writable configuration;
  private final @NotNull Type type;
  /**
   * Each closure/static pair works the same way. The closure is fetched from the configuration on
   * first use. The static Boolean, while non-null, answers for every object of this type.
   */
  private Function selectableClosure;
  private Boolean selectableStatic;
  private Function draggableClosure;
  private Boolean draggableStatic;
  private Function allowDropClosure;
  private Boolean allowDropStatic;
  private Function checkableClosure;
  private Boolean checkableStatic;
  /**
   * The same caching per column id; a missing entry means the column must be evaluated again.
   */
  private Map<String, Boolean> editableStatic = new HashMap<>();
  private ParentNodeStyle nodeStyleStatic;

  private final Map<String, Writable> columnsConfiguration = new HashMap<>();
  /**
   * If several columns lack an id, the last one in "columnsData" is kept.
   */
  private Writable noIdFirstColumn;

  public NodeDescriptor(@NotNull Type type, @NotNull Writable configuration) {
    this.configuration = configuration;
    this.type = type;
    // build id-indexed column configuration map:
    List<Writable> cols = (List<Writable>) configuration.get("columnsData");
    // With no "columnsData" both lookups stay empty, so every cell query falls back to defaults. A
    // duplicate id keeps the later column.
    if (cols != null) {
      for (Writable col : cols) {
        String id = (String) col.get("id");
        if (id != null) {
          columnsConfiguration.put(id, col);
        } else {
          noIdFirstColumn = col;
        }
      }
    }
  }

  public @NotNull
  Type getType() {
    return type;
  }

  public @Nullable
  View getNodeView(@NotNull Container container, @NotNull Object nodeObject,
      @NotNull DataList<?> treePath, @NotNull String key, @NotNull String colId, int colIndex) {
    Writable column = columnsConfiguration.get(colId);
    // Example: colId "name" is not configured; at colIndex 0 the id-less column is used, at
    // colIndex 1 the result is null.
    if (column == null && colIndex == 0) {
      column = noIdFirstColumn;
    }
    if (column != null) {
      Function definitionClosure = (Function) column.get("cellViewSetup");
      if (definitionClosure != null) {
        try {
          // The closure receives the container, the view key, the node object and the tree path,
          // in that order. A failure is logged and yields no view.
          return (View) definitionClosure.invoke(container, key, nodeObject, treePath);
        } catch (InvocationException e) {
          LOG.warn("Error evaluating 'cellViewSetup' for dataType :" + type.getResolvablePath()
              + " id: " + key, e);
          return null;
        }
      }
    }
    return null;
  }

  public @Nullable
  BaseCustomView getNodeViewEditor(@NotNull Container container, @NotNull Object nodeObject,
      @NotNull DataList<?> treePath, @NotNull String colId, int colIndex) {
    // 1st: check if we have column data with proper id
    Writable column = columnsConfiguration.get(colId);
    if (column == null && colIndex == 0) {
      column = noIdFirstColumn;
    }

    if (column != null) {
      // 2nd: check if we have "cellEditorViewSetup" of a data object:
      Function definitionClosure = (Function) column.get("cellEditorViewSetup");
      if (definitionClosure != null) {
        // 3rd: construct view of the given column
        try {
          View view =
              (View) definitionClosure.invoke(container, "cellEditor", nodeObject, treePath);
          if (view == null) {
            return null;
          }
          // The built view must be of the tree table's value-editor type, otherwise it is rejected
          // with an error log.
          if (TreeTable.VALUE_EDITOR_TYPE.isAssignableFrom(view.getType())) {
            return (BaseCustomView) view;
          } else {
            LOG.error("Cell Editor view for columnId: " + colId + " is not an instance of "
                + TreeTable.VALUE_EDITOR_TYPE.getResolvablePath());
            return null;
          }
        } catch (InvocationException e) {
          // After logging, control falls through to the null return.
          LOG.warn("Error evaluating 'cellEditorViewSetup' for dataType :"
              + type.getResolvablePath() + " column: " + colId, e);
        }
      }
    }
    return null;
  }

  public boolean isCellEditable(@NotNull Container container, @NotNull Object nodeObject,
      @NotNull String colId, int colIndex) {
    // A hit skips the column lookup entirely. Entries exist only for columns with no editability
    // closure or with a constant one.
    Boolean value = editableStatic.get(colId);
    if (value != null) {
      return value;
    }

    // 1st: check if we have column data with proper id
    Writable column = columnsConfiguration.get(colId);
    if (column == null && colIndex == 0) {
      column = noIdFirstColumn;
    }

    if (column != null) {
      // 2nd: check if we have "cellEditorViewSetup" of a data object:
      Function viewDefinitionClosure = (Function) column.get("cellEditorViewSetup");
      if (viewDefinitionClosure != null) {
        // 3rd: evaluate the editable closure of the given column
        Function editableObject = (Function) column.get("cellEditableClosure");
        // The column has an editor but no editability closure, so it is editable for every node,
        // and that is cached.
        if (editableObject == null) {
          editableStatic.put(colId, true);
          return true;
        }

        try {
          Object tmp = editableObject.invoke(nodeObject);
          // A constant closure's result is stored for this column id and reused for all later
          // nodes of the type.
          if (TableSupport.isConstant((TypedObject) editableObject)) {
            editableStatic.put(colId, (Boolean) tmp);
          }
          assert tmp != null;
          return (Boolean) tmp;
        } catch (InvocationException e) {
          LOG.warn("Failed to evaluate 'cellEditableClosure' for column:" + colId + " node: "
              + type.getResolvablePath(), e);
        }
      }
    }
    // No matching column, no editor setup, or a failed closure all give false.
    return false;
  }

  public boolean isSelectable(@NotNull Object object) {
    if (selectableStatic != null) {
      return selectableStatic;
    }

    if (selectableClosure == null) {
      selectableClosure = (Function) configuration.get("selectableClosure");
    }
    if (selectableClosure == null) {
      // Without a closure every node is selectable; the other flags default to false instead.
      selectableStatic = true;
      return selectableStatic;
    }
    Object tmp;
    try {
      tmp = selectableClosure.invoke(object);
      if (TableSupport.isConstant((TypedObject) selectableClosure)) {
        // Only an exact TRUE caches true. A constant closure that returns a non-Boolean such as
        // "yes" caches false.
        selectableStatic = Boolean.TRUE.equals(tmp);
      }
      // A non-Boolean result, null included, counts as false.
      if (tmp instanceof Boolean) {
        return (Boolean) tmp;
      } else {
        return false;
      }
    } catch (InvocationException e) {
      LOG.error("failed to evaluate 'selectableClosure' property", e);
      // A failure returns false without caching, so the next call evaluates again.
      return false;
    }
  }

  public boolean isDraggable(@NotNull Object object, @NotNull DataList<?> path) {
    if (draggableStatic != null) {
      return draggableStatic;
    }

    if (draggableClosure == null) {
      draggableClosure = (Function) configuration.get("draggableClosure");
    }
    if (draggableClosure == null) {
      // Without a closure no node of this type can be dragged, and this is cached.
      draggableStatic = false;
      return draggableStatic;
    }
    Object tmp;
    try {
      // The closure receives the node object and its tree path.
      tmp = draggableClosure.invoke(object, path);
      if (TableSupport.isConstant((TypedObject) draggableClosure)) {
        draggableStatic = Boolean.TRUE.equals(tmp);
      }
      if (tmp instanceof Boolean) {
        return (Boolean) tmp;
      } else {
        return false;
      }
    } catch (InvocationException e) {
      LOG.error("failed to evaluate 'draggableClosure' property", e);
      return false;
    }
  }

  public boolean allowDrop(@NotNull Object dragSource, DataList<?> dropPath) {
    if (allowDropStatic != null) {
      return allowDropStatic;
    }

    if (allowDropClosure == null) {
      allowDropClosure = (Function) configuration.get("allowDropClosure");
    }
    if (allowDropClosure == null) {
      // Without a closure nothing may be dropped, and this is cached.
      allowDropStatic = false;
      return allowDropStatic;
    }
    Object tmp;
    try {
      // The closure receives the dragged object and the path of the drop target.
      tmp = allowDropClosure.invoke(dragSource, dropPath);
      if (TableSupport.isConstant((TypedObject) allowDropClosure)) {
        allowDropStatic = Boolean.TRUE.equals(tmp);
      }
      if (tmp instanceof Boolean) {
        return (Boolean) tmp;
      } else {
        return false;
      }
    } catch (InvocationException e) {
      LOG.error("Failed to evaluate 'allowDropClosure' property", e);
      return false;
    }
  }

  public boolean isCheckable(@NotNull Object object) {
    if (checkableStatic != null) {
      return checkableStatic;
    }

    if (checkableClosure == null) {
      checkableClosure = (Function) configuration.get("checkableClosure");
    }
    if (checkableClosure == null) {
      // Without a closure nodes are not checkable, and this is cached.
      checkableStatic = false;
      return checkableStatic;
    }
    Object tmp;
    try {
      tmp = checkableClosure.invoke(object);
      if (TableSupport.isConstant((TypedObject) checkableClosure)) {
        checkableStatic = Boolean.TRUE.equals(tmp);
      }
      if (tmp instanceof Boolean) {
        return (Boolean) tmp;
      } else {
        return false;
      }
    } catch (InvocationException e) {
      LOG.error("failed to evaluate 'checkableClosure' property", e);
      return false;
    }
  }

  public @NotNull
  ParentNodeStyle getNodeStyle(@NotNull Object nodeObject) {
    if (nodeStyleStatic != null) {
      return nodeStyleStatic;
    }

    // Only types with a children closure can be ALWAYS_PARENT; all others fall through to
    // PARENT_IF_HAS_CHILDREN.
    if (configuration.get("childrenClosure") != null) {
      Function nodeStyleClosure = (Function) configuration.get("parentNodeStyleClosure");
      if (nodeStyleClosure == null) {
        // A children closure with no style closure makes every node of the type ALWAYS_PARENT, and
        // this is cached.
        nodeStyleStatic = ParentNodeStyle.ALWAYS_PARENT;
        return nodeStyleStatic;
      } else {
        try {
          Structure tmp = (Structure) nodeStyleClosure.invoke(nodeObject);
          assert tmp != null;
          // The returned structure's "value" string is turned into the enum constant of that name.
          ParentNodeStyle parentNodeStyle = ParentNodeStyle.valueOf(tmp);
          if (TableSupport.isConstant((TypedObject) nodeStyleClosure)) {
            nodeStyleStatic = parentNodeStyle;
          }
          return parentNodeStyle;
        } catch (InvocationException e) {
          // The failure is logged and the uncached default below is returned.
          LOG.warn("Failed to evaluate 'parentNodeStyle'", e);
        }
      }
    }
    // if either no children closure exists at all or an exception occurred
    // we assume the leaf node
    return ParentNodeStyle.PARENT_IF_HAS_CHILDREN;
  }

  public boolean mayHaveChildren() {
    // Only checks that the closure is configured; it never runs it.
    return configuration.get("childrenClosure") != null;
  }

  public boolean mayBeDroppable() {
    return configuration.get("allowDropClosure") != null;
  }

  public @NotNull
  List<?> getChildren(@NotNull Object nodeObject, @Nullable String sortColumn)
      throws InvocationException {
    Function closure = (Function) configuration.get("childrenClosure");
    Object obj = null;
    if (closure != null) {
      // The closure receives the node object and the sort column id, which is null when unsorted.
      // Its exceptions reach the caller.
      obj = closure.invoke(nodeObject, sortColumn);
    }
    // Normalizes the result: a list is returned as is, one non-list object becomes a one-element
    // list, and null or no closure gives an empty list.
    if (obj instanceof List<?>) {
      return (List<?>) obj;
    } else {
      if (obj != null) {
        return Collections.singletonList(obj);
      } else {
        return Collections.emptyList();
      }
    }
  }

  public @NotNull
  List<Writable> getSortKeys(@NotNull String colId, int colIndex) {
    Writable column = columnsConfiguration.get(colId);
    if (column == null && colIndex == 0) {
      column = noIdFirstColumn;
    }
    List<Writable> sortKeys = null;
    if (column != null) {
      sortKeys = (List<Writable>) column.get("sortKeys");
    }
    // Never returns null; a column without "sortKeys" gives an empty list.
    return sortKeys != null ? sortKeys : Collections.<Writable>emptyList();
  }
}
