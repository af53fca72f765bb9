/*
 * Table model of the tracker definitions in a custom view, always ending with a new-item row, plus
 * an editing session for one tracker's listeners. Renaming or removing a tracker also renames or
 * removes the listeners tied to it by name. All of these changes go into one UndoableBatchChange,
 * so a single undo reverts them together. Listener editing works on a deep-cloned copy node.
 * createNodeForEdit must run before updateFailedListener, updateListeners or any read of
 * "original", "copy" or "listenersModel". Edits touch only the copy until updateListeners writes
 * them into the definition's listeners list.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.HashDataMap;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.TrackerFailedListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.TrackerListenerDefinition;
import com.raldaro.forge.ui.core.module.trackers.TrackerDefinition;
import com.raldaro.forge.ui.core.module.viewdefinitions.CustomViewDefinition;
import com.raldaro.forge.ui.core.serializers.CloneException;
import com.raldaro.forge.ui.core.serializers.ObjectReader;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.undo.UndoableBatchChange;
import com.raldaro.forge.ui.tooling.undo.UndoableChange;
import com.raldaro.forge.ui.tooling.undo.UndoablePropertyChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewTrackerModel extends EntityTableModel<TrackerDefinition> {
    private static final Log LOG = LogFactory.getLog(ViewTrackerModel.class);
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("ViewTrackerModel");
    /**
     * Property names of the tracker list and of the view's listener list on the definition.
     */
    private static final String TRACKERS = "trackers";
    private static final String LISTENERS = "listeners";

    private TrackerListenersModel trackerListenersModel;
    /**
     * Set by createNodeForEdit; null until then.
     */
    private ViewTrackerNode original;
    private ViewTrackerNode copy;

    protected ViewTrackerModel(@NotNull final EntityInfoModel<?> infoModel) {
        super(TYPE, infoModel, TRACKERS);
        // Rows are built at construction, so the table is filled before any other call.
        init();
    }

    private void init() {
        // Rebuilds all rows from the definition, ending with the new-item row.
        objects.clear();
        objects.addAll(createViewTrackerNodeList());
    }

    @Override
    public void edit(@NotNull final BaseTableNode<TrackerDefinition> currentNode, @Nullable final TrackerDefinition newObj) {
        final List<UndoableChange> changes = new ArrayList<UndoableChange>();
        final TrackerDefinition object = currentNode.getObject();
        assert object != null : "The current tracker definition should not be null";
        if (newObj != null) {
            final String newName = newObj.getName();
            final String oldName = object.getName();
            // check new Name
            if (!newName.equals(oldName) && ((CustomViewDefinition)definition).getDeclaredTrackerNames().contains(newName)) {
                LOG.error("Cannot rename this tracker definition '" + oldName + "' to an existing tracker definition with the same name '" + newName + "'.");
                return;
            }
            updateTrackerListeners(oldName, newName, changes);
        }

        if (parentObject != null) {
            changes.add(updateListProperty(definition, parentObject, propertyName, currentNode.getObject(), newObj));
        }
        if (!changes.isEmpty()) {
            manager.add(new UndoableBatchChange(changes));
        }

        // Rows are always rebuilt from the definition after an edit, even when no change was
        // recorded.
        init();
    }

    /**
     * Inserts the new row just before the trailing new-item row: rows [A, B, new] give index 2 and
     * become [A, B, C, new]. The change is recorded as a single undo step, not a batch. Does
     * nothing when parentObject is null.
     */
    public void addTracker(@NotNull final Type trackerType, @NotNull final String name) {
        if (parentObject != null) {
            assert !objects.isEmpty() : "The objects list should not be empty, there always exists that newItemNode";
            try {
                final TrackerDefinition newObject = (TrackerDefinition) ObjectReader.createObject(trackerType);
                newObject.set("name", name);
                objects.add(objects.size() - 1, createNewNode(newObject));
                manager.add(updateListProperty(definition, parentObject, propertyName, null, newObject));
            } catch (final Exception e) {
                LOG.error("Failed to create Tracker Definition object for type: " + trackerType.getResolvablePath(), e);
            }
        }
    }

    @Override
    public void add() {
        // Trackers need a type and a name, so addTracker replaces the plain add.
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public void remove(@NotNull final BaseTableNode<TrackerDefinition> currentNode) {
        final List<UndoableChange> changes = new ArrayList<UndoableChange>();
        final TrackerDefinition tracker = currentNode.getObject();
        assert tracker != null : "The tracker definition should not be null";
        // The tracker's listeners are marked for removal even when parentObject is null. In that
        // case they are the only changes recorded and the row stays.
        updateTrackerListeners(tracker.getName(), null, changes);
        final TrackerDefinition currentObject = currentNode.getObject();
        if (parentObject != null) {
            changes.add(updateListProperty(definition, parentObject, propertyName, currentObject, null));
            objects.remove(currentNode);
        }

        if (!changes.isEmpty()) {
            manager.add(new UndoableBatchChange(changes));
        }
    }

    @Override
    @NotNull
    protected ViewTrackerNode createNewNode(@NotNull final TrackerDefinition tracker) {
        // New rows start with no listeners and no failed listener.
        return new ViewTrackerNode(tracker, null, null);
    }

    @Override
    @NotNull
    protected TrackerDefinition getNewObject() {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public String getValueSetText(@NotNull final BaseTableNode<?> currentNode) {
        // Shows the localized "set" label when the row has a failed listener or at least one
        // listener, and an empty string otherwise.
        if (currentNode instanceof ViewTrackerNode) {
            final DataList<TrackerListenerDefinition> listeners = ((ViewTrackerNode) currentNode).getListeners();
            if (currentNode.get("failedListener") != null || (listeners != null && !listeners.isEmpty())) {
                return Constants.I18N.getString(locale, "set");
            }
        }
        return "";
    }

    @Override
    protected Object getImpl(@NotNull final Property property, @NotNull final String pName, @Nullable final Locale aLocale) {
        if ("defaultName".equals(pName)) {
            // Builds a default name from "newTracker" that avoids the declared tracker names; a
            // null locale falls back to Locale.ROOT.
            return getDefaultName("newTracker", aLocale != null ? aLocale : Locale.ROOT, ((CustomViewDefinition) definition).getDeclaredTrackerNames());
        } else if ("original".equals(pName)) {
            return original;
        } else if ("copy".equals(pName)) {
            return copy;
        } else if ("listenersModel".equals(pName)) {
            return trackerListenersModel;
        } else {
            return super.getImpl(property, pName, aLocale);
        }
    }

    /**
     * original is the row node itself and copy is a deep clone. The listeners model gets both,
     * plus the resolved imports.
     */
    public void createNodeForEdit(@NotNull final ViewTrackerNode currentNode) {
        original = currentNode;
        copy = currentNode.deepClone();
        trackerListenersModel = new TrackerListenersModel((CustomViewDefinition) definition, original, copy, infoModel.getResolvedImports());
    }

    /**
     * An empty or null value clears the copy's failed listener if it has one. Any other value
     * creates a failed listener when the copy lacks one, sets its script, and stores it on the
     * copy. Either way the changed flag is recomputed against the original.
     */
    public void updateFailedListener(@Nullable final String newValue) {
        final TrackerFailedListenerDefinition originalListener = original.getFailedListener();
        TrackerFailedListenerDefinition copyListener = copy.getFailedListener();

        if (StringUtils.isEmpty(newValue)) {
            if (copyListener != null) {
                copy.set("failedListener", null);
                copy.set("failedListenerChanged", failedListenerChanged(originalListener, newValue));
            }
            return;
        }

        if (copyListener == null) {
            try {
                copyListener = (TrackerFailedListenerDefinition) ObjectReader.createObject(TrackerFailedListenerDefinition.TYPE);
                final TrackerDefinition trackerDefinition = (TrackerDefinition) copy.get("object");
                assert trackerDefinition != null : "The tracker definition should not be null";
                // The listener's name is the tracker's name, the same field updateTrackerListeners
                // rewrites when the tracker is renamed.
                copyListener.set("name", trackerDefinition.getName());
            } catch (final Exception e) {
                LOG.error("Error creating TrackerFailedListenerDefinition object", e);
                // If creation fails, the error is logged and the copy is left unchanged.
                return;
            }
        }

        // The path holds only the listener, which is not a ViewTrackerNode, so the base
        // setColumnValue sets the script.
        setColumnValue(DataListUtils.fromArray(StandardType.STRUCTURE_LIST, copyListener), "script", newValue);
        copy.set("failedListener", copyListener);
        copy.set("failedListenerChanged", failedListenerChanged(originalListener, newValue));
    }

    /**
     * Commits the copy's listener edits, with import updates first. A changed failed listener is
     * swapped in the definition's listeners list and written onto the original node at once.
     * Changed tracker listeners replace the whole listeners list. Everything is recorded as one
     * batch.
     */
    public void updateListeners() {
        final List<UndoableChange> changes = new ArrayList<UndoableChange>();
        updateImports(changes);
        if (copy.isFailedListenerChanged()) {
            final TrackerFailedListenerDefinition copyFailed = copy.getFailedListener();
            changes.add(updateListProperty(definition, definition, LISTENERS, original.getFailedListener(), copyFailed));
            original.set("failedListener", copyFailed);
        }

        if (copy.isListenersChanged()) {
            changes.add(updateListProperty(definition, definition, LISTENERS, definition.get(LISTENERS), getUpdatedListeners()));
        }

        if (!changes.isEmpty()) {
            manager.add(new UndoableBatchChange(changes));
        }
    }

    @Nullable
    private List<ListenerDefinition> getUpdatedListeners() {
        final List<ListenerDefinition> newList = new ArrayDataList(ListenerDefinition.LISTENER_LIST_TYPE);
        final DataList<TrackerListenerDefinition> newListeners = copy.getListeners();
        original.set(LISTENERS, newListeners);
        final TrackerDefinition object = original.getObject();
        assert object != null : "The tracker definition object should not be null";
        newList.addAll(infoModel.getOtherListeners(object));
        if (newListeners == null || newListeners.isEmpty()) {
            return newList;
        } else {
            newList.addAll(newListeners);
            return newList;
        }
    }

    @Override
    public void setColumnValue(@NotNull final DataList<Structure> path, @NotNull final String columnId, @Nullable final Object value) {
        // The last path element is the edited row. Renaming a tracker row goes through edit with a
        // deep clone, so listener renames and the undo batch apply. Other columns, and non-String
        // names, on tracker rows are dropped here rather than passed to the base.
        final Structure currentNode = path.get(path.size() - 1);
        if (currentNode instanceof ViewTrackerNode) {
            final TrackerDefinition object = ((ViewTrackerNode)currentNode).getObject();
            if (object != null && "name".equals(columnId) && value instanceof String) {
                try {
                    final TrackerDefinition oldTracker = ((ViewTrackerNode)currentNode).getObject();
                    assert oldTracker != null : "The old tracker should not be null";
                    final TrackerDefinition clonedTracker = ObjectReader.deepClone(oldTracker);
                    clonedTracker.set("name", value);
                    edit((ViewTrackerNode)currentNode, clonedTracker);
                } catch (final CloneException e) {
                    // If cloning fails, the error is logged without the exception and the rename
                    // is abandoned.
                    LOG.error("Error clone tracker definition object.");
                }
            }
        } else {
            super.setColumnValue(path, columnId, value);
        }
    }

    @Override
    @Nullable
    protected HashDataMap<String, Resolvable> getResolvedImports() {
        return infoModel.getResolvedImports();
    }

    @NotNull
    private List<BaseTableNode<TrackerDefinition>> createViewTrackerNodeList() {
        final List<BaseTableNode<TrackerDefinition>> trackerNodes = new ArrayDataList(NODE_LIST);
        final Collection<? extends TrackerDefinition> trackerDefinitions = ((CustomViewDefinition)definition).getTrackerDefinitions();
        for (final TrackerDefinition tracker : trackerDefinitions) {
            final String trackerName = tracker.getName();
            final DataList<TrackerListenerDefinition> listeners = infoModel.getTrackerListeners(trackerName, null);
            final TrackerFailedListenerDefinition failedListener = infoModel.getTrackerFailedListener(trackerName);
            trackerNodes.add(new ViewTrackerNode(tracker, listeners, failedListener));
        }
        trackerNodes.add(new NewItemNode());
        return trackerNodes;
    }

    /**
     * Gathers the old tracker's listeners and its failed listener. With a new name, each gets a
     * "name" change; with null, each is removed from the definition's listeners list. A tracker
     * with two listeners and a failed listener yields three changes.
     */
    private void updateTrackerListeners(@NotNull final String oldTracker, @Nullable final String newTracker, @NotNull final List<UndoableChange> changes) {
        final List<ListenerDefinition> list = new ArrayList<ListenerDefinition>();
        final DataList<TrackerListenerDefinition> trackerListeners = infoModel.getTrackerListeners(oldTracker, null);
        if (trackerListeners != null) {
            list.addAll(trackerListeners);
        }
        final TrackerFailedListenerDefinition failedListener = infoModel.getTrackerFailedListener(oldTracker);
        if (failedListener != null) {
            list.add(failedListener);
        }
        for (final ListenerDefinition listener : list) {
            if (newTracker != null) {
                changes.add(new UndoablePropertyChange(definition, listener, "name", newTracker));
            } else {
                changes.add(updateListProperty(definition, definition, LISTENERS, listener, null));
            }
        }
    }

    /**
     * With an existing listener whose script is "a", "a" gives FALSE, and "b" or null gives TRUE.
     * With no existing listener, null, "" or "  " give FALSE and any non-blank script gives TRUE.
     */
    public Boolean failedListenerChanged(@Nullable final TrackerFailedListenerDefinition oldListener, @Nullable final String newScript) {
        if (oldListener != null) {
            return (newScript == null || !newScript.equals(oldListener.get("script"))) ? Boolean.TRUE : Boolean.FALSE;
        } else {
            return StringUtils.isBlank(newScript) ? Boolean.FALSE : Boolean.TRUE;
        }
    }
}
