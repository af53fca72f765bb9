package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node of a table model encapsulating one object of the table.
 *
 * @param <T> the type parameter of the table nodes
 */
public class BaseTableNode<T> extends BaseWritable {
  /**
   * Parent node stays null unless the three-argument constructor is used.
   */
  public static final Type NODE_TYPE = (Type) Constants.NAMESPACE.getObject("BaseTableNode");
  protected T object;
  protected BaseTableNode<?> parentNode;
  /**
   * The valueEditor and typeEditor fields are never assigned in this class, so their getters
   * return null unless a subclass sets them.
   */
  protected Type valueEditor;
  protected Type typeEditor;

  /**
   * Creates a new instance based on the object.
   * Parent node is not set in this case.
   *
   * @param object the object to encapsulate
   */
  public BaseTableNode(@Nullable T object) {
    this(NODE_TYPE, object, null);
  }

  /**
   * Creates a new instance of the given type based on the object.
   * Parent node is not set in this case.
   *
   * @param type   the type of the node
   * @param object the object to encapsulate
   */
  protected BaseTableNode(@NotNull Type type, @Nullable T object) {
    this(type, object, null);
  }

  protected BaseTableNode(@NotNull Type type, @Nullable T object, @Nullable BaseTableNode<?> parentNode) {
    super(type);
    this.object = object;
    this.parentNode = parentNode;
  }

  /**
   * Gets the encapsulated object.
   *
   * @return the object
   */
  @Nullable
  public T getObject() {
    return object;
  }

  /**
   * Sets the encapsulated object.
   *
   * @param object the object
   */
  public void setObject(T object) {
    this.object = object;
  }

  @Nullable
  public BaseTableNode<?> getParentNode() {
    return parentNode;
  }

  @Nullable
  public Type getValueEditor() {
    return valueEditor;
  }

  @Nullable
  public Type getTypeEditor() {
    return typeEditor;
  }

  @SuppressWarnings("SameReturnValue")
  @NotNull
  public Type getValueCellView() {
    // Every node returns the same registered view regardless of its object. The assert only runs
    // with assertions enabled.
    Type valueCellView = (Type) NameRegistry.getObject("forge.ide.editor.common.GetObjectAction");
    assert valueCellView != null : "The empty cell view must exist";
    return valueCellView;
  }

  /**
   * Gets the value of a property from the encapsulated object by the property id.
   *
   * @param property the id of the property
   * @return the value of the property
   */
  @Nullable
  protected Object getPropertyValue(@NotNull String property, @NotNull Locale locale) {
    // Returns null when the object is not a structure or lacks the property. The locale is not
    // used here.
    if (object instanceof Structure) {
      Structure obj = ((Structure) object);
      Property prop = obj.getType().getProperty(property);
      if (prop != null) {
        return obj.get(property);
      }
    }
    return null;
  }

  @Override
  protected Object getImpl(@NotNull Property property, @NotNull String pName, @Nullable Locale locale) {
    if ("object".equals(pName)) {
      return object;
    } else if ("valueEditor".equals(pName)) {
      return getValueEditor();
    } else if ("typeEditor".equals(pName)) {
      return getTypeEditor();
    } else if ("valueCellView".equals(pName)) {
      return getValueCellView();
    } else if ("parentNode".equals(pName)) {
      return parentNode;
    } else {
      // Unknown property names fail fast.
      throw new IllegalArgumentException("Unknown property requested: " + pName + ", type: " + type.getResolvablePath());
    }
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    // Only "object" is writable; other names are silently ignored and no change event is emitted.
    if ("object".equals(propertyName)) {
      @SuppressWarnings("unchecked")
      T tmp = (T) value;
      object = tmp;
    }
  }
}
