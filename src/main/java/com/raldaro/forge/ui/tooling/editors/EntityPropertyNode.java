package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.entitydefinitions.PropertyExpression;
import com.raldaro.forge.ui.core.module.listeners.PropertyChangeListenerDefinition;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildSpec;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * EntityPropertyNode is a type property node for <code>Declared Properties</code>
 * section in EntityInfoView.
 */
public class EntityPropertyNode extends TypePropertyNode
{
  //************************************************************************************************
  // Fields
  //************************************************************************************************

  /** The type for the <code>EntityPropertyNode</code>. */
  private static final Type TYPE =
    (Type)Constants.NAMESPACE.getObject("EntityPropertyNode");
  /** The type for the <code>PropertyChangeListener</code>. */
  private static final Type CHANGE_LISTENER_TYPE =
    (Type)NameRegistry.getObject("forge.definitions.PropertyChangeListener");
  /** The representative list type for change listeners. */
  private static final Type CHANGE_LISTENER_TYPE_LIST =
    StandardType.LIST.construct(new TypeArgument[]{new TypeArgument(CHANGE_LISTENER_TYPE)});

  /** The ChildSpec, if it exists, which contains this Property; if null, is a definition property. */
  private ChildSpec child;
  /** The initial expression of the property. */
  private PropertyExpression initialExpression;
  /** The initial flag for the node to identify whether it has been changed or not. */
  private boolean initialChanged;
  /** The registered expression of the property. */
  private PropertyExpression registeredExpression;
  /** The registered flag for the node to identify whether it has been changed or not. */
  private boolean registeredChanged;
  /** The change listeners associated with this property. */
  private DataList<PropertyChangeListenerDefinition> changeListeners;
  /** Flag to identify whether current listeners have been changed or not. */
  private boolean listenerChanged;

  //************************************************************************************************
  // Constructors
  //************************************************************************************************

  /**
   * Creates an <code>EntityPropertyNode</code> object.
   * <p/>
   * @param property            The given associated property.
   * @param child               The associated ChildSpec which contains this Property.
   * @param initialExpression   The initial expression of the property.
   * @param registeredExpression The registered expression of the property.
   * @param changeListeners     The change listeners associated with this property entity. 
   */
  public EntityPropertyNode(@NotNull Property property, @NotNull Type containerType,
    @Nullable ChildSpec child, @Nullable PropertyExpression initialExpression,
    @Nullable PropertyExpression registeredExpression,
    @Nullable DataList<PropertyChangeListenerDefinition> changeListeners)
  {
    super(TYPE, property, containerType);
    this.child = child;
    this.initialExpression = initialExpression;
    this.registeredExpression = registeredExpression;
    this.changeListeners = changeListeners;
  }

  //************************************************************************************************
  // Public methods
  //************************************************************************************************

  /**
   * Clones the Property entity node.
   * <p/>
   * @return The cloned entity.
   */
  @Override
  public EntityPropertyNode deepClone()
  {
    // Listeners are rebuilt from property name, path and script, so the clone's list can be edited
    // without touching this node's list.
    DataList<PropertyChangeListenerDefinition> clonedListeners = null;

    if (changeListeners != null)
    {
      clonedListeners = new ArrayDataList<PropertyChangeListenerDefinition>(CHANGE_LISTENER_TYPE_LIST);

      for (PropertyChangeListenerDefinition listener : changeListeners)
      {
        String script = (String)listener.get("script");
        PropertyChangeListenerDefinition clonedListener =
          new PropertyChangeListenerDefinition(listener.getPropertyName(), listener.getPath(), script);
        clonedListeners.add(clonedListener);
      }
    }

    // The property, container type and child are shared, not copied. The changed flags are not
    // carried over, so the clone starts with all three false.
    return new EntityPropertyNode(this.object, this.containerType, this.child,
      cloneExpression(initialExpression), cloneExpression(registeredExpression), clonedListeners);
  }

  /**
   * Gets the change listeners for this property.
   * <p/>
   * @return The change listeners.
   */
  @Nullable public DataList<PropertyChangeListenerDefinition> getChangeListeners()
  {
    return changeListeners;
  }

  @Nullable public ChildSpec getChild()
  {
    return child;
  }

  @Override
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName,
                           @Nullable Locale locale)
  {
    if ("child".equals(propertyName))
      return getChild();
    else if ("initialExpression".equals(propertyName))
      return initialExpression;
    else if ("registeredExpression".equals(propertyName))
      return registeredExpression;
    else if ("changeListeners".equals(propertyName))
      return getChangeListeners();
    else if ("initialChanged".equals(propertyName))
      return initialChanged;
    else if ("registeredChanged".equals(propertyName))
      return registeredChanged;
    else if ("listenerChanged".equals(propertyName))
      return listenerChanged;
    else if ("readOnly".equals(propertyName))
    {
      // True only when the property's type is assignable to PROPERTY and its access is identical
      // to READ_ONLY.
      return StandardType.PROPERTY.isAssignableFrom(object.getType()) &&
        StandardType.READ_ONLY == object.get("access");
    }

    return super.getImpl(property, propertyName, locale);
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName,
    @Nullable Object value)
  {
    // Setting an expression or the listener list emits no change event; only the three flags below
    // do.
    if ("initialExpression".equals(propertyName))
      initialExpression = (PropertyExpression)value;
    else if ("registeredExpression".equals(propertyName))
      registeredExpression = (PropertyExpression)value;
    else if ("changeListeners".equals(propertyName))
    {
      // Unchecked: the list elements are not verified.
      @SuppressWarnings("unchecked")
      DataList<PropertyChangeListenerDefinition> tmpList =
        (DataList<PropertyChangeListenerDefinition>)value;
      changeListeners = tmpList;
    }
    else if ("initialChanged".equals(propertyName))
    {
      // Identity test: only Boolean.TRUE sets the flag, and null or any other value clears it.
      // Autoboxed true, as from scriptChanged, is Boolean.TRUE.
      initialChanged = Boolean.TRUE == value;
      emitPropertyChanged(propertyName, value);
    }
    else if ("registeredChanged".equals(propertyName))
    {
      registeredChanged = Boolean.TRUE == value;
      emitPropertyChanged(propertyName, value);
    }
    else if ("listenerChanged".equals(propertyName))
    {
      listenerChanged = Boolean.TRUE == value;
      emitPropertyChanged(propertyName, value);
    }
    else
      super.setImpl(property, propertyName, value);
  }

  /**
   * Initial flag indicates whether the property has been changed.
   * <p/>
   * @return The initial flag if the property has been changed.
   */
  public boolean isInitialChanged()
  {
    return initialChanged;
  }

  /**
   * Registered flag indicates whether the property has been changed.
   * <p/>
   * @return The registered flag if the property has been changed.
   */
  public boolean isRegisteredChanged()
  {
    return registeredChanged;
  }

  /**
   * Listener flag indicates whether the property listeners has been changed.
   * @return The listener flag if the listener list has been changed.
   */
  public boolean isListenerChanged()
  {
    return listenerChanged;
  }

  //************************************************************************************************
  // Public static methods
  //************************************************************************************************

  public static PropertyExpression cloneExpression(@Nullable PropertyExpression expression)
  {
    // Only the property name and script are carried over. A null expression, or one without a
    // script, yields null.
    String script = expression == null ? null : (String)expression.get("script");
    return script == null ? null :
      new PropertyExpression(expression.getPropertyName(), script);
  }
}
