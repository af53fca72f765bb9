/*
 * Backs a table editor for the listeners of one tracker node. Rows are built from the node's
 * listener list plus a trailing NewItemNode placeholder, and add and remove change that shared
 * list and the row list together. Child specs of the view definition become display labels that
 * map back to raw child names, so the childName column shows labels while stored definitions keep
 * names. After each add, remove or cell edit, the tracker node's "listenersChanged" flag is
 * recomputed against the listeners of the original node.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.module.listeners.TrackerListenerDefinition;
import com.raldaro.forge.ui.core.module.trackers.TrackerDefinition;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildSpec;
import com.raldaro.forge.ui.core.module.viewdefinitions.CustomViewDefinition;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model for the tracker listener definitions.
 */
public class TrackerListenersModel extends BaseTableModel<TrackerListenerDefinition, EntityDefinition> {
    /**
     * The cast assumes the namespace entry under this name is a Type.
     */
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("TrackerListenersModel");
    /**
     * This is the same list object held by the tracker node's "listeners" property, so edits here
     * change the node. It becomes null once the last listener is removed, and add creates it
     * again.
     */
    private DataList<TrackerListenerDefinition> listeners;
    private String trackerName;
    /**
     * Used only as the baseline that listenersChanged compares against.
     */
    private ViewTrackerNode originalNode;
    private ViewTrackerNode trackerNode;
    /**
     * Maps each display label to its child name. LinkedHashMap keeps child spec order, which
     * decides the default child in getNewObject and the order of the "childNames" choices.
     */
    private Map<String, String> childNames = new LinkedHashMap<>();


    protected TrackerListenersModel(@NotNull CustomViewDefinition viewDefinition, @NotNull ViewTrackerNode original
            , @NotNull ViewTrackerNode tracker, @NotNull Map<String, Resolvable> resolvedImports) {
        super(TYPE, Locale.ROOT, null, null, "");
        this.originalNode = original;
        this.trackerNode = tracker;
        listeners = tracker.getListeners();
        // The tracker node must hold its TrackerDefinition under "object", because its name is
        // stamped on every new listener.
        TrackerDefinition object = (TrackerDefinition) tracker.get("object");
        assert object != null : "The tracker definition of the node should not be null";
        this.trackerName = object.getName();

        Namespace namespace = viewDefinition.getNamespace();
        for (ChildSpec childSpec : viewDefinition.getChildSpecs()) {
            String name = childSpec.getName();
            // The label comes from the "xBlankY" message, built from the child name and its value
            // type's name relative to the namespace and imports. Two specs with the same label
            // overwrite each other, and the later spec's name is kept.
            childNames.put(Constants.I18N.getString(locale, "xBlankY", new Object[]{name,
                    childSpec.getValueType().getRelativeName(namespace, resolvedImports)}), name);
        }

        // This must come after listeners is assigned, because createListenerNodeList reads it.
        init();
    }

    private void init() {
        objects.clear();
        objects.addAll(createListenerNodeList());
        // Marks the freshly built row list with the current time.
        timestamp = new Date();
    }

    @NotNull
    @Override
    protected TrackerListenerDefinition getNewObject() {
        String script = null;
        // The first label entry, in spec order, supplies the default child name, and the script
        // starts as null.
        assert !childNames.isEmpty() : "There should be at least one child spec";
        return new TrackerListenerDefinition(trackerName, childNames.values().iterator().next(), script);
    }

    @Override
    public void remove(@NotNull BaseTableNode<TrackerListenerDefinition> currentNode) {
        TrackerListenerDefinition currentObject = currentNode.getObject();
        if (currentObject != null) {
            // The definition leaves the backing list first and then its row, so both stay in step.
            listeners.remove(currentObject);
            // explicitly remove the node from the object list
            objects.remove(currentNode);
            set("timestamp", new Date());
            // An empty list is replaced by null on both the model and the tracker node, so "no
            // listeners" is always stored as null.
            if (listeners.isEmpty()) {
                listeners = null;
                trackerNode.set("listeners", null);
            }
            trackerNode.set("listenersChanged", listenersChanged());
        }
    }

    @Override
    public void add() {
        // After the last removal the list is null, so the first add creates a new list and
        // attaches it to the tracker node again.
        if (listeners == null) {
            listeners = new ArrayDataList(ViewTrackerNode.LISTENER_LIST);
            trackerNode.set("listeners", listeners);
        }
        assert !objects.isEmpty() : "The objects list should not be empty, there always exists that newItemNode";
        TrackerListenerDefinition newObject = getNewObject();
        listeners.add(newObject);

        // explicitly add the node to the object list, before the new item node
        objects.add(objects.size() - 1, createNewNode(newObject));
        set("timestamp", new Date());
        trackerNode.set("listenersChanged", listenersChanged());
    }

    @Override
    public void setColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId, @Nullable Object value) {
        // An empty script ("" or null) is stored as null, which matches the null-script case that
        // listenersChanged treats as equal.
        if ("script".equals(columnId) && StringUtils.isEmpty((String) value)) {
            value = StringUtils.trimToNull((String) value);
        } else if ("childName".equals(columnId) && childNames.containsKey(value)) {
            value = childNames.get(value);
        }

        super.setColumnValue(path, columnId, value);
        trackerNode.set("listenersChanged", listenersChanged());
    }


    @Override
    public Object getColumnValue(@NotNull Writable currentNode, @NotNull String columnId) {
        // The placeholder row shows no values in any column.
        if (currentNode instanceof NewItemNode) {
            return null;
        } else if ("childName".equals(columnId)) {
            TrackerListenerDefinition currentObject = ((BaseTableNode<TrackerListenerDefinition>) currentNode).getObject();
            assert currentObject != null : "current tracker listener should not be null";
            String childName = currentObject.getChildName();
            // This is a reverse lookup: it finds the position of the child name among the map
            // values and returns the label at that same position. A name that is not among the
            // specs falls through to the superclass value.
            if (childNames.containsValue(childName)) {
                List<Object> values = Arrays.asList(childNames.values().toArray());
                List<Object> keys = Arrays.asList(childNames.keySet().toArray());
                return keys.get(values.indexOf(childName));
            }

        }
        return super.getColumnValue(currentNode, columnId);
    }


    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String pName, @Nullable Locale aLocale) {
        // Exposes the labels in spec order as the choices for the childName column.
        if ("childNames".equals(pName)) {
            return Arrays.asList(childNames.keySet().toArray());
        } else {
            return super.getImpl(property, pName, aLocale);
        }
    }

    /**
     * Null on both sides means no change, and null on one side means a change exists only if the
     * original has listeners. If the sizes differ it reports a change. Otherwise every current
     * listener must match some original on name, child name and script, where two null scripts
     * count as equal.
     */
    private Boolean listenersChanged() {
        DataList<TrackerListenerDefinition> originalListeners = originalNode.getListeners();
        if (listeners != null) {
            if (originalListeners == null
                    || originalListeners.size() != listeners.size()) {
                return true;
            } else {
                Boolean[] changed = new Boolean[listeners.size()];
                for (TrackerListenerDefinition listener : listeners) {
                    String script = (String) listener.get("script");
                    // Finds the slot in changed for this listener, which starts as changed until a
                    // matching original is found.
                    int index = listeners.indexOf(listener);
                    changed[index] = true;
                    for (TrackerListenerDefinition def : originalListeners) {
                        if (listener.getName().equals(def.getName())
                                && listener.getChildName().equals(def.getChildName())
                                && ((script != null && script.equals(def.get("script")))
                                || (script == null && (def.get("script") == null)))) {
                            changed[index] = false;
                            break;
                        }
                    }

                }
                for (Boolean isChanged : changed) {
                    if (isChanged) return true;
                }
                return false;
            }
        }
        // Here the current list is null, so a change exists only when the original node had
        // listeners.
        return originalListeners != null;
    }

    @NotNull
    private List<BaseTableNode<TrackerListenerDefinition>> createListenerNodeList() {
        List<BaseTableNode<TrackerListenerDefinition>> list = new ArrayDataList(NODE_LIST);

        if (listeners != null) {
            for (TrackerListenerDefinition listener : listeners) {
                list.add(new BaseTableNode<TrackerListenerDefinition>(listener));
            }
        }
        // The placeholder is always appended last, and add relies on that position.
        list.add(new NewItemNode());
        return list;
    }

}
