/*
 * Holds the editing state for one entity definition, taken from the object stored under "copy" in
 * an EditorModel, and exposes it as a writable data object whose properties are read by name
 * through getImpl. Subclasses fill listenerDefinitions and then call loadListeners, which clears
 * and rebuilds lookup maps keyed by property, event, child and tracker name and then sorts the
 * list. loadExpressions and loadMethods rebuild sorted lists of initial and registered expressions
 * and of methods from the entity in the same way. The lookup methods read only those maps and
 * lists, so they reflect the entity as of the last load call. Three comparators fix the order in
 * which listeners, expressions and methods are listed.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.HashDataMap;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.module.entitydefinitions.PropertyExpression;
import com.raldaro.forge.ui.core.module.listeners.EventListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.PropertyChangeListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.TrackerFailedListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.TrackerListenerDefinition;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.module.trackers.TrackerDefinition;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildSpec;
import com.raldaro.forge.ui.tooling.validators.LogBuffer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class stores any data needed in order to edit entities, including initialExpressions, registeredExpressions,
 * methods and listeners.
 */
public class EntityInfoModel<T extends EntityDefinition> extends BaseWritable {

    /**
     * Holds no state, so one shared instance can sort every listener list.
     */
    private static final ListenerComparator<ListenerDefinition> LISTENER_COMPARATOR    = new ListenerComparator<ListenerDefinition>();

    /**
     * These types are resolved once, when the class loads, and the listener comparator compares
     * them by reference, so getType must return these same instances.
     */
    private static final StandardType                           EVENT_LISTENER             = NamespaceLoader.getType("EventListener");
    private static final StandardType                           PROPERTY_CHANGE_LISTENER   = NamespaceLoader.getType("PropertyChangeListener");
    private static final StandardType                           TRACKER_LISTENER           = NamespaceLoader.getType("TrackerListener");
    private static final StandardType                           TRACKER_FAILED_LISTENER    = NamespaceLoader.getType("TrackerFailedListener");

    /**
     * Element types for the per-key bucket lists that loadListeners creates.
     */
    protected static final Type                                 CHANGE_LISTENER_LIST       = StandardType.LIST.construct(new TypeArgument(PROPERTY_CHANGE_LISTENER));
    protected static final Type                                 EVENT_LISTENER_LIST        = StandardType.LIST.construct(new TypeArgument(EVENT_LISTENER));
    protected static final Type                                 TRACKER_LISTENER_LIST      = StandardType.LIST.construct(new TypeArgument(TRACKER_LISTENER));


    /**
     * The entity being edited, which is the editor model's "copy" object, so changes made through
     * this model land on that copy.
     */
    protected T                                                 entity;
    protected Locale                                            locale;

    private EditorModel                                     editorModel;

    /**
     * Filled once in the constructor and never rebuilt by the load methods.
     */
    protected HashDataMap<String,Resolvable>                   resolvedImports;

    /**
     * Receives every listener that is not one of the four handled kinds; it is cleared and
     * refilled by loadListeners.
     */
    private DataList<ListenerDefinition>                      otherListeners             = new ArrayDataList<ListenerDefinition>(ListenerDefinition.LISTENER_LIST_TYPE);

    /**
     * Maps a child name to its tracker listeners, with each listener kept once per list.
     */
    protected HashDataMap<String,DataList<TrackerListenerDefinition>> trackerListenersMap        = new HashDataMap<String,DataList<TrackerListenerDefinition>>(StandardType.STRING_OBJECT_MAP);
    /**
     * Keyed by listener name, so a later listener with the same name replaces an earlier one.
     */
    protected HashDataMap<String,TrackerFailedListenerDefinition>     trackerFailedListenersMap   = new HashDataMap<String,TrackerFailedListenerDefinition>(StandardType.STRING_OBJECT_MAP);
    /**
     * Keyed by the event name alone, or by "propertyName.eventName" when a property is set, and
     * the last listener with a given key wins.
     */
    protected HashDataMap<String,EventListenerDefinition>             eventListenersMap           = new HashDataMap<String,EventListenerDefinition>(StandardType.STRING_OBJECT_MAP);
    /**
     * Maps a property name to every event listener declared on that property, which
     * getListenersByChildName uses as a child lookup.
     */
    protected HashDataMap<String,DataList<EventListenerDefinition>>   childEventListenersMap     = new HashDataMap<String,DataList<EventListenerDefinition>>(StandardType.STRING_OBJECT_MAP);
    /**
     * Maps a property name to its change listeners, with each listener kept once per list.
     */
    private   HashDataMap<String,DataList<PropertyChangeListenerDefinition>> changeListenersMap  = new HashDataMap<String,DataList<PropertyChangeListenerDefinition>>(StandardType.STRING_OBJECT_MAP);

    /**
     * The source for every listener map; nothing here assigns it, so a subclass must set or fill
     * it before calling loadListeners.
     */
    protected DataList<? extends ListenerDefinition>            listenerDefinitions        = new ArrayDataList<ListenerDefinition>(ListenerDefinition.LISTENER_LIST_TYPE);

    /**
     * Rebuilt by loadExpressions as wrappers around the entity's expressions, sorted with
     * ExpressionComparator.
     */
    protected DataList<PropertyExpressionInfo>                  initialExpressions         = new ArrayDataList<PropertyExpressionInfo>(PropertyExpressionInfo.LIST_TYPE);
    protected DataList<PropertyExpressionInfo>                  registeredExpressions      = new ArrayDataList<PropertyExpressionInfo>(PropertyExpressionInfo.LIST_TYPE);

    protected DataList<Method>                                  methods                    = new ArrayDataList<Method>(StandardType.METHOD_LIST);


    /**
     * Resolves the entity's imports eagerly, but loads no listeners, expressions or methods, so
     * callers must run the load methods before using the lookups.
     */
    protected EntityInfoModel(@NotNull final Type type, @NotNull final EditorModel editorModel, @NotNull final Locale locale) {
        super(type);
        this.editorModel = editorModel;
        // Unchecked cast: if the "copy" entry is not a T, the error appears only where the entity
        // is used as a T.
        this.entity = (T) editorModel.get("copy");
        this.locale = locale;
        this.resolvedImports = new HashDataMap<String, Resolvable>(StandardType.STRING_OBJECT_MAP);
        // A fresh LogBuffer is passed in and not kept, so any messages logged while resolving are
        // not reachable through this model.
        this.resolvedImports.putAll(entity.resolveImports(new LogBuffer()));
    }

    /**
     * Every lookup map is cleared first, so listeners removed from listenerDefinitions since the
     * last call do not linger.
     */
    protected void loadListeners() {
        otherListeners.clear();
        trackerListenersMap.clear();
        trackerFailedListenersMap.clear();
        childEventListenersMap.clear();
        eventListenersMap.clear();
        changeListenersMap.clear();
        for (ListenerDefinition listener : listenerDefinitions) {
            // The instanceof tests run in a fixed order, so a listener is placed in the bucket of
            // the first kind it matches and in no other.
            if (listener instanceof PropertyChangeListenerDefinition) {
                PropertyChangeListenerDefinition changeListener = (PropertyChangeListenerDefinition) listener;
                String propertyName = changeListener.getPropertyName();
                DataList<PropertyChangeListenerDefinition> list = changeListenersMap.get(propertyName);
                if (list != null) {
                    // contains() keeps a listener from being added twice when listenerDefinitions
                    // holds the same definition more than once.
                    if (!list.contains(changeListener)) {
                        list.add(changeListener);
                    }
                } else {
                    ArrayDataList<PropertyChangeListenerDefinition> newList = new ArrayDataList<PropertyChangeListenerDefinition>(CHANGE_LISTENER_LIST);
                    newList.add(changeListener);
                    changeListenersMap.put(propertyName, newList);
                }
            } else if (listener instanceof EventListenerDefinition) {
                // Example: eventName "click" with propertyName "okButton" is stored under
                // "okButton.click" and added to the okButton child list; with no property it is
                // stored under "click" only.
                EventListenerDefinition eventListener = (EventListenerDefinition) listener;
                String eventName = eventListener.getEventName();
                String propertyName = eventListener.getPropertyName();
                String key = eventName;
                if (propertyName != null) {
                    key = propertyName + "." + eventName;
                    DataList<EventListenerDefinition> list = childEventListenersMap.get(propertyName);
                    if (list != null) {
                        if (!list.contains(eventListener)) {
                            list.add(eventListener);
                        }
                    } else {
                        ArrayDataList<EventListenerDefinition> newList = new ArrayDataList<EventListenerDefinition>(EVENT_LISTENER_LIST);
                        newList.add(eventListener);
                        childEventListenersMap.put(propertyName, newList);
                    }
                }
                // put() replaces any earlier listener with the same key, so only the last one
                // stays reachable through getEventListener.
                eventListenersMap.put(key, eventListener);
            } else if (listener instanceof TrackerListenerDefinition) {
                // Tracker listeners are grouped by child name here, and getTrackerListeners later
                // filters each group by tracker name.
                TrackerListenerDefinition trackerListener = (TrackerListenerDefinition) listener;
                String childName = trackerListener.getChildName();
                DataList<TrackerListenerDefinition> list = trackerListenersMap.get(childName);
                if (list != null) {
                    if (!list.contains(trackerListener)) {
                        list.add(trackerListener);
                    }
                } else {
                    ArrayDataList<TrackerListenerDefinition> newList = new ArrayDataList<TrackerListenerDefinition>(TRACKER_LISTENER_LIST);
                    newList.add(trackerListener);
                    trackerListenersMap.put(childName, newList);
                }
            } else if (listener instanceof TrackerFailedListenerDefinition) {
                TrackerFailedListenerDefinition trackerFailedListener = (TrackerFailedListenerDefinition) listener;
                trackerFailedListenersMap.put(trackerFailedListener.getName(), trackerFailedListener);
            } else {
                // Listeners of any unhandled kind are collected unindexed.
                otherListeners.add(listener);
            }
        }
        // Sorting happens after the maps are built and reorders only listenerDefinitions; the maps
        // keep references to the same objects.
        Collections.sort(listenerDefinitions, LISTENER_COMPARATOR);
    }

    /**
     * Reads from the entity on each call, so it must be rerun after the entity's expressions
     * change for the lists to match.
     */
    public void loadExpressions() {
        initialExpressions.clear();
        registeredExpressions.clear();
        for (PropertyExpression expression : entity.getInitialExpressions()) {
            // Each expression is wrapped with a null first argument.
            initialExpressions.add(new PropertyExpressionInfo(null, expression));
        }
        Collections.sort(initialExpressions, new ExpressionComparator());
        for (PropertyExpression expression : entity.getRegisteredExpressions()) {
            registeredExpressions.add(new PropertyExpressionInfo(null, expression));
        }
        Collections.sort(registeredExpressions, new ExpressionComparator());
    }

    /**
     * Collects the entity's own declared methods followed by those declared on its type, then
     * sorts them by name; a method appearing in both sources is kept twice.
     */
    public void loadMethods() {
        methods.clear();
        methods.addAll(entity.getDeclaredMethods());
        methods.addAll(entity.getType().getDeclaredMethods());
        // Sorting by name ignores case, so "getName" and "GetName" compare as equal and keep their
        // relative order.
        Collections.sort(methods, new MethodComparator());
    }


    @NotNull
    public EditorModel getEditorModel() {
        return editorModel;
    }

    @NotNull
    public Locale getLocale() {
        return locale;
    }

    @NotNull
    public Structure getInputObject() {
        return entity;
    }

    @NotNull
    public HashDataMap<String,Resolvable> getResolvedImports() {
        return resolvedImports;
    }

    public DataList<? extends ListenerDefinition> getListenerDefinitions() {
        return listenerDefinitions;
    }

    /**
     * Dispatches on the property name alone; most branches return live internal objects, not
     * copies.
     */
    protected Object getImpl(@NotNull final Property property, @NotNull final String pName, @Nullable final Locale aLocale) {
        // Identify the property by name
        if ("editorModel".equals(pName)) {
            return getEditorModel();
        } else if ("entity".equals(pName)) {
            return entity;
        } else if ("initialExpressions".equals(pName)) {
            return initialExpressions;
        } else if ("registeredExpressions".equals(pName)) {
            return registeredExpressions;
        } else if ("listeners".equals(pName)) {
            return getListenerDefinitions();
        } else if ("methods".equals(pName)) {
            return methods;
        } else if ("namespace".equals(pName)) {
            return entity.getNamespace();
        } else if ("resolvedImports".equals(pName)) {
            return getResolvedImports();
        } else if ("importList".equals(pName)) {
            DataList<String> result;
            // Example: imports "a.B" and "c.D" produce the one-element list "a.B\nc.D".
            String join = StringUtils.join(entity.getImports(), '\n');
            // StringUtils.join returns null only when the import collection itself is null; an
            // empty collection gives an empty string and so a one-element list.
            if (join == null) {
                result = DataListUtils.empty(StandardType.STRING_LIST);
            } else {
                result = DataListUtils.<String>fromArray(StandardType.STRING_LIST, new String[]{join});
            }
            return result;
        } else if ("inputObject".equals(pName)) {
            return getInputObject();
        } else {
            // Any name not matched above fails loudly, including the entity type's path in the
            // message.
            throw new IllegalArgumentException("Unknown property requested: " + pName + ", type: " + type.getResolvablePath());
        }
    }

    protected void setImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Object value) {
    }

    /**
     * Reads straight from the entity rather than from the cached expression lists, so it reflects
     * changes made since the last loadExpressions; the Boolean is unboxed, so a null flag throws.
     */
    @Nullable
    public PropertyExpression getPropertyExpression(@NotNull Property property, @NotNull Boolean initial) {
        String name = property.getName();
        return initial ? entity.getInitialExpression(name) : entity.getRegisteredExpression(name);
    }

    /**
     * Returns the live bucket list from the map, or null when the property has no entry or an
     * empty one, so callers test for null rather than for emptiness.
     */
    @Nullable
    public DataList<PropertyChangeListenerDefinition> getPropertyChangeListeners(@NotNull Property property) {
        DataList<PropertyChangeListenerDefinition> result = null;
        DataList<PropertyChangeListenerDefinition> changeListeners = changeListenersMap.get(property.getName());
        if ((changeListeners != null) && (!changeListeners.isEmpty())) {
            result = changeListeners;
        }
        return result;
    }

    /**
     * Merges the event listeners declared on the given name with the tracker listeners grouped
     * under that child name, event listeners first; it returns null when both are absent.
     */
    @Nullable
    public DataList<ListenerDefinition> getListenersByChildName(@NotNull String childName) {
        // The childEventListenersMap is keyed by property name, so the child name is matched
        // against listener property names here.
        List<EventListenerDefinition> eventListeners = childEventListenersMap.get(childName);
        List<TrackerListenerDefinition> trackerListener = trackerListenersMap.get(childName);
        DataList<ListenerDefinition> list = new ArrayDataList<ListenerDefinition>(ListenerDefinition.LISTENER_LIST_TYPE);
        if (eventListeners != null) {
            list.addAll(eventListeners);
        }
        if (trackerListener != null) {
            list.addAll(trackerListener);
        }
        if (list.isEmpty()) {
            list = null;
        }
        return list;
    }

    /**
     * Returns every listener except those tied to obj, built on a fresh copy so
     * listenerDefinitions itself is left unchanged.
     */
    @NotNull
    public List<ListenerDefinition> getOtherListeners(@NotNull Object obj) {
        DataList<ListenerDefinition> list = new ArrayDataList<ListenerDefinition>(ListenerDefinition.LISTENER_LIST_TYPE);
        list.addAll(listenerDefinitions);
        DataList<? extends ListenerDefinition> listeners;
        // A ChildSpec matches by child name and a TrackerDefinition matches by tracker name across
        // all children; any other argument is cast to Property and throws ClassCastException if it
        // is not one.
        if (obj instanceof ChildSpec) {
            listeners = getListenersByChildName(((ChildSpec) obj).getName());
        } else if (obj instanceof TrackerDefinition) {
            listeners = getTrackerListeners(((TrackerDefinition) obj).getName(), null);
        } else {
            listeners = getPropertyChangeListeners((Property) obj);
        }
        if (listeners == null) {
            return list;
        } else {
            for (ListenerDefinition def : listeners) {
                // remove() drops one equal entry per related listener, so a definition listed
                // twice in listenerDefinitions still appears once in the result.
                list.remove(def);
            }
        }
        return list;
    }

    /**
     * Builds the key exactly as loadListeners does, so a lookup with a property name never finds a
     * listener that was stored without one.
     */
    @Nullable
    public EventListenerDefinition getEventListener(@Nullable String propertyName, @NotNull String eventName) {
        return (propertyName != null) ? eventListenersMap.get(propertyName + "." + eventName) : eventListenersMap.get(eventName);
    }

    /**
     * With a null childName, every child's group is searched for listeners whose name equals
     * trackerName; otherwise only that child's group is searched.
     */
    @Nullable
    public DataList<TrackerListenerDefinition> getTrackerListeners(@NotNull String trackerName, @Nullable String childName) {
        ArrayDataList<TrackerListenerDefinition> list = new ArrayDataList<TrackerListenerDefinition>(TRACKER_LISTENER_LIST);
        if (childName == null) {
            for (DataList<TrackerListenerDefinition> defList : trackerListenersMap.values()) {
                addTrackerListeners(trackerName, list, defList);
            }
        } else if (trackerListenersMap.get(childName) != null) {
            addTrackerListeners(trackerName, list, trackerListenersMap.get(childName));
        }
        // Returns null instead of an empty list, matching the other lookups, which
        // getOtherListeners relies on.
        return list.isEmpty() ? null : list;
    }

    @Nullable
    public TrackerFailedListenerDefinition getTrackerFailedListener(@NotNull String trackerName) {
        return trackerFailedListenersMap.get(trackerName);
    }

    public void cleanUp() {
    }

    //////////////////////////////////// houseKeep

    private static void addTrackerListeners(@NotNull String trackerName, @NotNull ArrayDataList<TrackerListenerDefinition> list, @NotNull DataList<TrackerListenerDefinition> defList) {
        // Names are compared with equals on each definition's name, so a definition whose name is
        // null throws here.
        for (TrackerListenerDefinition def : defList) {
            if (def.getName().equals(trackerName)) {
                list.add(def);
            }
        }
    }

    //////////////////////////////////// inner class ListenerComparator

    /**
     * Class used to sort the list of listeners.
     *
     * Listeners are sorted by propertyName (or childName for tracker listeners);
     * if neither has one, eventName or name is used as the sort discriminator.
     *
     * @param <T> ListenerDefinition
     */
    private static class ListenerComparator<T extends ListenerDefinition> implements Comparator<T> {
        /**
         * Primary key: the propertyName of event and change listeners, or the childName of tracker
         * listeners; tracker-failed and other listeners have none.
         */
        @Override
        public int compare(T o1, T o2) {
            int result = 0;
            String o1Value = null;
            String o2Value = null;
            // An event listener whose eventName is "initialized" is returned before any other keys
            // are read, so it sorts ahead of everything else, and two such listeners compare as
            // equal.
            if (o1.getType() == EVENT_LISTENER) {
                // pick a special case "initialized" and always sort it first.
                if ("initialized".equals(o1.get("eventName"))) {
                    return ((o2.getType() == EVENT_LISTENER) && "initialized".equals(o2.get("eventName"))) ? 0 : -1;
                }
                o1Value = (String) o1.get("propertyName");
            } else if (o1.getType() == PROPERTY_CHANGE_LISTENER) {
                o1Value = (String) o1.get("propertyName");
            } else if (o1.getType() == TRACKER_LISTENER) {
                o1Value = (String) o1.get("childName");
            }
            if (o2.getType() == EVENT_LISTENER) {
                // pick a special case "initialized" and always sort it first.
                if ("initialized".equals(o2.get("eventName"))) {
                    // Reached only when o1 is not an "initialized" event listener, so the
                    // "initialized" o2 goes first.
                    return 1;
                }
                o2Value = (String) o2.get("propertyName");
            } else if (o2.getType() == PROPERTY_CHANGE_LISTENER) {
                o2Value = (String) o2.get("propertyName");
            } else if (o2.getType() == TRACKER_LISTENER) {
                o2Value = (String) o2.get("childName");
            }

            // When neither listener has a primary key, the secondary key is the eventName of event
            // listeners or the name of tracker and tracker-failed listeners; a missing secondary
            // key sorts first, and two missing keys give 0.
            if ((o1Value == null) && (o2Value == null)) {
                // if neither has a propertyName, use the eventName or name
                String o1Value_1 = null;
                String o2Value_1 = null;
                if (o1.getType() == EVENT_LISTENER) {
                    o1Value_1 = (String) o1.get("eventName");
                } else if ((o1.getType() == TRACKER_FAILED_LISTENER) || (o1.getType() == TRACKER_LISTENER)) {
                    o1Value_1 = (String) o1.get("name");
                }
                if (o2.getType() == EVENT_LISTENER) {
                    o2Value_1 = (String) o2.get("eventName");
                } else if ((o2.getType() == TRACKER_FAILED_LISTENER) || (o2.getType() == TRACKER_LISTENER)) {
                    o2Value_1 = (String) o2.get("name");
                }
                if ((o1Value_1 != null) || (o2Value_1 != null)) {
                    if (o1Value_1 == null) {
                        result = -1;
                    } else if (o2Value_1 == null) {
                        result = 1;
                    } else {
                        result = o1Value_1.compareToIgnoreCase(o2Value_1);
                    }
                }
            } else if (o1Value == null) {
                // A listener with no primary key comes first: an event listener "click" with no
                // propertyName sorts before a change listener on "title".
                result = -1;
            } else if (o2Value == null) {
                result = 1;
            } else {
                // Both keys are present, so they are compared ignoring case, putting "Title" and
                // "title" together.
                result = o1Value.compareToIgnoreCase(o2Value);
            }
            return result;
        }
    }

    //////////////////////////////////// inner class

    protected static class ExpressionComparator implements Comparator<PropertyExpressionInfo> {
        /**
         * Both child names null: the property names decide. o1 null and o2 set: o1 goes after. o1
         * set: the property names decide, whatever o2's child is.
         */
        @Override
        public int compare(PropertyExpressionInfo o1, PropertyExpressionInfo o2) {
            String o1Child = o1.getChildName();
            String o2Child = o2.getChildName();
            if ((o1Child == null) && (o2Child == null)) {
                // Property names are read from the wrapped expression, so an expression without a
                // property name throws here.
                return o1.getExpression().getPropertyName().compareToIgnoreCase(o2.getExpression().getPropertyName());
            } else if (o1Child == null) {
                return 1;
            } else {
                return o1.getExpression().getPropertyName().compareToIgnoreCase(o2.getExpression().getPropertyName());
            }
        }
    }

    //////////////////////////////////// inner class

    protected static class MethodComparator implements Comparator<Method> {
        /**
         * Compares names ignoring case only, with no tie-break on parameters, so overloads of the
         * same name compare as equal.
         */
        @Override
        public int compare(Method o1, Method o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }
}
