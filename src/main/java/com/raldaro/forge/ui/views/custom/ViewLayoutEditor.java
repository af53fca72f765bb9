/*
 * Shows a custom view definition's layout in an editor with live child views, and turns client
 * clicks and drags into childSelected and childMoved events. setView creates or resumes a child
 * per child spec, then initialize compiles the definition and applies property defaults and
 * initial expressions. A FakeWidget collects the names of non-View properties those expressions
 * read; they are emitted as messageUpdated when an editor model is set. Properties not declared on
 * View live in the values map, which also holds the children by id. A selection model taken from
 * the info model sets selectedId, and the changes set decides when getViewData resends the layout.
 */
package com.raldaro.forge.ui.views.custom;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.ObjectState;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.module.entitydefinitions.PropertyExpression;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildSpec;
import com.raldaro.forge.ui.core.module.viewdefinitions.CustomViewDefinition;
import com.raldaro.forge.ui.core.module.viewdefinitions.LayoutChild;
import com.raldaro.forge.ui.core.runtime.ViewFactory;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.views.atomic.BaseAtomicView;
import com.raldaro.forge.ui.views.base.BaseView;
import com.raldaro.forge.ui.views.base.ErrorView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewLayoutEditor extends BaseAtomicView implements Container {

    private static final Log LOG = LogFactory.getLog(ViewLayoutEditor.class);

    private static final Type VIEW_TYPE = NamespaceLoader.getType("View");

    /**
     * Set by setView; until then clicks are ignored and getViewData sends only children.
     */
    private LayoutChild layout;
    /**
     * Holds the editor's own non-View properties and, under their ids, the child views, so getImpl
     * can return either.
     */
    private final Map<String,Object> values = new HashMap<String, Object>();
    private final Map<String, View> children = new HashMap<String, View>();

    private final ClientSpecVisitor clientSpecVisitor = new ClientSpecVisitor();


    private BaseWritable selectionModel;
    private String selectedId;
    private final Listener listener = new SelectedItemChangeListener();
    /**
     * Filled by FakeWidget during initialize and sent as the messageUpdated payload.
     */
    private DataList<String> badProperties = new ArrayDataList(StandardType.STRING_LIST);
    private Writable editorModel;


    /**
     * superChange is added by repaint and select by the selection listener; getViewData removes
     * them when sending the layout.
     */
    private static enum Changes {
        superChange,
        select
    }
    private final EnumSet<Changes> changes = EnumSet.noneOf(Changes.class);


    public ViewLayoutEditor(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        super(type, id, container);
    }

    public void repaintAll() {
        repaint();
        for(View child : children.values()) {
            child.repaintAll();
        }
    }

    /**
     * A null info model changes nothing; otherwise editorModel is replaced, and the listener moves
     * to the new selection model only when a layoutModel is present.
     */
    public void setInfoModel(@Nullable Writable infoModel) {
        if (infoModel != null) {
            editorModel = (Writable) infoModel.get("editorModel");
            Writable layoutModel = (Writable) infoModel.get("layoutModel");
            if (layoutModel != null) {
                if (selectionModel != null) {
                    selectionModel.removeListener("propertyChanged", listener);
                }
                selectionModel = (BaseWritable) layoutModel.get("selectionModel");
                if (selectionModel != null) {
                    selectionModel.addListener("propertyChanged", listener);
                }
            }
        }
    }

    @ActionHandler
    public void click(@NotNull Map<String, ?> args) {
        String id = (String) args.get("id");
        // A click without an id, or before any layout is set, emits nothing and keeps the old
        // selection.
        if (id != null && layout != null) {
            selectedId = id;
            emitEvent("childSelected", selectedId);
        }
    }

    @ActionHandler
    public void move(@NotNull Map<String, ?> args) {
        // Arguments are passed on in this fixed order and may be null when the client omits them.
        emitEvent("childMoved", args.get("targetId"), args.get("sourceId"), args.get("nextId"), args.get("inside"), args.get("x"), args.get("y"));
    }

    @NotNull
    public Map<String, ?> getClientSpec() {
        return buildClientSpec("ViewLayoutEditor");
    }

    protected Object getViewData() {
        Map<String, Object> data = new HashMap<String, Object>();
        List<Object> childSpecs = new ArrayList<Object>();
        for(View child : children.values()) {
            // We must ensure that the children are updated when the layout is changed.
            child.repaint();
            childSpecs.add(child.getClientSpec());
        }
        data.put("children", childSpecs);
        // Send the layout only when it was repainted or the selection changed
        if (layout != null) {
            // The short-circuit removes one flag per call: with both set, the first call removes
            // superChange and sends the layout, and select stays set, so the next call removes it
            // and sends the layout again.
            if (changes.remove(Changes.superChange) || changes.remove(Changes.select)) {
                data.put("layout", layout.accept(clientSpecVisitor));
            }
            // Sent on every call once a layout exists, including null when nothing is selected.
            data.put("selectedId", selectedId);
        }
        return data;
    }

    public View getChild(@NotNull String childId) {
        return children.get(childId);
    }

    /**
     * Invoked by the BaseAtomicView {@code set} method to perform the actual task of setting the instance
     * variables.
     *
     * @throws ClassCastException If any of the arguments refer to instances of the wrong class
     */
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("view".equals(propertyName)) {
            if (value != null) {
                // Repainting first sets superChange, so the new layout is sent on the next
                // getViewData; a null view is ignored.
                repaint();
                setView((CustomViewDefinition) value);
            }
        } else if ("infoModel".equals(propertyName)) {
            setInfoModel((Writable) value);
        } else if (VIEW_TYPE.getProperty(propertyName) == null) {
            // allow the view to get and set its own properties
            Object previous = values.get(propertyName);
            // Only a changed value is stored and announced; null removes the key, e.g. setting "a"
            // to 5 twice emits one propertyChanged.
            if (previous == null ? value != null : !previous.equals(value)) {
                if (value == null) {
                    values.remove(propertyName);
                } else {
                    values.put(propertyName, value);
                }
                emitPropertyChanged(propertyName, value);
            }
        }
    }

    public void setView(@NotNull CustomViewDefinition definition) {
        layout = definition.getLayout();
        Collection<? extends ChildSpec> childSpecs = definition.getChildSpecs();
        // An empty definition suspends and drops all children, then applies defaults, expressions
        // and messageUpdated.
        if (childSpecs.isEmpty()) {
            // An empty definition suspends all children and removes them from both maps.
            for (View child : children.values()) {
                child.suspend();
                values.remove(child.getId());
            }
            children.clear();
            initialize(definition);
            return;
        }
        for (ChildSpec spec : childSpecs) {
            String name = spec.getName();
            // Lookup is by spec name while children are stored under child.getId(); children not
            // named by the new definition are left as they are.
            View child = children.get(name);
            if (child == null) {
                Type viewDefinition = spec.getValueType();
                // A spec whose type did not resolve gets an ErrorView placeholder and a warning
                // instead of a real view.
                if (viewDefinition != StandardType.UNKNOWN) {
                    child = ViewFactory.create(name, this, viewDefinition);
                } else {
                    LOG.warn("View definition not found for childspec: " + spec.getName());
                    child = new ErrorView(name, this);
                }
                String childId = child.getId();
                children.put(childId, child);
                values.put(childId, child);
            } else {
                // An existing child was possibly suspended earlier, so it is resumed for reuse.
                child.resume();
            }
        }
        initialize(definition);
    }

    public void repaint() {
        super.repaint();
        // this may be called in the constructor hierarchy, so may be null
        if (changes != null) {
            changes.add(Changes.superChange);
        }
    }

    public void suspend() {
        // Children are suspended and the selection listener removed before the superclass
        // suspends; resume mirrors this.
        for(View child : children.values()) {
            child.suspend();
        }
        // there is no selection model until an info model providing one has been set
        if (selectionModel != null) {
            selectionModel.removeListener("propertyChanged", listener);
        }
        super.suspend();
    }

    public void resume() {
        for(View child : children.values()) {
            child.resume();
        }
        // there is no selection model until an info model providing one has been set
        if (selectionModel != null) {
            selectionModel.addListener("propertyChanged", listener);
        }
        super.resume();
    }

    protected Object getImpl(@NotNull Property property, @NotNull String name, @Nullable Locale locale) {
        // Non-View properties come from the values map, so a child id returns the child view.
        if (VIEW_TYPE.getProperty(name) == null) {
            return values.get(name);
        }
        return super.getImpl(property, name, locale);
    }

    private void initialize(@NotNull CustomViewDefinition definition) {
        // Compile messages go to LogBuffer, which discards them; the outcome is judged only by the
        // definition's state.
        definition.compile(LogBuffer.getInstance(), true);
        // In the ERROR state defaults and expressions are skipped and badProperties is not
        // cleared, so messageUpdated carries the previous list.
        if (ObjectState.ERROR != definition.getState()) {
            for (Property property : definition.getProperties()) {
                Object defaultValue = property.getDefaultValue();
                if (defaultValue != null) {
                    // Defaults go through setImpl, so they get the same change detection and
                    // propertyChanged events as client sets.
                    setImpl(property, property.getName(), defaultValue);
                }
            }
            badProperties.clear();
            // Expressions read from this widget, which records the non-View properties they access
            // instead of returning values.
            FakeWidget instance = new FakeWidget(definition, "view", this, badProperties);
            evaluateExpressions(definition, instance);
            for (ChildSpec spec : definition.getChildSpecs()) {
                View child = children.get(spec.getName());
                Collection<? extends PropertyExpression> expressions = spec.getInitialExpressions();
                if (!expressions.isEmpty()) {
                    evaluateExpressions(definition, instance, child, expressions);
                }
            }
        }
        if (editorModel != null) {
            emitEvent("messageUpdated", badProperties);
        }
    }

    /**
     * Only expressions naming a property the definition declares are applied; one that throws is
     * logged and the rest still run.
     */
    protected void evaluateExpressions(@NotNull CustomViewDefinition definition, @NotNull Writable instance) {
        for (PropertyExpression expression : definition.getInitialExpressions()) {
            String propertyName = expression.getPropertyName();
            Property property = definition.getProperty(propertyName);
            if (property != null) {
                try {
                    setImpl(property, propertyName, expression.getValue(instance));
                } catch (InvocationException e) {
                    LOG.warn("Error evaluating initial expression for " + propertyName, e);
                }
            }
        }
    }

    /**
     * Child expressions are set straight on the target without checking that it declares the
     * property.
     */
    protected void evaluateExpressions(@NotNull CustomViewDefinition definition, @NotNull Writable instance, @NotNull Writable target, @NotNull Collection<? extends PropertyExpression> expressions) {
        for (PropertyExpression expression : expressions) {
            String propertyName = expression.getPropertyName();
            try {
                target.set(propertyName, expression.getValue(instance));
            } catch (InvocationException e) {
                LOG.warn("Error evaluating initial expression for " + propertyName, e);
            }
        }
    }

    private class SelectedItemChangeListener implements Listener {

        public void handleEvent(@NotNull String eventName, final Object... arguments) {
            if (selectionModel != null) {
                List<Object> selectedPath = (List<Object>) selectionModel.get("selectedPath");
                // A null or empty path leaves the selection untouched; otherwise the last node
                // gives the id if it is a LayoutChild, else null.
                if (selectedPath != null && !selectedPath.isEmpty()) {
                    Object selectedNode = selectedPath.get(selectedPath.size() - 1);
                    if (selectedNode instanceof LayoutChild) {
                        selectedId = ((LayoutChild) selectedNode).getGuid();
                    } else {
                        selectedId = null;
                    }
                    // Adds select and then repaint, which also adds superChange, so the layout is
                    // resent.
                    changes.add(Changes.select);
                    repaint();
                }
            }
        }

    }

    /**
     * A Log that reports every level disabled and drops all messages; one shared instance serves
     * all editors.
     */
    private static class LogBuffer implements Log {

        private static final LogBuffer INSTANCE = new LogBuffer();

        public static LogBuffer getInstance() {
            return INSTANCE;
        }

        public boolean isDebugEnabled() {
            return false;
        }

        public boolean isErrorEnabled() {
            return false;
        }

        public boolean isFatalEnabled() {
            return false;
        }

        public boolean isInfoEnabled() {
            return false;
        }

        public boolean isTraceEnabled() {
            return false;
        }

        public boolean isWarnEnabled() {
            return false;
        }

        public void trace(Object o) {
        }

        public void trace(Object o, Throwable throwable) {
        }

        public void debug(Object o) {
        }

        public void debug(Object o, Throwable throwable) {
        }

        public void info(Object o) {
        }

        public void info(Object o, Throwable throwable) {
        }

        public void warn(Object o) {
        }

        public void warn(Object o, Throwable throwable) {
        }

        public void error(Object o) {
        }

        public void error(Object o, Throwable throwable) {
        }

        public void fatal(Object o) {
        }

        public void fatal(Object o, Throwable throwable) {
        }
    }

    /**
     * Stands in for a view instance during expression evaluation: reads of non-View properties
     * return null and add the name to the shared list once, while View properties are read through
     * BaseView.
     */
    private static class FakeWidget extends BaseView {

        private DataList<String> properties;
        
        public FakeWidget(@NotNull CustomViewDefinition type, @NotNull String id, @NotNull ViewLayoutEditor container, @NotNull DataList<String> properties) {
            super(type, id, container);
            this.properties = properties;
        }

        @NotNull
        public Map<String, ?> getClientSpec() {
            return buildClientSpec("Fake");
        }

        @Nullable
        protected Object getViewData() {
            return null;
        }

        protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
            // Only record things that are NOT on the View
            if (VIEW_TYPE.getProperty(propertyName) == null) {
                if (!properties.contains(propertyName)) {
                    properties.add(propertyName);
                }
                return null;
            }
            return super.getImpl(property, propertyName, locale);
        }

    }

}
