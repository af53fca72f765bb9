package com.raldaro.forge.ui.core.module.viewdefinitions;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardEvent;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.ObjectState;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.module.entitydefinitions.PropertyExpression;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinition;
import com.raldaro.forge.ui.core.module.trackers.TrackerDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A concrete implementation of entity definition which forms the base for custom views.
 */
public class CustomViewDefinition extends EntityDefinition {

    private static final Log LOG = LogFactory.getLog(CustomViewDefinition.class);

    /**
     * Constructor
     *
     * @param name the simple name of this type
     * @param namespace the namespace which this type is defined in
     * @param superType the super type for this type
     */
    public CustomViewDefinition(@NotNull String name, @NotNull Namespace namespace, @NotNull Type superType) {
        super(name, namespace, superType);
    }

    /**
     * Constructor
     *
     * @param name the simple name of this type
     * @param namespace the namespace which this type is defined in
     * @param superType the super type for this type
     */
    public CustomViewDefinition(@NotNull String name, @NotNull Namespace namespace, @NotNull Type superType,
        boolean clone) {
        super(name, namespace, superType, clone);
    }

    /**
     * Constructor
     *
     * @param name the simple name of this type
     * @param namespace the namespace which this type is defined in
     * @param typeParameters the type's type parameters (if any)
     * @param superType the super type for this type
     * @param instanceClassName the name of the class used to represent instances of this type
     */
    public CustomViewDefinition(
        @NotNull String name,
        @NotNull Namespace namespace,
        @Nullable DataList<? extends Type> typeParameters,
        @NotNull Type superType,
        @Nullable String instanceClassName) {
        super(name, namespace, typeParameters, superType, instanceClassName);
    }

    /**
     * Constructor
     *
     * @param name the simple name of this type
     * @param namespace the namespace which this type is defined in
     * @param superType the super type for this type
     * @param properties the properties declared by this type
     * @param eventDefinitions the event definitions
     * @param childSpecs the child specs for this view
     * @param trackerDefinitions the trackers declared by this type
     * @param listenerDefinitions the listeners declared by this type
     * @param layout the layout associated with this custom view definition
     */
    public CustomViewDefinition(
        @NotNull String name,
        @NotNull Namespace namespace,
        @NotNull Type superType,
        @Nullable List<StandardProperty> properties,
        @Nullable List<StandardEvent> eventDefinitions,
        @Nullable List<? extends ChildSpec> childSpecs,
        @Nullable List<? extends TrackerDefinition> trackerDefinitions,
        @Nullable List<? extends ListenerDefinition> listenerDefinitions,
        @Nullable LayoutChild layout) {

        // The base class receives only properties and events. Child specs, trackers, listeners and
        // layout are held in this class's own fields.
        super(name, namespace, superType, null, properties, null, eventDefinitions, null, null);

        this.layout = layout;
        // The listener list is stored as given, not copied, so later changes to the caller's list
        // show up here.
        this.listenerDefinitions = listenerDefinitions;

        // A null list leaves the map null, so the getters return empty collections. An empty list
        // builds an empty map, which isSet still reports as unset.
        if (childSpecs != null) {
            setChildSpecs(childSpecs);
        }

        if (trackerDefinitions != null) {
            setTrackers(trackerDefinitions);
        }
    }

    /**
     * Get the child specs for this view
     *
     * @return the child specs declared by this view or an empty collection
     */
    public @NotNull Collection<? extends ChildSpec> getChildSpecs() {
        // Returns a live view of the map values in declaration order, or an empty list when no
        // child specs were set.
        return childSpecs == null ? Collections.<ChildSpec>emptyList() : childSpecs.values();
    }

    /**
     * Get the child spec with the given name declared directly by this view
     *
     * @param  childSpecName the name of the child spec to be returned
     * @return the ChildSpec from this view type, or null if there is no child spec with the given name
     */
    public @Nullable ChildSpec getChildSpec(@NotNull String childSpecName) {
        return childSpecs == null ? null : childSpecs.get(childSpecName);
    }

    /**
     * Get the trackers declared directly by this view
     *
     * @return the trackers declared by this view or an empty collection
     */
    public @NotNull Collection<? extends TrackerDefinition> getTrackerDefinitions() {
        // Declared order is kept by the LinkedHashMap. When no trackers are set, this returns an
        // empty data list of the tracker list type.
        return trackerDefinitions == null
            ? DataListUtils.<TrackerDefinition>empty(TrackerDefinition.TRACKER_DEFINITION_LIST_TYPE)
            : trackerDefinitions.values();
    }

    /**
     * Get the listeners declared directly by this view
     *
     * @return the listeners declared by this view or an empty collection
     */
    public @NotNull List<? extends ListenerDefinition> getListenerDefinitions() {
        return listenerDefinitions == null
            ? DataListUtils.<ListenerDefinition>empty(ListenerDefinition.LISTENER_LIST_TYPE)
            : listenerDefinitions;
    }

    /**
     * Get the static layout associated with this view definition
     *
     * @return the static layout associated with this view definition
     */
    public @Nullable LayoutChild getLayout() {
        return layout;
    }

    /**
     * Get the names of all the trackers defined by this view definition.
     *
     * @return the names of all the declared trackers. Should not be null.
     */
    public @NotNull Set<String> getDeclaredTrackerNames() {
        // Returns a live view of the map's keys, so later setImpl calls that replace the map are
        // not seen by a set returned earlier.
        return trackerDefinitions == null ? Collections.<String>emptySet() : trackerDefinitions.keySet();
    }

    /**
     * @see com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition#getProperty(String)
     */
    @Override
    public @Nullable Property getProperty(@NotNull String name) {
        // Lookup order is child specs, then trackers, then the base class. A child spec hides a
        // tracker or declared property with the same name.
        ChildSpec cs = childSpecs == null ? null : childSpecs.get(name);
        if (cs != null) {
            return cs;
        }
        TrackerDefinition td = trackerDefinitions == null ? null : trackerDefinitions.get(name);
        if (td != null) {
            return td;
        }
        return super.getProperty(name);
    }

    /**
     * @see com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition#getAllProperties()
     */
    @Override
    public @NotNull DataList<? extends Property> getAllProperties() {
        // Built on the first call and then returned as is while allProperties stays non-null.
        if (allProperties == null) {
            assert superType != null : "The super type should not be null";

            // Maps are merged as properties, then child specs, then trackers. A later map
            // overwrites an entry with the same name, so here a tracker wins over a child spec,
            // the reverse of getProperty. The entry keeps the position of its first insertion.
            Map<String, Property> thisProperties = new LinkedHashMap<String, Property>();
            if (properties != null) {
                thisProperties.putAll(properties);
            }
            if (childSpecs != null) {
                thisProperties.putAll(childSpecs);
            }
            if (trackerDefinitions != null) {
                thisProperties.putAll(trackerDefinitions);
            }

            // When nothing is declared here, the supertype's list is reused unchanged. Otherwise
            // both are merged.
            allProperties = thisProperties.isEmpty() ? superType.getAllProperties() :
                mergeSuperTypeMembers(PROPERTY_LIST, thisProperties, superType.getAllProperties());
        }

        return allProperties;
    }

    /**
     * Check whether the given property is set or not.
     *
     * @param  property the property to check
     * @return true if this instance has a value set for the given property.
     */
    @Override
    public boolean isSet(@NotNull Property property) {
        String name = property.getName();
        // Empty child specs, trackers or listeners count as unset. Layout is unset only when null.
        if ("childSpecs".equals(name)) {
            return childSpecs != null && !childSpecs.isEmpty();
        } else if ("trackers".equals(name)) {
            return trackerDefinitions != null && !trackerDefinitions.isEmpty();
        } else if ("listeners".equals(name)) {
            return listenerDefinitions != null && !listenerDefinitions.isEmpty();
        } else if ("layout".equals(name)) {
            return layout != null;
        } else {
            return super.isSet(property);
        }
    }

    @Override
    protected @Nullable Object getImpl(@NotNull Property property, @NotNull String name, @Nullable Locale locale) {
        if ("childSpecs".equals(name)) {
            // Wraps the current child spec values in a typed data list. An empty typed list is
            // returned when there are none.
            return childSpecs == null ? DataListUtils.<ChildSpec>empty(ChildSpec.LIST_TYPE)
                                      : new ArrayDataList<ChildSpec>(ChildSpec.LIST_TYPE,
                                                                     childSpecs.values());
        } else if ("trackers".equals(name)) {
            return trackerDefinitions == null
                ? DataListUtils.<TrackerDefinition>empty(TrackerDefinition.TRACKER_DEFINITION_LIST_TYPE)
                : new ArrayDataList<TrackerDefinition>(TrackerDefinition.TRACKER_DEFINITION_LIST_TYPE,
                                                       trackerDefinitions.values());
        } else if ("listeners".equals(name)) {
            // Returns the stored list, which may be null, unlike getListenerDefinitions.
            return listenerDefinitions;
        } else if ("layout".equals(name)) {
            return layout;
        }
        return super.getImpl(property, name, locale);
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String name, @Nullable Object value) {
        // A non-null value must be a List and is rebuilt into a name-keyed map. The unchecked
        // casts fail with ClassCastException when elements are used.
        if ("childSpecs".equals(name)) {
            if (value != null) {
                List<ChildSpec> tmp = (List<ChildSpec>) value;
                setChildSpecs(tmp);
            } else {
                childSpecs = null;
            }
        } else if ("trackers".equals(name)) {
            if (value != null) {
                List<? extends TrackerDefinition> tmp = (List<? extends TrackerDefinition>) value;
                setTrackers(tmp);
            } else {
                trackerDefinitions = null;
            }
        } else if ("listeners".equals(name)) {
            // Listeners and layout are assigned directly, and null is accepted for both.
            List<? extends ListenerDefinition> tmp = (List<? extends ListenerDefinition>) value;
            listenerDefinitions = tmp;
        } else if ("layout".equals(name)) {
            layout = (LayoutChild) value;
        } else {
            super.setImpl(property, name, value);
        }
    }

    @Override
    protected void clearPropertyValues() {
        super.clearPropertyValues();

        // After this, isSet reports all four view-specific members as unset.
        childSpecs = null;
        trackerDefinitions = null;
        listenerDefinitions = null;
        layout = null;
    }

    @Override
    protected void compileScripts(
        @NotNull Map<String, Resolvable> resolvedImports,
        @NotNull Log log,
        boolean isCallForArbiter) {

        // Base scripts are compiled first, then child spec expressions, then listeners.
        super.compileScripts(resolvedImports, log, isCallForArbiter);

        if (childSpecs != null) {
            for (ChildSpec spec : childSpecs.values()) {
                Type valueType = spec.getValueType();

                // UNKNOWN means the child's view definition was not found. Its expressions are
                // skipped, the object is marked ERROR, and the loop goes on to report further
                // children.
                if (valueType != StandardType.UNKNOWN) {
                    Collection<? extends PropertyExpression> initialExpressions = spec.getInitialExpressions();
                    if (!initialExpressions.isEmpty()) {
                        // Initial expressions are compiled with the flag true, registered ones
                        // with false.
                        compileExpressions(
                            "child '" + spec.getName() + "' initial",
                            valueType, true, initialExpressions, resolvedImports, log);
                    }

                    Collection<? extends PropertyExpression> registerExpressions = spec.getRegisteredExpressions();
                    if (!registerExpressions.isEmpty()) {
                        compileExpressions(
                            "child '" + spec.getName() + "' registered",
                            valueType, false, registerExpressions, resolvedImports, log);
                    }
                } else {
                    state = ObjectState.ERROR;
                    log.error(
                        "View definition not found for child '" + spec.getName() + "' in '" + getResolvablePath()
                            + '\'');
                }
            }
        }

        if (listenerDefinitions != null) {
            for (ListenerDefinition l : listenerDefinitions) {
                compileListener(l, resolvedImports, log);
            }
        }
    }

    private void setChildSpecs(@NotNull List<? extends ChildSpec> childSpecs) {
        // Replaces any earlier map. For duplicate names the last spec wins, kept at the position
        // of the first one.
        this.childSpecs = new LinkedHashMap<String, ChildSpec>();
        for (ChildSpec spec : childSpecs) {
            this.childSpecs.put(spec.getName(), spec);
        }
    }

    private void setTrackers(@NotNull List<? extends TrackerDefinition> trackers) {
        // Same rule as setChildSpecs: the last tracker with a given name wins.
        this.trackerDefinitions = new LinkedHashMap<String, TrackerDefinition>();
        for (TrackerDefinition trackerDefinition : trackers) {
            this.trackerDefinitions.put(trackerDefinition.getName(), trackerDefinition);
        }
    }

    private Map<String, ChildSpec> childSpecs;
    private Map<String, TrackerDefinition> trackerDefinitions;
    private List<? extends ListenerDefinition> listenerDefinitions;
    private LayoutChild layout;
}
