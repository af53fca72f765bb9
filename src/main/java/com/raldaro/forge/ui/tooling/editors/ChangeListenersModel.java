package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.module.listeners.PropertyChangeListenerDefinition;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table model of the property change listeners of an entity property node.
 * It keeps the "changeListeners" property of the node in sync and also sets its "listenerChanged" property.
 */
@SuppressWarnings("SameReturnValue")
public class ChangeListenersModel extends BaseTableModel<PropertyChangeListenerDefinition, EntityDefinition> {
  private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("ChangeListenersModel");
  private static final Type CHANGE_LISTENER_TYPE = (Type) NameRegistry.getObject("forge.definitions.PropertyChangeListener");
  private static final Type CHANGE_LISTENER_TYPE_LIST = StandardType.LIST.construct(new TypeArgument(CHANGE_LISTENER_TYPE));
  private DataList<PropertyChangeListenerDefinition> listeners;
  private String listenerName;
  private EntityPropertyNode originalNode;
  private EntityPropertyNode propertyNode;

  /**
   * Creates a table model based on the changed node and the original node. The listeners property must be read from the changed node and via that the originalNode the node is changed can be checked.
   *
   * @param originalNode   the node which contains the listeners which should be used if the changeable node is not changed
   * @param propertyNode   the node, which is currently being edited
   */
  protected ChangeListenersModel(@NotNull EntityPropertyNode originalNode, @NotNull EntityPropertyNode propertyNode) {
    // No editor model, so there is no undo manager or definition. The inherited edit is a no-op,
    // and add and remove below write the node's listener list directly.
    super(TYPE, Locale.ROOT, null, null, "");
    this.originalNode = originalNode;
    this.propertyNode = propertyNode;
    // This may be null when the property has no listeners yet.
    this.listeners = (DataList<PropertyChangeListenerDefinition>) propertyNode.get("changeListeners");
    Property object = (Property) propertyNode.get("object");
    assert object != null : "The property of the node should not be null";
    this.listenerName = object.getName();
    init();
  }

  private void init() {
    objects.clear();
    objects.addAll(createListenerNodeList());
    // Set directly during construction, so no change event is emitted.
    timestamp= new Date();
  }

  @Override
  @NotNull
  protected PropertyChangeListenerDefinition getNewObject() {
    // A new listener starts with an empty path and no script.
    String script = null;
    return new PropertyChangeListenerDefinition(listenerName, new ArrayDataList(StandardType.STRING_LIST), script);
  }

  /**
   * Table model remove listener which syncs with the change listeners property value.
   *
   * @param currentNode the node to remove
   */
  @Override
  public void remove(@NotNull BaseTableNode<PropertyChangeListenerDefinition> currentNode) {
    PropertyChangeListenerDefinition currentObject = currentNode.getObject();
    if (currentObject != null) {
      listeners.remove(currentObject);
      objects.remove(currentNode);
      set("timestamp", new Date());
      if (listeners.isEmpty()) {
        // An emptied list collapses to null, so an original without listeners compares as
        // unchanged.
        listeners = null;
        propertyNode.set("changeListeners", null);
      }
      propertyNode.set("listenerChanged", listenerChanged());
    }
  }

  /**
   * Table model add listener which syncs with the change listeners property value.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void add() {
    if (listeners == null) {
      // The list is created lazily and attached to the node before the first listener goes in.
      listeners = new ArrayDataList<>(CHANGE_LISTENER_TYPE_LIST);
      propertyNode.set("changeListeners", listeners);
    }
    assert !objects.isEmpty() : "The objects list should not be empty, there always exists that newItemNode";
    PropertyChangeListenerDefinition newObject = getNewObject();
    listeners.add(newObject);
    // Inserted before the trailing NewItemNode.
    objects.add(objects.size() - 1, createNewNode(newObject));
    set("timestamp", new Date());
    propertyNode.set("listenerChanged", listenerChanged());
  }

  /**
   * This sets the standard value for the cell to the listener definition and then the appropriate property is changed depending on if the listener is changed.
   *
   * @param path     the path of the node to set the value to
   * @param value    the new value
   * @param columnId the column id
   */
  @Override
  public void setColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId, @Nullable Object value) {
    if ("script".equals(columnId)) {
      // An empty script becomes null so it matches an original null script. A blank such as "  "
      // is not empty and is kept as is.
      if (StringUtils.isEmpty((String)value)) {
        value = StringUtils.trimToNull((String)value);
      }
    }
    super.setColumnValue(path, columnId, value);
    propertyNode.set("listenerChanged", listenerChanged());
  }

  /**
   * If the changeable listeners list is null then there is a change only if the original listeners list is not null.
   * If there is an equal number of listeners in the lists then there should be a listener for each name and path combination and then if in all listeners the name and script value is equal
   * then the original listeners list contains the changable listeners, so no change. Otherwise there was a change and true should be returned.
   *
   * @return if there is a change relative to the original listeners list
   */
  private Boolean listenerChanged() {
    DataList<PropertyChangeListenerDefinition> originalListeners = originalNode.getChangeListeners();
    if (listeners != null) {
      // Lists of different sizes always count as changed. For equal sizes, each listener needs an
      // original with the same name key and the same script (null matches null).
      if (originalListeners != null && originalListeners.size() == listeners.size()) {
        Boolean[] changed = new Boolean[listeners.size()];
        for (PropertyChangeListenerDefinition listener : listeners) {
          String script = (String) listener.get("script");
          final int index = listeners.indexOf(listener);
          changed[index] = true;
          for (PropertyChangeListenerDefinition def : originalListeners) {
            if (getListenerName(listener).equals(getListenerName(def))) {
              if ((script != null && script.equals(def.get("script"))) || (script == null && def.get("script") == null)) {
                changed[index] = false;
                break;
              }
            }
          }
        }
        for (Boolean isChanged : changed) {
          if (isChanged) {
            return true;
          }
        }
        return false;
      } else {
        return true;
      }
    } else {
      // Both null means unchanged, e.g. a property that never had listeners.
      return originalListeners != null;
    }
  }

  /**
   * Creates the node list from the change listeners property of the node,
   * followed by the node of the new item.
   *
   * @return the list of the listener nodes
   */
  @NotNull
  private List<BaseTableNode<PropertyChangeListenerDefinition>> createListenerNodeList() {
    List<BaseTableNode<PropertyChangeListenerDefinition>> list = (List<BaseTableNode<PropertyChangeListenerDefinition>>) new ArrayDataList(NODE_LIST);
    if (listeners != null) {
      for (PropertyChangeListenerDefinition listener : listeners) {
        list.add(new BaseTableNode(listener));
      }
    }
    // The new-item node is always last; add relies on that.
    list.add(new NewItemNode());
    return list;
  }

  /**
   * Creates the listener name id based on the given property change listener definition and the definitions path.
   *
   * @param def the given property change listener definition
   * @return the string representing the name of the given property change listener
   */
  @NotNull
  private static String getListenerName(@NotNull PropertyChangeListenerDefinition def) {
    final List<String> path = def.getPath();
    ArrayDataList<String> pathList = path != null ? (ArrayDataList<String>) new ArrayDataList(StandardType.STRING_LIST, path) : null;
    // The key is "propertyName|path", so listeners on the same property with different paths never
    // match each other.
    return def.getPropertyName() + "|" + EntityEditorFunctions.getPathString(pathList);
  }

}
