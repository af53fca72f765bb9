/*
 * Builds and maintains the rows of a property table for an entity definition or a view child, and
 * routes each edit of a property, its initial and registered expressions and its change listeners
 * through undoable changes. init rebuilds the row list from the input structure. Renames and
 * removals gather the related listener and expression updates into one batch, so a single undo
 * reverts them together. A detail session starts with createNodeForEdit, which records the
 * original row and a deep-cloned copy. updateExpression edits that copy, and updateListeners then
 * writes the copy's changes back to the definition and to the original row.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.util.BaseEventEmitter;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.ConstructedProperty;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.module.entitydefinitions.PropertyExpression;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.PropertyChangeListenerDefinition;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildRef;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildSpec;
import com.raldaro.forge.ui.core.module.viewdefinitions.CustomViewDefinition;
import com.raldaro.forge.ui.core.serializers.CloneException;
import com.raldaro.forge.ui.core.serializers.ObjectReader;
import com.raldaro.forge.ui.core.util.Pair;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.undo.UndoableBatchChange;
import com.raldaro.forge.ui.tooling.undo.UndoableChange;
import com.raldaro.forge.ui.tooling.undo.UndoablePropertyChange;
import com.raldaro.forge.ui.tooling.validators.EntityDefinitionValidator;
import com.raldaro.forge.ui.tooling.validators.Message;
import com.raldaro.forge.ui.tooling.validators.ValidationLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * EntityPropertyModel is a tree structure model for <code>Declared Properties</code>
 * section in EntityInfoView.
 */
public class EntityPropertyModel extends EntityTableModel<Property>
{
  //************************************************************************************************
  // Fields
  //************************************************************************************************

  /** The log object for this class. */
  private static final Log LOG =
    LogFactory.getLog(EntityPropertyModel.class);

  /** The type for the <code>EntityPropertyModel</code> object. */
  private static final Type TYPE =
    (Type)Constants.NAMESPACE.getObject("EntityPropertyModel");

  /**
   * Name of the declared-properties list, handed to the superclass constructor.
   */
  private static final String DECLARED_PROPERTIES = "declaredProperties";

  /** The property name to hold the initial expressions for declared properties in the view. */
  private static final String IN_EXPRESSIONS = "initialExpressions";
  /** The property name to hold the current initial expression in an edit or new session. */
  private static final String IN_EXPRESSION = "initialExpression";
  /** The property name to hold the flag indicating whether the current initial expression has
   *  been changed in an edit or new session. */
  private static final String IN_CHANGED = "initialChanged";

  /** The property name to hold the registered expressions for declared properties in the view. */
  private static final String RG_EXPRESSIONS = "registeredExpressions";
  /** The property name to hold the current registered expression in an edit or new session. */
  private static final String RG_EXPRESSION = "registeredExpression";
  /** The property name to hold the flag indicating whether the current registered expression has
   *  been changed in an edit or new session. */
  private static final String RG_CHANGED = "registeredChanged";

  /** The property name to hold the listeners for declared properties in the view. */
  private static final String LISTENERS = "listeners";
  /** The property name to hold the changeListners in a property edit or new session. */
  private static final String CHANGE_LISTENERS = "changeListeners";

  /** The constant for whether or not showing the declared properties. */
  protected boolean declared;

  /** Model used for managing creating/modifying change listeners for a property. */
  private ChangeListenersModel changeListenersModel;

  /** The original node currently processed for editing. */
  private EntityPropertyNode original;
  /** The copy for the <code>original</code> node. */
  private EntityPropertyNode copy;

  //************************************************************************************************
  // Constructors
  //************************************************************************************************

  /**
   * Creates an <code>EntityPropertyModel</code> object.
   * <p/>
   * @param infoModel The given information model.
   * @param declared  Whether to show declared properties or all.
   */
  public EntityPropertyModel(@NotNull EntityInfoModel<?> infoModel, boolean declared)
  {
    super(TYPE, infoModel, DECLARED_PROPERTIES);
    // declared must be set before init, because createWidgetPropertyNodeList reads it to choose
    // between declared and inherited properties and to decide whether to add the new-item row.
    this.declared = declared;
    init(infoModel.getInputObject());
  }

  //************************************************************************************************
  // Private methods
  //************************************************************************************************

  private void init(@NotNull Structure input)
  {
    // Clearing first makes init a full rebuild, so calling it again after an edit replaces the
    // rows instead of appending duplicates.
    objects.clear();
    objects.addAll(createWidgetPropertyNodeList(input));
  }

  //************************************************************************************************
  // Public methods
  //************************************************************************************************

  @Override
  public void edit(@NotNull BaseTableNode<Property> current, @Nullable Property newProp)
  {
    // Every change produced by a rename is collected here and recorded as one batch, so undo
    // restores the name, expressions and listeners together.
    List<UndoableChange> changes = new ArrayList<UndoableChange>();
    Property currentProp = current.getObject();
    assert currentProp != null : "The current property should not be null";

    if (newProp != null)
    {
      String newName = newProp.getName(), oldName = currentProp.getName();

      // Only a real rename needs the dependent expressions and listeners moved; a null newProp
      // skips this block and is passed on unchanged to updateListProperty.
      if (!oldName.equals(newName))
      {
        // The clash check only covers declared property names. For example, renaming "a" to an
        // already declared "b" logs the error and returns before any change is recorded.
        if (definition.getDeclaredPropertyNames().contains(newName))
        {
          LOG.error("Cannot rename this property '" + oldName +
            "' to an existing property with the same name '" + newName + "'.");
          return;
        }

        // Need to update associated Expressions and Listeners.
        updateListeners(currentProp, newName, changes);
        updateExpressions(newName, changes,
          definition.getInitialExpression(oldName), IN_EXPRESSIONS);
        updateExpressions(newName, changes,
          definition.getRegisteredExpression(oldName), RG_EXPRESSIONS);
      }
    }

    // The property list itself is only updated when a parent object exists; the dependent changes
    // gathered above are still recorded either way.
    if (parentObject != null)
      changes.add(updateListProperty(definition, parentObject,
        propertyName, current.getObject(), newProp));

    if (!changes.isEmpty())
      manager.add(new UndoableBatchChange(changes));

    // The rows are rebuilt from the definition so each node picks up the renamed property and its
    // re-keyed expressions.
    init(definition);
  }

  /**
   * Removes a property together with its change listeners and its initial and registered
   * expressions; passing null as the new name turns each update into a removal.
   */
  @Override
  public void remove(@NotNull BaseTableNode<Property> current)
  {
    Property existingProp = current.getObject();
    assert existingProp != null : "The property should not be null";

    List<UndoableChange> changes = new ArrayList<UndoableChange>();
    updateListeners(existingProp, null, changes);
    String oldPropName = existingProp.getName();
    updateExpressions(null, changes,
      definition.getInitialExpression(oldPropName), IN_EXPRESSIONS);
    updateExpressions(null, changes,
      definition.getRegisteredExpression(oldPropName), RG_EXPRESSIONS);

    Property currentProp = current.getObject();

    // The row is dropped from the list directly instead of through init, and only when the
    // property list itself was changed.
    if (parentObject != null)
    {
      changes.add(updateListProperty(definition, parentObject,
        propertyName, currentProp, null));
      objects.remove(current);
    }

    if (!changes.isEmpty())
      manager.add(new UndoableBatchChange(changes));
  }

  /**
   * Routes a cell edit on a property row into an undoable change; rows that are not property
   * nodes, such as the expression structure built in updateExpression, go to the superclass.
   */
  @Override
  public void setColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId,
    @Nullable Object value)
  {
    // The last element of the path is the edited row.
    Structure current = path.get(path.size() - 1);

    if (current instanceof EntityPropertyNode)
    {
      Property obj = ((EntityPropertyNode)current).getObject();

      // Only handle the StandardProperty, not ViewProperty.
      if (obj instanceof StandardProperty)
      {
        // A rename goes through edit on a deep clone so the original property is not mutated
        // before the batch is recorded.
        if ("name".equals(columnId) && (value instanceof String))
        {
          // Renaming is done on a clone through edit, which also updates expressions and listeners.
          try
          {
            StandardProperty oldProp =
              (StandardProperty)(((EntityPropertyNode)current).getObject());
            assert oldProp != null : "The old property should not be null";
            StandardProperty newProp = ObjectReader.deepClone(oldProp);
            newProp.set("name", value);
            edit((EntityPropertyNode)current, newProp);
          }
          catch(CloneException e)
          {
            // On a clone failure nothing is renamed and no change is recorded.
            LOG.error("Error clone standard property object.");
          }
          return;
        }
        else if ("valueType".equals(columnId))
        {
          // A typed type name is resolved against the definition's namespace and the resolved
          // imports.
          if (value instanceof String)
          {
            value = ForgeIDEFunctions.parseType((String)value, definition.getNamespace(),
              importsModel.getResolvedImports());
          }

          // Any value that is not a Type at this point, including null, is dropped without
          // recording a change.
          if (!(value instanceof Type))
            return;
        }

        // Apply the column change to the StandardProperty object.
        manager.add(new UndoablePropertyChange(definition, (StandardProperty)obj, columnId, value));
      }
    }
    else
      super.setColumnValue(path, columnId, value);
  }

  /**
   * Commits the edit session of the copy into the definition; it needs createNodeForEdit to have
   * set original and copy. Each changed expression or listener set becomes one change, and all of
   * them are recorded together as a single batch.
   */
  public void updateListeners()
  {
    List<UndoableChange> changes = new ArrayList<UndoableChange>();
    // Import changes join the same batch, so an undo also reverts imports added while the
    // expressions were being edited.
    updateImports(changes);
    ChildSpec child = (ChildSpec)copy.get("child");

    // For a definition-level property the definition owns the expression lists. For a child
    // property they live on the definition's child spec with the same name, which needs the
    // definition to be a CustomViewDefinition.
    Writable parentObj = (Writable)(child == null ?
      (BaseEventEmitter)definition : ((CustomViewDefinition)definition).getChildSpec(child.getName()));
    assert parentObj != null : "The updating parentObj should exist";

    UndoableChange change;

    // Handle changes for initialExpression.
    if (copy.isInitialChanged())
    {
      Object copyInitial = copy.get(IN_EXPRESSION);
      change = updateListProperty(definition, parentObj, IN_EXPRESSIONS,
        original.get(IN_EXPRESSION), copyInitial);
      changes.add(change);
      // The original row is updated too, so the table shows the new expression without a rebuild;
      // a second commit then compares against this new value.
      original.set(IN_EXPRESSION, copyInitial);
    }

    // Handle changes for registeredExpression.
    if (copy.isRegisteredChanged())
    {
      Object copyRegistered = copy.get(RG_EXPRESSION);
      change = updateListProperty(definition, parentObj,
        RG_EXPRESSIONS, original.get(RG_EXPRESSION), copyRegistered);
      changes.add(change);
      original.set(RG_EXPRESSION, copyRegistered);
    }

    // Only update EntityDefinition's own listeners, not ViewDefinition's children.
    boolean listenerChanged = child == null && copy.isListenerChanged();

    // Change listeners are rewritten only when the property has no child and the copy reports a
    // listener change.
    if (listenerChanged)
    {
      // The whole LISTENERS list is replaced by a merged list built from the property's other
      // listeners plus the copy's change listeners.
      changes.add(updateListProperty(definition, parentObj, LISTENERS,
          parentObj.get(LISTENERS), getUpdatedListeners()));
    }

    if (!changes.isEmpty())
      manager.add(new UndoableBatchChange(changes));
  }

  /**
   * Updates the copy's initial or registered expression for a script typed in the detail view.
   * initial selects which one. The changed flag is recomputed against the original on every call,
   * so editing the script back to its old text clears the flag again.
   */
  public void updateExpression(@Nullable String script, Boolean initial)
  {
    PropertyExpression originalExpr =
      initial ? (PropertyExpression)original.get(IN_EXPRESSION) :
      (PropertyExpression)original.get(RG_EXPRESSION);
    PropertyExpression copyExpr =
      initial ? (PropertyExpression)copy.get(IN_EXPRESSION) :
      (PropertyExpression)copy.get(RG_EXPRESSION);

    // An empty or null script clears the copy's expression. For example, if the original script is
    // "x", clearing it leaves the flag true, because scriptChanged("x" vs "") is true.
    if (StringUtils.isEmpty(script))
    {
      if (copyExpr != null)
      {
        copy.set(initial ? IN_EXPRESSION : RG_EXPRESSION, null);
        copy.set(initial ? IN_CHANGED : RG_CHANGED,
          scriptChanged(originalExpr, script));
      }
      // If deleting an already non-existing script, just do nothing.
    }
    else
    {
      // The first non-empty script creates a new expression bound to the copy's property name.
      if (copyExpr == null)
      {
        // Initialize PropertyExpression.
        try
        {
          copyExpr = (PropertyExpression)ObjectReader.createObject(PropertyExpression.TYPE);
          Property property = (Property)copy.get("object");
          assert property != null : "The property should not be null";
          copyExpr.set("propertyName", property.getName());
        }
        catch(Exception e)
        {
          LOG.error("Error creating PropertyExpression object", e);
          return;
        }
      }

      // The script is written through setColumnValue on a one-element path. Because the expression
      // is not an EntityPropertyNode, the superclass handles the change.
      setColumnValue(DataListUtils.fromArray(StandardType.STRUCTURE_LIST, new Structure[]{copyExpr}),
        "script", script);
      copy.set(initial ? IN_EXPRESSION : RG_EXPRESSION, copyExpr);
      copy.set(initial ? IN_CHANGED : RG_CHANGED,
        scriptChanged(originalExpr, script));
    }
  }

  /**
   * Shows the localized "set" marker for a property row that has an initial expression, a
   * registered expression or a non-null change-listener list, even an empty one. All other rows
   * show an empty string.
   */
  @Override
  public String getValueSetText(@NotNull BaseTableNode<?> valueNode)
  {
    if (valueNode instanceof EntityPropertyNode &&
      (valueNode.get(IN_EXPRESSION) != null || valueNode.get(RG_EXPRESSION) != null ||
        valueNode.get(CHANGE_LISTENERS) != null))
      return Constants.I18N.getString(locale, "set");

    return "";
  }

  //************************************************************************************************
  // Protected methods
  //************************************************************************************************

  @Override
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName,
    @Nullable Locale locale)
  {
    // Exposes the edit session's original row, its copy and the listeners model to callers that
    // read this model by property name.
    if ("original".equals(propertyName))
      return original;
    else if ("copy".equals(propertyName))
      return copy;
    else if ("listenersModel".equals(propertyName))
      return changeListenersModel;
    return super.getImpl(property, propertyName, locale);
  }

  //************************************************************************************************
  // Public methods
  //************************************************************************************************

  public void createNodeForEdit(@NotNull EntityPropertyNode nodeEdit)
  {
    // The copy is a deep clone, so edits in the detail view leave the original row intact until
    // updateListeners commits them.
    original = nodeEdit;
    copy = nodeEdit.deepClone();

    // Change listeners are only managed for definition-level properties, not for children.
    if (original.getChild() == null)
      changeListenersModel = new ChangeListenersModel(original, copy);
  }

  //************************************************************************************************
  // Other methods
  //************************************************************************************************

  @Override
  @NotNull protected Property getNewObject()
  {
    // The default name is derived from "newProperty" while avoiding the declared names, so
    // repeated additions get distinct names; the value type starts as OBJECT.
    return new StandardProperty(getDefaultName("newProperty",
      locale, definition.getDeclaredPropertyNames()), StandardType.OBJECT);
  }

  /**
   * A new row takes the input object as its container type and has no child, expressions or
   * listeners.
   */
  @Override
  @NotNull protected BaseTableNode<Property> createNewNode(@NotNull Property newProp)
  {
    return new EntityPropertyNode(newProp, (Type)infoModel.getInputObject(), null, null, null, null);
  }

  /**
   * For property rows the valueType cell is replaced by an icon. It is null for a
   * ConstructedProperty, the globe object for a property whose "localized" value is TRUE, and null
   * otherwise.
   */
  @Override
  public Object getColumnValue(@NotNull Writable current, @NotNull String columnId)
  {
    if (current instanceof EntityPropertyNode && "valueType".equals(columnId))
    {
      Property object = ((EntityPropertyNode)current).getObject();

      // Overrides "valueType" column for ConstructedProperty.
      if (object instanceof ConstructedProperty)
        return null;
      else
        // Overrides "valueType" column for localized property.
        return (object != null && Boolean.TRUE.equals(object.get("localized")))
          ? NameRegistry.getObject("forge.ide.common.GLOBE") : null;
    }
    else
      return super.getColumnValue(current, columnId);
  }

  /**
   * Validates a script for the property being edited and replaces validationMessages with the
   * result. It reads original, so createNodeForEdit must run first. The script argument is
   * checked, not the one stored on the copy.
   */
  public void validateExpression(@NotNull Boolean initial, @Nullable String script)
  {
    Property property = original.getObject();
    assert property != null : "The original property should not be null";
    ChildSpec child = original.getChild();
    ValidationLog log = new ValidationLog(Constants.I18N);
    // Imports are validated into the same log, so import errors appear next to the script
    // messages.
    importsModel.validateImports(log);
    // The message prefix reads as the expression label, then the property, then the child when
    // there is one.
    String prefixText = Constants.I18N.getString(locale,
      initial ? IN_EXPRESSION : RG_EXPRESSION);
    prefixText = prefixText.concat(" ").concat(Constants.I18N.getString(locale,
      "forProperty", new Object[]{property.getName()}));

    if (child != null)
      prefixText = prefixText.concat(" ").concat(
        Constants.I18N.getString(locale, "forChild", new Object[]{child.getName()}));

    ArrayStack parentScript = new ArrayStack();
    EntityDefinitionValidator.validateExpressionScript(prefixText, definition, script,
      property, false, importsModel.getResolvedImports(), log, parentScript);
    validationMessages = new ArrayDataList<Message>(Message.LIST_TYPE, log.getMessages());
  }

  //************************************************************************************************
  // Private methods
  //************************************************************************************************

  @NotNull private List<BaseTableNode<Property>> createWidgetPropertyNodeList(@NotNull Structure input)
  {
    // Pairs each property with the child spec it belongs to; a null child marks a definition-level
    // property.
    List<Pair<ChildSpec, Property>> list = new ArrayList<Pair<ChildSpec, Property>>();
    Type viewType = null;

    if (input instanceof EntityDefinition)
    {
      viewType = (Type)input;

      // Declared mode lists the definition's own declared properties. Otherwise the properties of
      // its super type are listed, and that super type also becomes the container type of every
      // row.
      if (declared)
        for (Property prop: viewType.getDeclaredProperties())
          list.add(new Pair<ChildSpec, Property>(null, prop));
      else
      {
        viewType = viewType.getSuperType();
        assert viewType != null : "The super type shouldn't be null";

        for (Property prop : viewType.getProperties())
          list.add(new Pair<ChildSpec, Property>(null, prop));
      }
    }
    else if (input instanceof ChildRef)
    {
      ChildRef cr = (ChildRef)input;
      String name = (String)cr.get("name");
      assert name != null;
      // The child spec is looked up through a ViewInfoModel when the info model is one, and
      // otherwise on the definition, which is then cast to CustomViewDefinition.
      ChildSpec childSpec = (infoModel instanceof ViewInfoModel
        ? ((ViewInfoModel)infoModel).getChildSpec(name)
        : ((CustomViewDefinition)(definition)).getChildSpec(name));

      // When the child spec is not found, viewType stays null and the empty-list branch below is
      // taken.
      if (childSpec != null)
      {
        viewType = childSpec.getValueType();
        addViewProperties(list, childSpec);
      }
    }
    else
    {
      // Any input that is neither an EntityDefinition nor a ChildRef is treated as a ChildSpec.
      ChildSpec childSpec = (ChildSpec)input;
      viewType = childSpec.getValueType();
      addViewProperties(list, childSpec);
    }

    DataList<BaseTableNode<Property>> nodeList = new ArrayDataList<BaseTableNode<Property>>(NODE_LIST);

    // Only add the property node if the valueType is not null.
    if (viewType == null)
    {
      // Nothing to show; let the info model clean up.
      infoModel.cleanUp();
      return nodeList;
    }

    for (Pair<ChildSpec, Property> pair : list)
    {
      Property entityProperty = pair.getSecond();
      String propertyName = entityProperty.getName();
      ChildSpec child = pair.getFirst();
      // Definition-level rows take expressions and change listeners from the definition and the
      // info model. Child rows take expressions from their child spec and get no change listeners.
      EntityPropertyNode propertyNode =
        new EntityPropertyNode(entityProperty, viewType, child,
          child == null ? definition.getInitialExpression(propertyName) : child.getInitialExpression(propertyName),
          child == null ? definition.getRegisteredExpression(propertyName) : child.getRegisteredExpression(propertyName),
          child == null ? infoModel.getPropertyChangeListeners(entityProperty) : null
      );
      nodeList.add(propertyNode);
    }

    // The trailing new-item row is added whenever declared is true, whatever the input kind.
    if (declared)
      nodeList.add(new NewItemNode());

    return nodeList;
  }

  /**
   * Builds the replacement LISTENERS list: the property's other listeners followed by the copy's
   * change listeners.
   */
  @Nullable private List<ListenerDefinition> getUpdatedListeners()
  {
    DataList<ListenerDefinition> listenerList =
      new ArrayDataList<ListenerDefinition>(ListenerDefinition.LISTENER_LIST_TYPE);
    // updatedListeners should update the original changeListeners also (for UI).
    Object updatedListeners = copy.get(CHANGE_LISTENERS);
    // The original row is pointed at the copy's listener list, so the table reflects the committed
    // listeners.
    original.set(CHANGE_LISTENERS, updatedListeners);
    Property obj = original.getObject();
    assert obj != null : "The property object should not be null";
    listenerList.addAll(infoModel.getOtherListeners(obj));

    // When the copy holds no listener list, only the other listeners are returned, which drops
    // this property's change listeners from the definition.
    if (!(updatedListeners instanceof List))
      return listenerList;

    DataList<PropertyChangeListenerDefinition> changeListeners =
      (DataList<PropertyChangeListenerDefinition>)updatedListeners;
    listenerList.addAll(changeListeners);
    return listenerList;
  }

  /**
   * Re-keys or removes every change listener of the property. A non-null newName changes each
   * listener's "propertyName", and a null newName removes each one from the definition's LISTENERS
   * list. Each change is added to the caller's batch.
   */
  private void updateListeners(@NotNull Property currentProp, @Nullable String newName,
    @NotNull List<UndoableChange> changes)
  {
    DataList<PropertyChangeListenerDefinition> listeners =
      infoModel.getPropertyChangeListeners(currentProp);

    if (listeners != null)
    {
      UndoableChange change;

      for (PropertyChangeListenerDefinition listener : listeners)
      {
        // Rename the listeners which have the same property name.
        if (newName != null)
        {
          change = new UndoablePropertyChange(definition, listener,
            "propertyName", newName);
          changes.add(change);
        }
        // Remove the listeners which have the same property name.
        else
        {
          change = updateListProperty(definition, definition,
            LISTENERS, listener, null);
          changes.add(change);
        }
      }
    }
  }

  /**
   * Moves one expression to a new property name or, when newName is null, removes it from the
   * named definition list. For a rename, the old expression is replaced by a clone that carries
   * the new name.
   */
  private void updateExpressions(@Nullable String newName, @NotNull List<UndoableChange> changes,
    @Nullable PropertyExpression expression, @NotNull String listPropertyName)
  {
    if (newName == null)
    {
      changes.add(updateListProperty(definition, definition,
        listPropertyName, expression, null));
    }
    else
    {
      PropertyExpression newExpr = EntityPropertyNode.cloneExpression(expression);

      // cloneExpression returns null when there is no expression or its script is null, and then
      // no change is added.
      if (newExpr != null)
      {
        newExpr.set("propertyName", newName);
        changes.add(updateListProperty(definition, definition,
          listPropertyName, expression, newExpr));
      }
    }
  }

  /**
   * Reports whether the script differs from the original expression's script. For example, "a" to
   * "b" is true, "a" to "a" is false, and no original with a script of "" or null is false.
   */
  @NotNull private static Boolean scriptChanged(@Nullable Writable originalObj, @Nullable String script)
  {
    if (originalObj != null)
    {
      Object oldScript = originalObj.get("script");

      if (oldScript != null)
        return !oldScript.equals(script);
      else
        return (script != null && !script.equals(oldScript));
    }
    else
      if (StringUtils.isNotEmpty(script))
        return true;

    return false;
  }

  /**
   * Adds every property of the child spec's value type, each paired with that child spec.
   */
  private static void addViewProperties(@NotNull List<Pair<ChildSpec, Property>> list,
    @NotNull ChildSpec childSpec)
  {
    Type viewType = childSpec.getValueType();

    for (Property prop : viewType.getProperties())
      list.add(new Pair<ChildSpec, Property>(childSpec, prop));
  }
}
