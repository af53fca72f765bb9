/*
 * Table model that lists the events of an entity or of a view child, each row paired with its
 * event listener, and records edits as undoable batches. The constructor builds the rows from the
 * info model's input object. The edit, remove and updateListener methods each gather
 * UndoableChange entries into a list and push them to the manager as one UndoableBatchChange; edit
 * then rebuilds the rows from the definition. In declared mode the rows are the entity's own
 * declared events plus a trailing NewItemNode, and renaming or removing an event also renames or
 * removes its listener.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Event;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardEvent;
import com.raldaro.forge.ui.core.data.StandardParameter;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.module.listeners.EventListenerDefinition;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents the table model for the events of an entity.
 */
public class EntityEventModel extends EntityTableModel<Event> {
    private static final Log LOG = LogFactory.getLog(EntityEventModel.class);
    private static final Type TYPE =
            (Type) Constants.NAMESPACE.getObject("EntityEventModel");

    /**
     * DECLARED_EVENTS is passed to the superclass constructor; LISTENERS names the list on the
     * definition that updateListProperty edits when a listener is replaced or removed.
     */
    private static final
    String DECLARED_EVENTS = "declaredEvents", LISTENERS = "listeners";

    /**
     * True when the model edits the entity's own declared events: it picks declared rather than
     * super type events, appends the new-item row, and makes edits and removals carry the listener
     * along.
     */
    protected boolean declared;
    /**
     * Creates a new {@code EntityEventModel}.
     *
     * @param infoModel   the info model containing the values to show
     * @param declared    the flag indicating whether to display the model for a new declaration (instead of
     *                    just widget events)
     */
    public EntityEventModel(@NotNull EntityInfoModel<?> infoModel, boolean declared) {
        super(TYPE, infoModel, DECLARED_EVENTS);
        this.declared = declared;
        // The rows are built only after declared is assigned, because createWidgetEventNodeList
        // reads it.
        init(infoModel.getInputObject());
    }

    private void init(@NotNull Structure widgetNode) {
        // Rows are rebuilt from scratch, so node objects taken from an earlier build are no longer
        // in the list.
        objects.clear();
        objects.addAll(createWidgetEventNodeList(widgetNode));
    }

    /**
     * This method updates the event from an edit operation.
     * @param currentNode     the node to edit
     * @param newObj          the new object
     */
    @Override
    public void edit(@NotNull BaseTableNode<Event> currentNode,
                     @Nullable Event newObj) {
        List<UndoableChange> changes = new ArrayList<UndoableChange>();

        Event object = currentNode.getObject();
        assert object != null : "The current event should not be null";
        if (newObj != null) {
            String newName = newObj.getName();
            String oldName = object.getName();
            // Only a real rename is checked against the declared names; keeping the same name
            // passes. Example: renaming 'a' to 'b' while 'b' is declared logs an error and returns
            // before any change is recorded.
            if (!oldName.equals(newName)) {
                if (definition.getDeclaredEventNames().contains(newName)) {
                    LOG.error(
                            "Cannot rename this event '" + oldName + "' to an existing event with the same name '" +
                                    newName + "'.");
                    return;
                }
            }
            // This also runs when the name is unchanged; the listener's eventName is then set to
            // its current value, which still adds an entry to the batch.
            if (declared) {
                // update the listener when the event name has been updated
                updateListeners(object, newName, changes);
            }
        }

        // updateListProperty receives the old event and newObj for the parent's list property;
        // without a parent object only listener changes, if any, are recorded.
        if (parentObject != null) {
            UndoableChange undo =
                    updateListProperty(definition, parentObject, propertyName, object, newObj);
            changes.add(undo);
        }

        if (!changes.isEmpty()) {
            // One batch means a single undo reverts the event change and its listener update
            // together.
            manager.add(new UndoableBatchChange(changes));
        }

        // Rows are rebuilt from the definition, so a renamed event gets its listener looked up
        // again under the new name.
        init(definition);
    }

    /**
     * Removes the event of the given node together with its listener.
     *
     * @param currentNode the node to remove
     */
    @Override
    public void remove(@NotNull BaseTableNode<Event> currentNode) {
        // Outside declared mode the superclass handles removal and no listener is touched.
        if (!declared) {
            super.remove(currentNode);
            return;
        }
        Event event = currentNode.getObject();
        assert event != null : "The event should not be null";
        List<UndoableChange> changes = new ArrayList<UndoableChange>();

        // Passing a null name makes updateListeners remove the listener from the definition
        // instead of renaming it.
        updateListeners(event, null, changes);
        Event currentObject = currentNode.getObject();
        // The node is dropped from the rows only when there is a parent object; the rows are not
        // rebuilt here.
        if (parentObject != null) {
            changes.add(updateListProperty(definition, parentObject, propertyName, currentObject, null));
            objects.remove(currentNode);
        }
        if (!changes.isEmpty()) {
            manager.add(new UndoableBatchChange(changes));
        }
    }

    /**
     * Imports are updated first, and their changes join the same batch as the listener change.
     */
    public void updateListener(@NotNull EntityEventNode currentNode,
                               @NotNull EventListenerDefinition newListener) {
        List<UndoableChange> changes = new ArrayList<UndoableChange>();

        // first update imports
        updateImports(changes);

        // update only if the listener script has changed; a blank script removes the listener
        String newScript = (String) newListener.get("script");
        Boolean listenerChanged = listenerChanged(currentNode, newScript);
        if (listenerChanged) {
            UndoableChange undo;
            // A blank script stores null, so the listener is removed from the definition and the
            // node loses it, after which getValueSetText returns an empty string for that row.
            EventListenerDefinition newValue = StringUtils.isBlank(newScript) ? null : newListener;
            undo = updateListProperty(definition, definition, LISTENERS, currentNode.getListener(), newValue);
            changes.add(undo);
            // The node's own reference is updated as well, since the rows are not rebuilt here.
            currentNode.setListener(newValue);
        }

        if (!changes.isEmpty()) {
            manager.add(new UndoableBatchChange(changes));
        }
    }

    /**
     * Example: old script 'x' and new 'x' gives false; no listener and new script ' ' gives false;
     * an existing listener and a null script gives true, which leads updateListener to remove it.
     */
    public Boolean listenerChanged(@NotNull EntityEventNode currentNode, @Nullable String newScript) {
        // unchanged if the script is the same, or if there was no listener and the new script is blank
        EventListenerDefinition oldListener = currentNode.getListener();
        if (oldListener != null) {
            if (newScript != null && newScript.equals(oldListener.get("script"))) {
                return Boolean.FALSE;
            }
        } else if (StringUtils.isBlank(newScript)) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    @Override
    public void setColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId, @Nullable Object value) {
        // Only the last node of the path is the edited row.
        Structure currentNode = path.get(path.size() - 1);
        if (currentNode instanceof EntityEventNode) {
            Event object = ((EntityEventNode) currentNode).getObject();
            // On an event row only renaming a StandardEvent is handled; other columns and values
            // are ignored.
            if (object instanceof StandardEvent && "name".equals(columnId) && value instanceof String) {
                try {
                    // The event is cloned and renamed rather than changed in place, so edit still
                    // sees the old name on the node's object and can compare names, check
                    // duplicates and rename the listener.
                    StandardEvent clonedEvent = ObjectReader.deepClone((StandardEvent) object);
                    clonedEvent.set("name", value);
                    edit((EntityEventNode) currentNode, clonedEvent);
                } catch (CloneException e) {
                    LOG.error("Error clone standard property object.");
                }
            }
        } else {
            super.setColumnValue(path, columnId, value);
        }
    }

    @Override
    public String getValueSetText(@NotNull BaseTableNode<?> currentNode) {
        // Rows with a listener show the localized "set" text; every other row shows an empty
        // string.
        if (currentNode instanceof EntityEventNode && ((EntityEventNode) currentNode).getListener() != null) {
            return Constants.I18N.getString(locale, "set");
        }
        return "";
    }

    /**
     * Returns a new event with a default name and no parameters.
     *
     * @return a new event
     */
    @Override
    @NotNull
    protected Event getNewObject() {
        // The default name is derived from "newEvent" while avoiding names already declared on the
        // definition.
        return new StandardEvent(
                getDefaultName("newEvent", locale, definition.getDeclaredEventNames()), new StandardParameter[]{});
    }

    @Override
    @NotNull
    protected BaseTableNode<Event> createNewNode(@NotNull Event object) {
        // New rows start with no property name and no listener.
        return new EntityEventNode(object, null, null);
    }

    @NotNull
    private List<BaseTableNode<Event>> createWidgetEventNodeList(@NotNull Structure widgetNode) {
        List<Pair<String, Event>> events = new ArrayList<Pair<String, Event>>();
        // Entity definitions give their own declared events in declared mode and their super
        // type's events otherwise, both with a null property name; view children give their child
        // spec's events keyed by the spec name.
        if (widgetNode instanceof EntityDefinition) {
            Type instanceType = (Type) widgetNode;
            if (declared) {
                for (Event e : instanceType.getDeclaredEvents()) {
                    events.add(new Pair<String, Event>(null, e));
                }
            } else {
                Type superType = instanceType.getSuperType();
                assert superType != null : "The super type shouldn't be null";
                for (Event e : superType.getEvents()) {
                    events.add(new Pair<String, Event>(null, e));
                }
            }
        } else if (widgetNode instanceof ChildRef) {
            ChildRef childRef = (ChildRef) widgetNode;
            // A ChildRef is resolved to its ChildSpec by its "name" on the view definition; if no
            // spec has that name, no event rows are added.
            String csId = (String) childRef.get("name");
            assert csId != null;
            ChildSpec childSpec = ((CustomViewDefinition) definition).getChildSpec(csId);
            if (childSpec != null) {
                addViewEvents(events, childSpec);
            }
        } else {
            // Any other node must be a ChildSpec, or the cast throws ClassCastException.
            addViewEvents(events, (ChildSpec) widgetNode);
        }
        DataList<BaseTableNode<Event>> list = new ArrayDataList<BaseTableNode<Event>>(NODE_LIST);

        for (Pair<String, Event> pair : events) {
            Event event = pair.getSecond();
            String pName = pair.getFirst();
            // Each listener is looked up by property name and event name, so the same event name
            // on different children maps to separate listeners.
            list.add(new EntityEventNode(event, pName, infoModel.getEventListener(pName, event.getName())));
        }
        // In declared mode a NewItemNode is appended as the last row; getEventNodeActions gives it
        // a different action from the event rows.
        if (declared) {
            list.add(new NewItemNode());
        }
        return list;
    }

    private void updateListeners(@NotNull Event oldEvent, @Nullable String newName, @NotNull List<UndoableChange> changes) {
        // rename the listener of the event, or remove it if there is no new name
        EventListenerDefinition listener = infoModel.getEventListener(null, oldEvent.getName());
        if (listener != null) {
            UndoableChange undo;
            if (newName != null) {
                // A rename sets only the listener's eventName property to the new name.
                undo = new UndoablePropertyChange(definition, listener, "eventName", newName);
            } else {
                undo = updateListProperty(definition, definition, LISTENERS, listener, null);
            }
            changes.add(undo);
        }
    }

    private static void addViewEvents(@NotNull List<Pair<String, Event>> events, @NotNull ChildSpec childSpec) {
        // Events come from the child spec's value type and each is tagged with the spec's name.
        Type definition = childSpec.getValueType();
        for (Event e : definition.getEvents()) {
            events.add(new Pair<String, Event>(childSpec.getName(), e));
        }
    }
}
