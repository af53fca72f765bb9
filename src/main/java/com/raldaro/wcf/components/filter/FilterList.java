package com.raldaro.wcf.components.filter;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.filter.FilterPath;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.filter.FilterValueEditor;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The objects a filter view filters ("filterValues") as its filters leave them. The view publishes this list in the context as its
 * filtered items; it holds the filters' configurations ("filters"), the filters and their value editors, by filter identifier.
 */
public class FilterList extends AbstractList<DataObject> {

    private static final Log LOG = LogFactory.getLog(FilterList.class);

    /** The property that holds the objects filtered. */
    static final String INPUT_PROPERTY_NAME = "filterValues";

    /** The property that holds the configurations of the filters. */
    static final String FILTERS_PROPERTY_NAME = "filters";

    @NotNull
    private final FilterComponent viewComponent;

    /** The configurations of the filters, by identifier. */
    final Map<String, ConfigDataObject> configIdsMap = new LinkedHashMap<String, ConfigDataObject>();

    /** The filters whose path resolved on the objects' type, by identifier. */
    final Map<String, DataObjectFilter> filterIdsMap = new LinkedHashMap<String, DataObjectFilter>();

    /** The editors of the filters' values, by identifier. */
    final Map<String, FilterValueEditor> editorIdsMap = new LinkedHashMap<String, FilterValueEditor>();

    /** The objects filtered, or <code>null</code> until read. */
    @Nullable
    List<DataObject> inputList;

    /** The objects the filters leave. */
    @NotNull
    private List<DataObject> filteredList = Collections.emptyList();

    FilterList(@NotNull FilterComponent viewComponent) {
        this.viewComponent = viewComponent;
        loadConfiguration();
    }

    /**
     * Reads the configurations of the filters again; the filters are made anew from them.
     */
    void loadConfiguration() {
        configIdsMap.clear();
        filterIdsMap.clear();
        editorIdsMap.clear();
        ConfigDataObject config = viewComponent.getConfiguration();
        List<ConfigDataObject> filters = config == null ? null : config.<ConfigDataObject>getList(FILTERS_PROPERTY_NAME);
        if (filters != null) {
            for (int i = 0; i < filters.size(); i++) {
                configIdsMap.put("filter" + i, filters.get(i));
            }
        }
    }

    /**
     * Forgets the objects read, so that they are read again.
     *
     * @param componentContext The context of the request.
     */
    void clearCache(@NotNull ComponentContext componentContext) {
        inputList = null;
    }

    /**
     * Reads the objects when not read yet, makes the filters that are missing and filters the objects.
     *
     * @param componentContext The context of the request.
     */
    void updateFilters(@NotNull ComponentContext componentContext) {
        if (inputList == null) {
            inputList = readInput(componentContext);
        }
        if (!inputList.isEmpty()) {
            createFilters(inputList.get(0));
        }
        filteredList = filter(componentContext, inputList);
    }

    /**
     * @param componentContext The context of the request.
     * @return <code>true</code> when there are no objects to filter.
     */
    boolean isInputListEmpty(@NotNull ComponentContext componentContext) {
        if (inputList == null) {
            inputList = readInput(componentContext);
        }
        return inputList.isEmpty();
    }

    @NotNull
    private List<DataObject> readInput(@NotNull ComponentContext componentContext) {
        ConfigDataObject config = viewComponent.getConfiguration();
        Object input = config == null ? null : config.get(INPUT_PROPERTY_NAME);
        try {
            if (input instanceof RuntimeValue) {
                input = ((RuntimeValue) input).getValue(componentContext);
            }
        } catch (RuntimeValueException e) {
            LOG.warn("Error evaluating " + INPUT_PROPERTY_NAME, e);
            input = null;
        }
        List<DataObject> objects = new ArrayList<DataObject>();
        if (input instanceof DataObject) {
            objects.add((DataObject) input);
        } else if (input instanceof Collection) {
            for (Object item : (Collection<?>) input) {
                if (item instanceof DataObject) {
                    objects.add((DataObject) item);
                }
            }
        }
        return objects;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void createFilters(@NotNull DataObject sample) {
        boolean persist = viewComponent.getConfiguration().getBoolean("persisted");
        for (Map.Entry<String, ConfigDataObject> entry : configIdsMap.entrySet()) {
            String id = entry.getKey();
            if (filterIdsMap.containsKey(id)) {
                continue;
            }
            FilterPath filterPath = (FilterPath) entry.getValue().get(FilterComponent.FILTER_PATH);
            Object property = filterPath == null ? null
                    : TypeSupport.getPropertyOfPath((SimpleType) sample.getType(), filterPath.getPath());
            if (!(property instanceof Property)) {
                LOG.warn("Filter path not found on " + sample.getType().getName() + ": " + (filterPath == null ? null : filterPath.getPath()));
                continue;
            }
            DataObjectFilter filter = new DataObjectFilter(entry.getValue(), (Property) property, persist);
            filterIdsMap.put(id, filter);
            FilterValueEditor editor = FilterValueEditor.createEditor(filter.getValue());
            editor.setId(id);
            editorIdsMap.put(id, editor);
        }
    }

    /**
     * Filters the objects: by the words of the text when the view filters by text and no value is set, else by each filter whose
     * value is set.
     */
    @NotNull
    private List<DataObject> filter(@NotNull ComponentContext componentContext, @NotNull List<DataObject> objects) {
        FilterComponentModel model = viewComponent.model;
        if (model.isTextFieldFilter() && !viewComponent.filterSupport.hasAdvancedSet()) {
            if (viewComponent.filterSupport.getMatchValues() == null || filterIdsMap.isEmpty()) {
                return objects;
            }
            List<DataObject> matched = new ArrayList<DataObject>();
            for (DataObjectFilter filter : filterIdsMap.values()) {
                matched = filter.applyMatchFilter(componentContext, matched, objects);
            }
            Set<DataObject> found = new HashSet<DataObject>(matched);
            List<DataObject> result = new ArrayList<DataObject>();
            for (DataObject object : objects) {
                if (found.contains(object)) {
                    result.add(object);
                }
            }
            return result;
        }
        List<DataObject> result = objects;
        for (DataObjectFilter filter : filterIdsMap.values()) {
            if (filter.getValue().isConfigured()) {
                result = filter.applyFilter(componentContext, result);
            }
        }
        return result;
    }

    @Override
    public DataObject get(int index) {
        return filteredList.get(index);
    }

    @Override
    public int size() {
        return filteredList.size();
    }
}
