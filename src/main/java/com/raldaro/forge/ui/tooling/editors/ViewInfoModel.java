/*
 * Editor model for a custom view definition that adds a layout model, an optional input object and
 * a name-keyed working copy of the view's child specs to the inherited entity info model. After
 * construction, init must be called. It loads the child specs first, because loadExpressions
 * appends each child spec's initial and registered expressions to the inherited expression lists.
 * It then loads listeners and methods and emits "modelChanged". Reads of "layoutModel" and
 * "childSpecs" go through getImpl, and writes to "layoutModel" and "inputObject" go through
 * setImpl.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.entitydefinitions.PropertyExpression;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinition;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildSpec;
import com.raldaro.forge.ui.core.module.viewdefinitions.CustomViewDefinition;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewInfoModel extends EntityInfoModel<CustomViewDefinition> {
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("ViewInfoModel");

    private LayoutModel layoutModel;
    private Structure inputObject;
    /**
     * A LinkedHashMap keeps insertion order, so iteration follows the case-insensitive name order
     * that loadChildSpecs inserts in.
     */
    private Map<String, ChildSpec> childSpecs = new LinkedHashMap<String, ChildSpec>();

    public ViewInfoModel(@NotNull final EditorModel editorModel, @NotNull final Locale locale) {
        super(TYPE, editorModel, locale);
        layoutModel = new LayoutModel(this);
    }

    /**
     * Child specs must be loaded before expressions, or loadExpressions would add no child
     * expressions.
     */
    public void init() {
        loadChildSpecs();
        loadListeners();
        loadExpressions();
        loadMethods();
        emitEvent("modelChanged");
    }

    @Override
    protected void loadListeners() {
        // Rebuilds the listener list from the entity before the base loading runs on it.
        listenerDefinitions = new ArrayDataList(ListenerDefinition.LISTENER_LIST_TYPE, entity.getListenerDefinitions());
        super.loadListeners();
    }

    @Override
    public void loadExpressions() {
        super.loadExpressions();
        // Child expressions go after the base entries. For each spec, its initial expressions are
        // added before its registered ones.
        for (final ChildSpec childSpec : childSpecs.values()) {
            addChildExpressions(childSpec, true);
            addChildExpressions(childSpec, false);
        }
    }

    @Override
    @NotNull
    public Structure getInputObject() {
        // Returns the entity until an input object is set; cleanUp points it back at the entity.
        return inputObject == null ? entity : inputObject;
    }

    public Map<String, ChildSpec> getChildSpecs() {
        return childSpecs;
    }

    @Nullable
    public ChildSpec getChildSpec(@NotNull final String name) {
        return childSpecs.get(name);
    }

    /**
     * Does nothing when oldName is absent. Otherwise the spec is removed and put back under the
     * new name, which moves it to the end of iteration order and replaces any spec already stored
     * under that name.
     */
    public void updateChildSpec(@NotNull final String name, @NotNull final String oldName) {
        if (childSpecs.containsKey(oldName)) {
            final ChildSpec childSpec = childSpecs.get(oldName);
            childSpecs.remove(oldName);
            childSpecs.put(name, childSpec);
        }
    }

    @Override
    protected Object getImpl(@NotNull final Property property, @NotNull final String pName, @Nullable final Locale aLocale) {
        if ("layoutModel".equals(pName)) {
            return layoutModel;
        } else if ("childSpecs".equals(pName)) {
            // Wraps the entity's current child specs in a new list on each read; the local
            // childSpecs map is not used here.
            return new ArrayDataList(ChildSpec.LIST_TYPE, entity.getChildSpecs());
        } else {
            return super.getImpl(property, pName, aLocale);
        }
    }

    @Override
    protected void setImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Object value) {
        if ("layoutModel".equals(propertyName)) {
            // Only layoutModel and inputObject are handled. Setting the layout model emits no
            // change event, and any other property name is ignored.
            layoutModel = (LayoutModel) value;

        } else if ("inputObject".equals(propertyName)) {
            inputObject = (Structure) value;
            emitPropertyChanged(propertyName, value);
        }
    }

    @Override
    public void cleanUp() {
        // Resets the selection to a one-element list holding the entity, then makes the entity the
        // input object again.
        layoutModel.updateSelectionModel(DataListUtils.<Object>fromArray(StandardType.STRUCTURE_LIST, entity));
        inputObject = entity;
    }


    /**
     * Tags each expression with the child spec's name and sorts this spec's batch with
     * ExpressionComparator. It then appends the batch to initialExpressions or
     * registeredExpressions, chosen by the initial flag.
     */
    private void addChildExpressions(@NotNull final ChildSpec childSpec, final boolean initial) {
        final Collection<? extends PropertyExpression> expressions = initial ? childSpec.getInitialExpressions() : childSpec.getRegisteredExpressions();
        final List<PropertyExpressionInfo> infoList = initial ? initialExpressions : registeredExpressions;
        final List<PropertyExpressionInfo> list = new ArrayDataList(PropertyExpressionInfo.LIST_TYPE);
        for (final PropertyExpression expression : expressions) {
            list.add(new PropertyExpressionInfo(childSpec.getName(), expression));
        }
        Collections.sort(list, new ExpressionComparator());
        infoList.addAll(list);
    }

    private void loadChildSpecs() {
        childSpecs.clear();
        // Sorts a copy so the entity's own list order is not touched.
        final List<ChildSpec> specs = new ArrayList<ChildSpec>(entity.getChildSpecs());
        Collections.sort(specs, new ChildSpecComparator());
        for (final ChildSpec spec : specs) {
            final String name = spec.getName();
            // Stores a new ChildSpec whose expressions are copied into fresh lists. If two specs
            // share a name, the later one in sorted order replaces the earlier.
            childSpecs.put(name, new ChildSpec(name, spec.getValueType(),
                new ArrayDataList(PropertyExpression.LIST_TYPE, spec.getInitialExpressions()),
                new ArrayDataList(PropertyExpression.LIST_TYPE, spec.getRegisteredExpressions())
            ));
        }
    }

    private static class ChildSpecComparator implements Comparator<ChildSpec> {
        @Override
        public int compare(final ChildSpec o1, final ChildSpec o2) {
            // Case-insensitive comparison, so "alpha" sorts before "Beta"; a null name throws.
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }
}
