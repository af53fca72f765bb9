package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.components.table.TableModelException;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the columns and column groups of a configured table (row table or tree table) from its
 * configuration. A column with an "iterator" stands for one column for each object the iterator
 * gives; each such column gets the id "COLUMN_wcf_iterator_N" and its object is kept for the
 * column's expressions ("currentColumn"). Groups name their children, columns or groups, in their
 * "columnOrder"; the configuration's own "columnOrder" orders the top level, and elements it does
 * not name follow in configuration order. The model's columns stand in that order.
 */
public class TableViewComponentModelSupport {
    public static final String ITERATOR_ID_SEPARATOR = "_wcf_iterator_";

    private final BaseRowTable viewComponent;
    private final List<ConfigDataObject> columns = new ArrayList<>();
    private final List<VCColumnElement> columnElements = new ArrayList<>();
    private final Map<String, VCElement> allColumnElements = new LinkedHashMap<>();
    private final List<VCElement> topLevelElements = new ArrayList<>();
    private final Map<String, Object> iteratorColumnObjects = new LinkedHashMap<>();

    public TableViewComponentModelSupport(@NotNull BaseRowTable viewComponent) {
        this.viewComponent = viewComponent;
    }

    public BaseRowTable getViewComponent() {
        return viewComponent;
    }

    /** The configuration of each column of the model, in model order. */
    @NotNull
    public List<ConfigDataObject> getColumns() {
        return columns;
    }

    public VCColumnElement getColumn(int index) {
        return columnElements.get(index);
    }

    /** Columns and groups by id. */
    @NotNull
    public Map<String, VCElement> getAllColumnElements() {
        return allColumnElements;
    }

    @NotNull
    public List<VCElement> getTopLevelElements() {
        return topLevelElements;
    }

    /** The object of each iterator column, by column id. */
    @NotNull
    public Map<String, Object> getIteratorColumnObjects() {
        return iteratorColumnObjects;
    }

    public void clearColumns() {
        columns.clear();
        columnElements.clear();
        allColumnElements.clear();
        topLevelElements.clear();
        iteratorColumnObjects.clear();
    }

    /**
     * Builds the columns and groups. Iterator columns need a context to evaluate their iterator;
     * without one they are left out.
     */
    public void initColumns(@Nullable ComponentContext componentContext, @NotNull ConfigDataObject configuration)
            throws TableModelException, RuntimeValueException {
        clearColumns();
        // the elements each configured id stands for (an iterator column stands for several)
        Map<String, List<VCElement>> byConfiguredId = new LinkedHashMap<>();
        for (ConfigDataObject columnConfig : configuration.<ConfigDataObject>getList("columns")) {
            String id = StringUtils.trimToEmpty(columnConfig.getString("id"));
            List<VCElement> elements = new ArrayList<>();
            RuntimeValue iterator = (RuntimeValue) columnConfig.get("iterator");
            if (iterator == null) {
                elements.add(addColumn(id, columnConfig));
            } else if (componentContext != null) {
                Object objects = iterator.getValue(componentContext);
                Collection<?> items = objects instanceof Collection ? (Collection<?>) objects
                        : objects == null ? Collections.emptyList() : Collections.singletonList(objects);
                int n = 1;
                for (Object item : items) {
                    String instanceId = id + ITERATOR_ID_SEPARATOR + n++;
                    ConfigDataObject instanceConfig = new ConfigDataObjectImpl(columnConfig.getType());
                    ConfigDataUtils.copy(instanceConfig, columnConfig);
                    instanceConfig.set("id", instanceId);
                    iteratorColumnObjects.put(instanceId, item);
                    elements.add(addColumn(instanceId, instanceConfig));
                }
            }
            byConfiguredId.put(id, elements);
        }

        List<ConfigDataObject> groups = configuration.getList("groups");
        Map<String, VCGroupElement> groupsById = new LinkedHashMap<>();
        for (ConfigDataObject groupConfig : groups) {
            String id = StringUtils.trimToEmpty(groupConfig.getString("id"));
            VCGroupElement group = new VCGroupElement(id, groupConfig);
            groupsById.put(id, group);
            allColumnElements.put(id, group);
            byConfiguredId.put(id, Collections.<VCElement>singletonList(group));
        }
        for (VCGroupElement group : groupsById.values()) {
            for (String childId : group.getConfigDataObject().<String>getList("columnOrder")) {
                List<VCElement> children = byConfiguredId.get(StringUtils.trimToEmpty(childId));
                if (children == null) {
                    continue;
                }
                for (VCElement child : children) {
                    if (child != group && child.getParentGroup() == null) {
                        group.addChild(child);
                    }
                }
            }
        }

        // the top level: the configured order first, then the rest in configuration order
        List<String> order = new ArrayList<>();
        for (String id : configuration.<String>getList("columnOrder")) {
            order.add(StringUtils.trimToEmpty(id));
        }
        for (String id : byConfiguredId.keySet()) {
            if (!order.contains(id)) {
                order.add(id);
            }
        }
        for (String id : order) {
            List<VCElement> elements = byConfiguredId.get(id);
            if (elements == null) {
                continue;
            }
            for (VCElement element : elements) {
                if (element.getParentGroup() == null && !topLevelElements.contains(element)) {
                    topLevelElements.add(element);
                }
            }
        }

        // The model's columns follow the table's order (the top level, each group's children in place), as the
        // table state numbers its columns, so that a column's index names its own cells.
        List<VCColumnElement> inOrder = new ArrayList<>();
        addColumnsInOrder(topLevelElements, inOrder);
        for (VCColumnElement element : columnElements) {
            if (!inOrder.contains(element)) {
                inOrder.add(element);
            }
        }
        columns.clear();
        columnElements.clear();
        for (VCColumnElement element : inOrder) {
            element.setIndex(columns.size());
            columns.add(element.getConfigDataObject());
            columnElements.add(element);
        }
    }

    private static void addColumnsInOrder(List<VCElement> elements, List<VCColumnElement> inOrder) {
        for (VCElement element : elements) {
            if (element instanceof VCColumnElement && !inOrder.contains(element)) {
                inOrder.add((VCColumnElement) element);
            } else if (element instanceof VCGroupElement) {
                addColumnsInOrder(((VCGroupElement) element).getChildren(), inOrder);
            }
        }
    }

    private VCColumnElement addColumn(String id, ConfigDataObject columnConfig) {
        VCColumnElement element = new VCColumnElement(id, columnConfig, columns.size());
        columns.add(columnConfig);
        columnElements.add(element);
        allColumnElements.put(id, element);
        return element;
    }
}
