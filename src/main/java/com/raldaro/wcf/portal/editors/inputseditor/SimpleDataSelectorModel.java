/*
 * Builds the tree of a data selector from the queries of every module that ModuleManager reports.
 * Each query becomes a RootQueryNode under one fixed root and gets its own results model,
 * registered in dataBrowserModels under the query's fully qualified id. All query nodes share the
 * single time range read from the context. getNode searches those per-query models first and falls
 * back to the superclass lookup.
 */
package com.raldaro.wcf.portal.editors.inputseditor;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.models.DataObjectTreeModel;
import com.raldaro.wcf.portal.models.DataResultsTreeTableModel;
import com.raldaro.wcf.portal.models.QueryResultDataSelectorModel;
import com.raldaro.wcf.portal.models.RootQueryNode;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data an input may take, for the inputs editor: a query node for each query of the modules, and under it the objects the
 * query gives. Names show with their types.
 */
public class SimpleDataSelectorModel extends QueryResultDataSelectorModel {

    private static final Log LOG = LogFactory.getLog(SimpleDataSelectorModel.class);

    public SimpleDataSelectorModel(@Nullable Type allowedType, @NotNull TriState allowedList) {
        super(allowedType, allowedList);
        // Inherited flag that makes names show with their types.
        showNameTypePair = true;
    }

    @NotNull
    @Override
    protected SimpleTreeTableNode createRootNode(@NotNull ComponentContext componentContext) {
        // The root's id and text are both "root", and it cannot be selected.
        SimpleTreeTableNode rootNode = new SimpleTreeTableNode("root", "root", false);
        Locale locale = componentContext.getLocale();
        // Read once, so every query node gets the same time range.
        SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
        // Iterates over a copy, so the loop never walks the manager's own collection.
        for (Module module : new ArrayList<Module>(ModuleManager.getModules())) {
            for (QueryEntity query : module.getQueries()) {
                try {
                    String id = query.getFullyQualifiedId();
                    DataObjectTreeModel model = new DataResultsTreeTableModel(true, "queryNoResults", this);
                    rootNode.addChild(new RootQueryNode(query, query.getResultsType(), id, query.getDisplayName(locale),
                            query.getContextHelp(locale), timeRange, model));
                    // Two queries with the same fully qualified id would leave only the later
                    // model here.
                    dataBrowserModels.put(id, model);
                } catch (DataSourceException e) {
                    // A query whose results type cannot be read is left out.
                    LOG.warn("Error reading the results type of query " + query.getFullyQualifiedId(), e);
                }
            }
        }
        return rootNode;
    }

    /** Nodes read below a query are found in the data model of their query. */
    @Nullable
    @Override
    public Object getNode(@NotNull String uniqueId) {
        // The first model that knows the id wins.
        for (DataObjectTreeModel model : dataBrowserModels.values()) {
            Object node = model.getNode(uniqueId);
            if (node != null) {
                return node;
            }
        }
        // Tried only when no query model has the node.
        return super.getNode(uniqueId);
    }
}
