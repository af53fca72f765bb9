/*
 * Builds a composite view from its type's definition: the constructor creates child views,
 * progress trackers and listeners, and initialize then applies default values and initial
 * expressions before emitting "initialized". Properties that the base View type does not declare
 * live in a shared values map, which also holds each child under its id and each tracker under its
 * definition name, so scripts reach them as ordinary properties. getClientSpec repaints every
 * child, gathers their specs and turns the layout tree into maps through a ClientSpecVisitor.
 * suspend and resume walk children, trackers and listeners in mirrored order. loadPersistedState
 * gives the view its own persistence bundle from the user namespace and passes it on to the
 * children.
 */
package com.raldaro.forge.ui.views.custom;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.progress.ProgressTracker;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.ConstructedType;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.data.editable.EditableNamespace;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.CustomView;
import com.raldaro.forge.ui.core.entities.PersistenceBundle;
import com.raldaro.forge.ui.core.entities.RootContainer;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.lang.statements.Emitter;
import com.raldaro.forge.ui.core.module.entitydefinitions.PropertyExpression;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinition;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.module.trackers.TrackerDefinition;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildSpec;
import com.raldaro.forge.ui.core.module.viewdefinitions.CustomViewDefinition;
import com.raldaro.forge.ui.core.module.viewdefinitions.LayoutChild;
import com.raldaro.forge.ui.core.runtime.ViewFactory;
import com.raldaro.forge.ui.core.serializers.CloneException;
import com.raldaro.forge.ui.core.util.TimeAwareUtils;
import com.raldaro.forge.ui.views.base.BaseView;
import com.raldaro.forge.ui.views.base.ErrorView;
import com.raldaro.forge.ui.views.custom.trackers.TrackerFactory;
import com.raldaro.forge.ui.views.listeners.ListenerFactory;
import com.raldaro.forge.ui.views.listeners.ManagedListener;
import com.raldaro.forge.ui.views.persistence.PersistenceBundleImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseCustomView extends BaseView implements Container, CustomView, Emitter {
    private static final Log LOG = LogFactory.getLog(BaseCustomView.class);

    /**
     * Resolved once per class; getImpl and setImpl check names against it to decide whether a
     * property belongs to the base view or to the values map.
     */
    private static final Type VIEW_TYPE = NamespaceLoader.getType("View");

    private final String view;
    protected LayoutChild layout;
    /**
     * Stays false until the first repaintAll, so only later repaints emit "reloaded".
     */
    private boolean repaintAllFlag;
    private boolean showFullScreenControl;
    /**
     * Set by loadPersistedState; while true, the current bundle is stored before it is replaced
     * and on suspend.
     */
    private boolean persistenceOwner;

    /**
     * Children and trackers share this map with custom properties, so a tracker named like a child
     * overwrites that child's entry here, though not in children.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();
    protected final Map<String, View> children = new HashMap<String, View>();

    private final List<ProgressTracker> trackers;
    private final List<ManagedListener> listeners;

    private final ClientSpecVisitor clientSpecVisitor = new ClientSpecVisitor();

    /**
     * Constructs a new custom view.
     *
     * @param type      the type of custom view.
     * @param id        the ID of the view.
     * @param container the container.
     */
    public BaseCustomView(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        this("CustomView", type, id, container);
    }

    /**
     * Constructs a new custom view.
     *
     * @param view      the name of the view implementation.
     * @param type      the type of custom view.
     * @param id        the ID of the view.
     * @param container the container.
     */
    public BaseCustomView(@NotNull String view, @NotNull Type type, @NotNull String id, @NotNull Container container) {
        super(type, id, container);
        this.view = view;
        // May be null, in which case getClientSpec sends no "layout" entry.
        this.layout = (LayoutChild) type.get("layout");

        //create child views
        Collection<ChildSpec> childSpecs = (Collection<ChildSpec>)type.get("childSpecs");
        if (childSpecs != null && !childSpecs.isEmpty()) {
            for (ChildSpec spec : childSpecs) {
                // Never null: an unresolvable child spec yields an ErrorView rather than failing
                // construction.
                View child = createComponent(spec);
                String childId = child.getId();
                children.put(childId, child);
                values.put(childId, child);
            }
        }

        //create trackers
        Collection<? extends TrackerDefinition> trackerDefinitions = (Collection<? extends TrackerDefinition>)type.get("trackers");
        if (trackerDefinitions != null && !trackerDefinitions.isEmpty()) {
            trackers = new ArrayList<ProgressTracker>(trackerDefinitions.size());
            for (TrackerDefinition trackerDefinition : trackerDefinitions) {
                // A null result is logged and skipped, so trackers may hold fewer entries than
                // there are definitions.
                ProgressTracker tracker = TrackerFactory.buildTracker(trackerDefinition);
                if (tracker != null) {
                    trackers.add(tracker);
                    values.put(trackerDefinition.getName(), tracker);
                } else {
                    LOG.error("Failed to create tracker for tracker definition: " +
                            trackerDefinition.getName() + " in " + type.getResolvablePath());
                }
            }
        } else {
            // Immutable empty list; suspend can still iterate it without a null check.
            trackers = Collections.emptyList();
        }

        //create listeners
        ListenerFactory listenerFactory = new ListenerFactory(this);
        List<? extends ListenerDefinition> listenerDefinitions = (List<? extends ListenerDefinition>)type.get("listeners");
        if (listenerDefinitions != null && !listenerDefinitions.isEmpty()) {
            listeners = new ArrayList<ManagedListener>(listenerDefinitions.size());
            for (ListenerDefinition listenerDefinition : listenerDefinitions) {
                ManagedListener listener = listenerDefinition.accept(listenerFactory);
                if (listener != null) {
                    // Listeners start attached at construction; suspend detaches them and resume
                    // attaches them again.
                    listener.attach();
                    listeners.add(listener);
                }
            }
        } else {
            listeners = Collections.emptyList();
        }
    }

    /**
     * Must run after construction, since it evaluates expressions against the children and
     * trackers the constructor has already placed in values.
     */
    public void initialize() {
        loadDefaultValues();
        // A constructed type wraps a definition, so its super type is read instead; either way the
        // result is cast to CustomViewDefinition.
        CustomViewDefinition definition = (CustomViewDefinition)(type instanceof ConstructedType ? type.getSuperType() : type);
        assert definition != null : "The definition should not be null";
        evaluateExpressions(this, definition.getInitialExpressions());

        //initialize children
        for (ChildSpec spec : definition.getChildSpecs()) {
            // Looked up by spec name, the same id createComponent passed when building the child.
            View child = children.get(spec.getName());
            Collection<? extends PropertyExpression> expressions = spec.getInitialExpressions();
            // The empty check skips evaluation for children that declare no initial expressions.
            if (!expressions.isEmpty()) {
                evaluateExpressions(child, expressions);
            }
        }

        emitEvent("initialized");
    }

    /*
     * (non-Javadoc)
     * @see com.raldaro.forge.ui.views.base.BaseView#getImpl(com.raldaro.forge.data.Property, java.lang.String, java.util.Locale)
     */
    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String name, @Nullable Locale locale) {
        // Builds the ancestor list nearest first, stopping at the first container that is not a
        // View; a view placed directly in a non-View container gets an empty list.
        if ("ancestors".equals(name)) {
            DataList<Object> list = new ArrayDataList(property.getValueType());
            for (Container c = container; c instanceof View; c = ((View)c).getViewContainer()) {
                list.add(c);
            }
            return list;
        }
        // Names the base View type does not declare are answered from values; a missing name
        // returns null.
        if (VIEW_TYPE.getProperty(name) == null) {
            return values.get(name);
        }
        return super.getImpl(property, name, locale);
    }

    /*
     * (non-Javadoc)
     * @see com.raldaro.forge.ui.views.base.BaseView#setImpl(com.raldaro.forge.data.Property, java.lang.String, java.lang.Object)
     */
    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("showFullScreenControl".equals(propertyName)) {
            // Any value other than Boolean.TRUE, null included, clears the flag; it is not stored
            // in values and emits no change event.
            showFullScreenControl = value == Boolean.TRUE;
        } else if (VIEW_TYPE.getProperty(propertyName) == null) {
            Object previous = values.get(propertyName);
            // The change event fires only when the value actually differs by time-aware equality;
            // setting the same value twice emits one event.
            if (!TimeAwareUtils.equalsTimeAware(previous, value)) {
                if (value == null) {
                    // Removing on null keeps the map free of null entries, so a later get still
                    // returns null.
                    values.remove(propertyName);
                } else {
                    values.put(propertyName, value);
                }
                emitPropertyChanged(propertyName, value);
            }
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    @NotNull
    public Map<String, ?> getClientSpec() {
        List<Object> childSpecs = new ArrayList<Object>();
        for (View child : children.values()) {
            // Each child is repainted before its spec is taken, so the client receives a full
            // fresh tree.
            child.repaint();
            childSpecs.add(child.getClientSpec());
        }
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("children", childSpecs);
        if (layout != null) {
            config.put("layout", layout.accept(clientSpecVisitor));
        }
        if (showFullScreenControl) {
            config.put("showFullScreenControl", true);
        }
        // Runs after the standard keys are set, so a subclass can add entries or overwrite
        // "children", "layout" or "showFullScreenControl".
        putAdditionalConfig(config);
        return buildClientSpec(view, config);
    }

    @Override
    public void repaintAll() {
        repaint();
        for (View child : children.values()) {
            child.repaintAll();
        }
        // For example, the first call only sets the flag, while the second and every later call
        // emit "reloaded".
        if (!repaintAllFlag) {
            repaintAllFlag = true;
        } else {
            emitEvent("reloaded");
        }
    }

    @Override
    public View getChild(@NotNull String childId) {
        return children.get(childId);
    }

    @Override
    public void processChanges() {
        emitEvent("groupedChangesApplied");
    }

    @Override
    public void suspend() {
        // The event goes out before children are suspended, so handlers still see a running
        // subtree.
        emitEvent("suspended");
        for (View child : children.values()) {
            child.suspend();
        }
        for (ProgressTracker tracker : trackers) {
            // Trackers are cancelled with false; resume does not restart them.
            tracker.cancel(false);
        }
        for (ManagedListener listener : listeners) {
            listener.detach();
        }
        if (persistenceOwner) {
            // Only a view that loaded its own bundle stores it; bundles handed down from a parent
            // are left to that parent.
            persistenceBundle.store();
        }
        // Base suspension runs last; resume mirrors this by calling super first.
        super.suspend();
    }

    @Override
    public void resume() {
        super.resume();
        for (ManagedListener listener : listeners) {
            listener.attach();
        }
        for (View child : children.values()) {
            child.resume();
        }
        emitEvent("resumed");
    }

    @Override
    public void setPersistenceBundle(@NotNull PersistenceBundle persistenceBundle) {
        super.setPersistenceBundle(persistenceBundle);
        // Emitted before the bundle is passed down, so handlers run before the children receive
        // it.
        emitEvent("persistedStateAvailable");
        setPersistenceBundle(persistenceBundle, children.values());
    }

    @NotNull
    public View findAncestor(@NotNull Type ancestorType) {
        // The search begins at the container, so this view itself is never a match.
        Container c = container;
        while (c != null) {
            if (c instanceof View) {
                View v = (View)c;
                if (ancestorType.isAssignableFrom(v.getType())) {
                    return v;
                }
                c = v.getViewContainer();
            } else {
                // A non-View container ends the search and leads to the exception below.
                c = null;
            }
        }
        throw new IllegalStateException("There is no ancestor in the containment " +
            "hierarchy of this view of type " + ancestorType.getResolvablePath());
    }

    @NotNull
    public View createPopUp(@NotNull Type viewDefinition) {
        return findAncestor(RootContainer.class).createPopUp(viewDefinition);
    }

    @NotNull
    public View createPopUpFrom(@NotNull Type expectedType, @NotNull Type viewDefinition) {
        // Rejects definitions outside the expected type before a pop-up is created; the remaining
        // work goes to the RootContainer found among the ancestors.
        if (!expectedType.isAssignableFrom(viewDefinition)) {
            throw new IllegalArgumentException(viewDefinition.getResolvablePath() +
                " is not a subtype of " + expectedType.getResolvablePath());
        }
        return findAncestor(RootContainer.class).createPopUp(viewDefinition);
    }

    public void openWebPage(@NotNull String url) {
        findAncestor(RootContainer.class).openWebPage(url, false);
    }

    public void download(@NotNull String name, @NotNull String contentType, @NotNull Boolean newWindow, @NotNull Function generator) {
        findAncestor(RootContainer.class).download(name, contentType, newWindow, generator);
    }

    @Override
    public void loadPersistedState() {
        if (persistenceOwner) {
            // Stores the old bundle before it is replaced, so repeated calls keep no unsaved
            // state.
            persistenceBundle.store();
        }
        persistenceOwner = true;
        EditableNamespace userNamespace = (EditableNamespace)ContextManager.getContext().getUserNamespace();

        // For example, a type path "a.b.Panel" gives the namespace key "a_b_Panel", so every view
        // of one type reads the same stored bundle.
        String name = type.getResolvablePath().replace('.', '_');
        PersistenceBundleImpl bundle = (PersistenceBundleImpl)userNamespace.getObject(name);
        if (bundle == null) {
            bundle = new PersistenceBundleImpl(name, userNamespace, path);
        } else {
            try {
                // Works on a deep copy, so changing this view's prefix and registration leaves the
                // stored bundle as it was.
                bundle = (PersistenceBundleImpl)bundle.deepClone();
                bundle.set("prefix", path);
                bundle.objectAdded(userNamespace);
            } catch (CloneException e) {
                throw new IllegalStateException("Error cloning persisted state", e);
            }
        }
        setPersistenceBundle(bundle);
    }

    public Object getPersistedValue(@NotNull Type valueType, @NotNull String key) {
        Object value = super.getPersistedValue(key);
        // Checked only when assertions are enabled; otherwise a value of the wrong type is
        // returned unchecked.
        assert valueType.isAssignableFrom(TypeUtils.getType(value)) : "The type of " +
            "the persisted value is '" + TypeUtils.getType(value) +
            "' which is not assignable to '" + valueType + '\'';
        return value;
    }

    @Override
    public void setPersistedValue(@NotNull String key, @Nullable Object value) {
        super.setPersistedValue(key, value);
    }

    /*
     * (non-Javadoc)
     * @see com.raldaro.forge.ui.views.base.BaseView#getViewData()
     */
    @Override
    @Nullable
    protected Object getViewData() {
        // Base custom views carry no view data; subclasses such as CustomWidget override this.
        return null;
    }

    /**
     * Puts any additional config attributes into the client spec configuration map.
     *
     * @param config The configuration map.
     */
    protected void putAdditionalConfig(@NotNull Map<String, Object> config) {
    }

    /**
     * Creates a subview for the given child specification.
     *
     * @param childSpec the child specification.
     * @return the new subview built from the child specification.
     */
    @NotNull
    private View createComponent(@NotNull ChildSpec childSpec) {
        String childId = childSpec.getName();
        // The child's view definition is the value type of the property named like the spec on
        // this view's type.
        Type viewDefinition = type.getExpectedProperty(childSpec.getName()).getValueType();
        if (viewDefinition != StandardType.UNKNOWN) {
            return ViewFactory.create(childId, this, viewDefinition);
        } else {
            LOG.warn("View definition not found for child spec: " + childSpec.getName());
            return new ErrorView(childId, this);
        }
    }
}
