package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.ConstructedType;
import com.raldaro.forge.ui.core.data.HashDataMap;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeParameter;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.data.index.Index;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.module.viewdefinitions.CustomViewDefinition;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.undo.UndoManager;
import com.raldaro.forge.ui.tooling.undo.UndoablePropertyChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base model of the editor tables. It holds the table nodes of a list property of the edited definition
 * and records the changes of that list in the undo manager.
 */
public abstract class BaseTableModel<T, P extends Editable> extends BaseWritable {
  /**
   * List type of the "objects" property; every element is a table node.
   */
  protected static final Type NODE_LIST = StandardType.LIST.construct(new TypeArgument(BaseTableNode.NODE_TYPE));
  private static final Index<Configuration> TYPE_TO_EDITOR = EditableType.INDEX_MANAGER.getIndex("forge.ide.editor.definition:typeToEditor");
  private static final Index<CustomViewDefinition> TYPE_TO_VALUE_EDITOR = EditableType.INDEX_MANAGER.getIndex("forge.ui.valueeditors:valueEditorForType");
  private static final Index<CustomViewDefinition> TYPE_TO_DIALOG_EDITOR = EditableType.INDEX_MANAGER.getIndex("forge.ide.editor.definition:dialogEditorForType");
  private static final StandardType INLINE_FUNCTION = NamespaceLoader.getType("InlineFunction");
  private static final StandardType EXPRESSION_COMPILER = NamespaceLoader.getType("ExpressionCompiler");
  protected P definition;
  protected Writable parentObject;
  protected UndoManager manager;
  protected String propertyName;
  protected Locale locale;
  protected Date timestamp;
  /**
   * By convention the last element is the new-item node, and real rows sit before it.
   */
  protected DataList<BaseTableNode<T>> objects = (DataList<BaseTableNode<T>>)new ArrayDataList(NODE_LIST);
  protected EditorModel editorModel;

  /**
   * Creates a new BaseTableModel instance based on the given parameters.
   *
   * @param type         the type of the model
   * @param locale       defines the locale for the table model
   * @param editorModel  this is the main data model of the editor
   * @param parentObject the parent object of the definitions
   * @param propertyName the property that contain the definitions
   */
  protected BaseTableModel(@NotNull Type type, @NotNull Locale locale, @Nullable EditorModel editorModel, @Nullable Writable parentObject,
                           @Nullable String propertyName) {
    super(type);
    this.locale = locale;
    this.editorModel = editorModel;
    this.propertyName = propertyName;
    // Without an editor model, definition and manager stay null and parentObject falls back to
    // that null definition, so remove, edit and add do nothing here.
    if (editorModel != null) {
      this.definition = (P)editorModel.get("copy");
      assert this.definition != null : "The definition should not be null";
      manager = (UndoManager)editorModel.get("undoManager");
      assert manager != null : "The undoManager should not be null";
    }
    // A null parentObject means the list property is read from the edited definition itself.
    this.parentObject = parentObject == null ? definition : parentObject;
  }

  /**
   * Removes the currently selected node.
   *
   * @param currentNode the node to remove
   */
  public void remove(@NotNull BaseTableNode<T> currentNode) {
    T currentObject = currentNode.getObject();
    // Nodes without an object, such as the new-item node, cannot be removed. The undo change is
    // recorded before the node is dropped.
    if (currentObject != null && parentObject != null) {
      manager.add(updateListProperty(definition, parentObject, propertyName, currentObject, null));
      objects.remove(currentNode);
    }
  }

  /**
   * Edits the currently selected node.
   *
   * @param currentNode the node to edit
   * @param newObj      the new definition
   */
  public void edit(@NotNull BaseTableNode<T> currentNode, @Nullable T newObj) {
    if (parentObject != null) {
      // Only the definition's list changes here; the node keeps its old object.
      manager.add(updateListProperty(definition, parentObject, propertyName, currentNode.getObject(), newObj));
    }
  }

  /**
   * Adds a new node.
   */
  public void add() {
    if (parentObject != null) {
      assert !objects.isEmpty() : "The objects list should not be empty, there always exists that newItemNode";
      assert manager != null : "The undoManager should not be null";
      T newObject = getNewObject();
      // Inserting at size - 1 keeps the new-item node last, e.g. 3 rows plus that node (size 4)
      // puts the new row at index 3.
      objects.add(objects.size() - 1, createNewNode(newObject));
      manager.add(updateListProperty(definition, parentObject, propertyName, null, newObject));
    }
  }

  /**
   * Defines whether the node holds a default value.
   * The default implementation always returns {@code false}.
   *
   * @param currentNode the checked node
   * @return true if the node holds a default value, false otherwise
   */
  @SuppressWarnings("unused")
  public boolean isDefaultValue(@NotNull BaseTableNode<?> currentNode) {
    return false;
  }

  /**
   * Gets the value of the given column. The column is identified by the column id parameter.
   * The returned value must be the one represented by the cell. It gets the
   * value from the object of the {@link BaseTableNode}.
   *
   * @param currentNode the given node
   * @param columnId    the column id
   * @return the value of the cell
   */
  @Nullable
  public Object getColumnValue(@NotNull Writable currentNode, @NotNull String columnId) {
    if (currentNode instanceof BaseTableNode<?>) {
      return ((BaseTableNode<?>)currentNode).getPropertyValue(columnId, locale);
    }
    return null;
  }

  /**
   * Sets the value in the given column to the given node.
   * It can set the value both in the {@link BaseTableNode} or in the object directly.
   *
   * @param path     the path of the node to set the value to
   * @param value    the new value
   * @param columnId the column id
   */
  public void setColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId, @Nullable Object value) {
    // The path must be non-empty; its last element is the edited node.
    Structure currentNode = path.get(path.size() - 1);
    if (currentNode instanceof Writable) {
      set("timestamp", new Date());
      setColumnValue((Writable)currentNode, columnId, value);
    }

  }

  /**
   * Resets the cell at the given position to the default value.
   * The default value should be queried from the edited definition.
   *
   * @param path     the path of the node to reset
   * @param columnId the column id
   */
  public void resetColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId) {
    Structure currentNode = path.get(path.size() - 1);
    if (currentNode instanceof Writable) {
      set("timestamp", new Date());
      resetColumnValue((Writable)currentNode, columnId);
    }
  }

  /**
   * Gets the text for the "Set" button.
   *
   * @param currentNode the currently selected node in the table
   * @return if the node has an object, returns the {@code Set} string, otherwise an empty string
   */
  public String getValueSetText(@NotNull BaseTableNode<?> currentNode) {
    return currentNode.getObject() != null ? Constants.I18N.getString(locale, "set") : "";
  }

  @NotNull
  protected BaseTableNode<T> createNewNode(@NotNull T object) {
    return new BaseTableNode<T>(object);
  }

  /**
   * Creates the object of a newly added row of the table.
   *
   * @return the new object
   */
  @SuppressWarnings("unchecked")
  @NotNull
  protected abstract T getNewObject();

  @SuppressWarnings("SameReturnValue")
  @Nullable
  protected HashDataMap<String, Resolvable> getResolvedImports() {
    return null;
  }

  @Nullable
  @Override
  protected Namespace getNamespace() {
    return definition != null ? definition.getNamespace() : null;
  }

  /**
   * Unknown property names fail fast instead of returning null.
   */
  protected Object getImpl(@NotNull Property property, @NotNull String pName, @Nullable Locale aLocale) {
    if ("objects".equals(pName)) {
      return objects;
    } else if ("timestamp".equals(pName)) {
      return timestamp;
    } else if ("namespace".equals(pName)) {
      return getNamespace();
    } else if ("resolvedImports".equals(pName)) {
      return getResolvedImports();
    } else {
      throw new IllegalArgumentException("Unknown property requested: " + pName + ", type: " + type.getResolvablePath());
    }
  }

  /**
   * Only "timestamp" emits a change event. Replacing "objects" is silent, and unknown names are
   * ignored.
   */
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("objects".equals(propertyName)) {
      objects = (DataList<BaseTableNode<T>>)value;
    } else if ("timestamp".equals(propertyName)) {
      timestamp = (Date)value;
      emitPropertyChanged(propertyName, value);
    }
  }

  /**
   * Gets the configuration by the type definition.
   * Index-based implementation.
   *
   * @param type the type of the value attribute
   * @return the configuration that displays the type
   */
  @Nullable
  @SuppressWarnings("ConstantConditions")
  public static Configuration getTypeConfiguration(@NotNull Type type) {
    // Walks up the supertype chain and returns the first configuration found, or null.
    Set<Configuration> set = Collections.emptySet();
    Type aType = type;
    while (aType != null) {
      // A constructed type is first replaced by its generic supertype constructed with the
      // constraints of its type parameters. The index is keyed by that form rather than by the
      // concrete arguments.
      if (aType instanceof ConstructedType) {
        Type st = aType.getSuperType();
        if (st != null) {
          DataList<? extends Type> tps = st.getTypeParameters();
          TypeArgument[] tArgs = new TypeArgument[tps.size()];
          for (int i = 0; i < tps.size(); i++) {
            tArgs[i] = new TypeArgument(((TypeParameter)tps.get(i)).getConstraint());
          }
          aType = ((StandardType)st).construct(tArgs);
        }
      }
      set = TYPE_TO_EDITOR.find(aType);
      if (!set.isEmpty()) {
        break;
      }
      aType = aType.getSuperType();
    }
    // If several configurations match, the set's iteration order picks one.
    return set.isEmpty() ? null : set.iterator().next();
  }

  /**
   * Gets the value editor by the type definition.
   * Index-based implementation.
   *
   * @param type the type of the value attribute
   * @return the value editor view of the type
   */
  @Nullable
  @SuppressWarnings("ConstantConditions")
  public static Type getInlineValueEditorView(@NotNull Type type) {
    Set<CustomViewDefinition> set = Collections.emptySet();
    Type aType = type;
    while (aType != null) {
      // The walk stops before Object, so Object itself never gets a value editor.
      if (StandardType.OBJECT == aType) {
        break;
      }
      set = TYPE_TO_VALUE_EDITOR.find(aType);
      if (!set.isEmpty()) {
        break;
      }
      aType = aType.getSuperType();
    }
    CustomViewDefinition customViewDefinition = set.isEmpty() ? null : set.iterator().next();
    if (customViewDefinition != null && customViewDefinition.isGeneric()) {
      // A generic editor is constructed with the requested type, not with the supertype that
      // matched.
      return customViewDefinition.construct(new TypeArgument(type));
    } else {
      return customViewDefinition;
    }
  }

  /**
   * Gets the view that should be displayed in the table cell view for the given type.
   *
   * @param aType        the type of the value
   * @return the cell view that displays the value in the table cell
   */
  @Nullable
  @SuppressWarnings("ConstantConditions")
  public static Type getValueCellView(@NotNull Type aType) {
    Type type = aType;
    Set<CustomViewDefinition> set = Collections.emptySet();
    Type superType = type.getSuperType();
    // Subtypes of these two types are looked up via their supertype constructed with its parameter
    // constraints, so a single index entry serves every argument combination.
    if (INLINE_FUNCTION == superType || EXPRESSION_COMPILER == superType) {
      // look up the base type constructed with the constraints of its type parameters
      Type baseType = type.getSuperType();
      assert baseType != null : "Base type should not be null.";
      List<TypeArgument> argsList = new ArrayList<>();
      List<? extends Type> typeParams = baseType.getTypeParameters();
      for (Type typeParam : typeParams) {
        argsList.add(new TypeArgument(((TypeParameter)typeParam).getConstraint()));
      }
      type = new ConstructedType(baseType, new TypeArgument[0]);
      ((ConstructedType)type).setTypeArguments(argsList);
    }
    while (type != null) {
      if (StandardType.OBJECT == type) {
        break;
      }
      set = TYPE_TO_DIALOG_EDITOR.find(type);
      if (!set.isEmpty()) {
        break;
      }
      type = type.getSuperType();
    }
    CustomViewDefinition customViewDefinition = set.isEmpty() ? null : set.iterator().next();
    if (customViewDefinition != null && customViewDefinition.isGeneric()) {
      // As above, a generic view receives the original type argument.
      return customViewDefinition.construct(new TypeArgument(aType));
    } else {
      return customViewDefinition;
    }
  }

  /**
   * Gets the default value of a new definition by automatically setting it according to the existing number.
   *
   * @param nameKey   the i18n key of the name
   * @param locale    defines the current locale
   * @param names     the exists names
   * @param arguments the parameters required by the i18n string
   * @return the default name
   */
  public static String getDefaultName(@NotNull String nameKey, @NotNull Locale locale, @NotNull Collection<String> names, Object... arguments) {
    String defaultName = Constants.I18N.getString(locale, nameKey, arguments);
    // Tries suffixes 1 to names.size(), e.g. names {"Item", "Item1"} gives "Item2". Because the
    // bare name already takes one entry, at least one candidate is always free.
    if (names.contains(defaultName)) {
      for (int i = 0; i < names.size(); i++) {
        String tmp = defaultName + String.valueOf(i + 1);
        if (!names.contains(tmp)) {
          return tmp;
        }
      }
    }
    return defaultName;
  }

  /**
   * Sets a property value in the given data object.
   *
   * @param currentNode the given data object
   * @param columnId    the column id of the property
   * @param value       the given property
   * @return the data object itself
   */
  @NotNull
  private static Writable setColumnValue(@NotNull Writable currentNode, @NotNull String columnId, @Nullable Object value) {
    // Table nodes forward the write to their wrapped object when it is writable; otherwise the
    // node itself is written.
    Writable dObj = currentNode;
    if (currentNode instanceof BaseTableNode<?>) {
      Object object = ((BaseTableNode<?>)currentNode).getObject();
      if (object instanceof Writable) {
        dObj = (Writable)object;
      }
    }
    Property prop = dObj.getType().getProperty(columnId);
    // Columns with no matching property are ignored.
    if (prop != null) {
      Object val = dObj.get(columnId);
      // Writes only on a real change, so null over null or an equal value raises no change event.
      if ((value == null && val != null) || (value != null && !value.equals(val))) {
        dObj.set(columnId, value);
      }
    }
    return currentNode;
  }

  /**
   * Resets the property value in the given data object.
   *
   * @param currentNode the given data object
   * @param columnId    the column id of the property
   * @return the data object itself
   */
  @NotNull
  private static Writable resetColumnValue(@NotNull Writable currentNode, @NotNull String columnId) {
    Writable dObj = currentNode;
    if (currentNode instanceof BaseTableNode<?>) {
      Object object = ((BaseTableNode<?>)currentNode).getObject();
      if (object instanceof Writable) {
        dObj = (Writable)object;
      }
    }
    Property prop = dObj.getType().getProperty(columnId);
    if (prop != null) {
      // Resets via the property definition. Unknown columns are ignored, as with setting.
      dObj.reset(prop);
    }
    return currentNode;
  }

  /**
   * Create a property changed event on the given list and sets the given values in it.
   *
   * @param definition     the source of the change event
   * @param parentObject   the parent object of the definitions
   * @param propertyName   the changed property name
   * @param currentObj     the current object to replace or remove
   * @param newObj         the new list, the replacement of the current object or a new value to add to the list
   * @return the newly created event.
   */
  public static UndoablePropertyChange updateListProperty(@NotNull Editable definition, @NotNull Writable parentObject, @NotNull String propertyName,
                                                          @Nullable Object currentObj, @Nullable Object newObj) {
    // A fresh list typed like the property; the parent's current list is only read, never
    // modified.
    List<Object> newList = (List<Object>)new ArrayDataList(parentObject.getType().getExpectedProperty(propertyName).getValueType());
    if (newObj instanceof List) {
      // A list argument replaces the whole value, and currentObj is ignored.
      newList = (List<Object>)newObj;
    } else {
      Object obj = parentObject.get(propertyName);
      // A missing or non-list value counts as an empty list.
      List<?> oldList = obj instanceof List<?> ? (List<?>)obj : (List<?>)new ArrayDataList(StandardType.OBJECT_LIST);
      newList.addAll(oldList);
      if (currentObj != null) {
        if (newObj != null) {
          // Replaces the first equal element. If currentObj is absent, the copy is left unchanged.
          int i = oldList.indexOf(currentObj);
          if (i != -1) {
            newList.set(i, newObj);
          }
        } else {
          // Removes only the first equal element. If both objects are null, an unchanged copy is
          // returned.
          newList.remove(currentObj);
        }
      } else if (newObj != null) {
        newList.add(newObj);
      }
    }
    return new UndoablePropertyChange(definition, parentObject, propertyName, newList);
  }

}
