/*
 * Runs an advanced filter query over a list of data objects, with the paths that can be picked for
 * filtering and ordering based on one data type. setDataType passes that type to two tree models:
 * one lists the properties a filter rule can test, the other lists the properties the result can
 * be sorted by. getTypeInfo, getUnit and getDefaultNodeId resolve a selected path against the same
 * type. applyFilter sets the type as the query's selection type and runs the query through the
 * data source type of the list's first item.
 */
package com.raldaro.wcf.portal.filterquery;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.datasource.QueryInfoImpl;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.filter2.BaseAdvancedFilterModel;
import com.raldaro.wcf.portal.components.filter2.FilterRulesSection;
import com.raldaro.wcf.portal.components.tree.TreeModel;
import com.raldaro.wcf.portal.models.FilterPathPropertyTreeModel;
import com.raldaro.wcf.portal.models.SchemaBrowserNode;
import com.raldaro.wcf.portal.models.SortableDataPropertyNode;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AdvancedFilterQueryModel extends BaseAdvancedFilterModel {
    private static final Log LOG = LogFactory.getLog(AdvancedFilterQueryModel.class);

    /**
     * A one-element column-name array that both tree models share.
     */
    private static final String[] NO_NAMES = {""};

    private final EmbeddedQueryPathPropertyTreeModel pathTreeModel = new EmbeddedQueryPathPropertyTreeModel(NO_NAMES, null);
    private final SortablePathPropertyTreeModel orderByTreeModel = new SortablePathPropertyTreeModel(NO_NAMES, null);

    /**
     * Null until setDataType is called; while it is null, every path lookup returns an empty
     * result and applyFilter returns an empty list for a non-empty query.
     */
    protected Type dataType;

    public AdvancedFilterQueryModel() {
    }

    public AdvancedFilterQueryModel(@NotNull final String jsClassName) {
        this();

        this.jsClassName = jsClassName;
    }

    @Nullable
    public Type getDataType() {
        return dataType;
    }

    /**
     * Keeps both trees on the same type as this model. The trees are not refreshed here, so they
     * only show the new type's properties after their own refresh.
     */
    public void setDataType(@Nullable final Type dataType) {
        this.dataType = dataType;

        this.orderByTreeModel.setDataType(this.dataType);
        this.pathTreeModel.setDataType(this.dataType);
    }

    /**
     * This model gives fixed answers: top-N is not shown first, and show-all is always offered.
     */
    @Override
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    public boolean isDisplayTopNFirst() {
        return false;
    }

    @Override
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    public boolean isDisplayShowAll() {
        return true;
    }

    @Override
    @NotNull
    public TypeSupport.TypeAndIsList<Type, Property> getTypeInfo(@NotNull final ComponentContext componentContext, @Nullable final String id) {
        final TypeSupport.TypeAndIsList<Type, Property> nullTypeAndNotList = new TypeSupport.TypeAndIsList<Type, Property>(null, false);

        if (dataType == null) {
            return nullTypeAndNotList;
        } else {
            final TypeSupport.TypeAndIsList<Type, Property> typeAndIsList = TypeSupport.getTypeAndIsListOfPath(dataType, id);
            return typeAndIsList != null ? typeAndIsList : nullTypeAndNotList;
        }
    }

    @Override
    @Nullable
    public DataObject getUnit(@NotNull final ComponentContext componentContext, @Nullable final String id) {
        final Path.Info info;
        if (dataType == null) {
            info = null;
        } else {
            info = TypeSupport.getPathInfo(dataType, id);
        }
        return info != null ? info.getUnit() : null;
    }

    @Override
    @NotNull
    public TreeModel getLHSTreeModel() {
        return pathTreeModel;
    }

    @Nullable
    @Override
    public String getDefaultNodeId(@NotNull final ComponentContext componentContext) {
        return this.getTypeInfo(componentContext, "name").getType() != null ? "name" : null;
    }

    @Override
    public String getLHSNodeValue(@NotNull final String nodeId, @NotNull final ComponentContext componentContext) {
        // The node id, the filter path itself, is the text shown, so useNodeIdForLHS returns true.
        return nodeId;
    }

    @Override
    public boolean useNodeIdForLHS() {
        return true;
    }

    @Override
    public TreeModel getOrderByTreeModel() {
        return orderByTreeModel;
    }

    /**
     * Order-by nodes are shown by their id, the same as the left-hand filter nodes.
     */
    @Override
    public String getOrderByNodeValue(@NotNull final String nodeId, @NotNull final ComponentContext componentContext) {
        return nodeId;
    }

    @NotNull
    public List<DataObject> applyFilter(@NotNull final ComponentContext componentContext, @NotNull final List<DataObject> inputList) {
        if (filterQuery == null || filterQuery.isEmpty() || inputList.isEmpty()) {
            return inputList;
        } else {
            final DataObject item = inputList.get(0);

            if (item == null) {
                LOG.warn("The first item of the list is null");
            } else {
                final String dataSourceTypeId = item.getDataSourceType();
                final DataSourceType dataSourceType = DataSourceManager.getType(dataSourceTypeId);
                if (dataSourceType == null || dataType == null) {
                    LOG.warn("No DataSourceType found for type: " + dataSourceTypeId);
                } else {
                    // The selection type is set on the shared query object just before each run,
                    // so the query is typed by this model's current data type.
                    filterQuery.setSelectionType(dataType);
                    try {
                        // The query runs over the input list itself, with a time range built from
                        // the context's range at the context's timestamp and an empty parameter
                        // map.
                        final List<?> result = dataSourceType.executeQuery(new QueryInfoImpl(filterQuery, componentContext.getTimeRange().createTimeRange(componentContext.getTimestamp()), inputList, Collections.emptyMap(), null));
                        if (result != null) {
                            @SuppressWarnings("unchecked") final List<DataObject> tmp = (List<DataObject>) result;
                            return tmp;
                        }
                    } catch (final DataSourceException e) {
                        LOG.warn("Error executing query", e);
                    }
                }
            }

            return Collections.emptyList();
        }
    }

    /**
     * Filter-path tree used for the left-hand side of filter rules.
     */
    private static class EmbeddedQueryPathPropertyTreeModel extends FilterPathPropertyTreeModel {

        public EmbeddedQueryPathPropertyTreeModel(@NotNull final String[] columnNames, @Nullable final I18n i18n) {
            super(columnNames, i18n);
        }

        @Override
        public void refresh(@NotNull final ComponentContext componentContext) {
            super.refresh(componentContext);

            root.setHideListChildren(false);
        }

        @Override
        @NotNull
        public Set<String> getStyles(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
            if (!isSelectable(node, componentContext)) {
                return STYLE_DIM_SET;
            } else {
                return super.getStyles(node, componentContext);
            }
        }

        @Override
        public boolean isSelectable(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
            if (node instanceof SchemaBrowserNode) {
                final SchemaBrowserNode aNode = (SchemaBrowserNode) node;
                final Type type = aNode.getDataType();

                if (TypeSupport.isDataObject(type)) {
                    // If it's a DataObject, only allow it if it's an enum with instances.
                    if (type == null || !type.isEnum() || type.getInstances().isEmpty()) {
                        return false;
                    }
                }
            }

            return super.isSelectable(node, componentContext);
        }

        @Override
        public boolean isPropertyIncluded(@NotNull final ComponentContext componentContext, @NotNull final Property property) {
            if (super.isPropertyIncluded(componentContext, property)) {
                final boolean isList = property.isMany();
                final Type propertyType = property.getValueType();

                return (!isList && TypeSupport.isDataObject(propertyType)) || FilterRulesSection.isSupported(propertyType);
            } else {
                return false;
            }
        }
    }

    /**
     * Tree of paths offered for ordering results.
     */
    private static class SortablePathPropertyTreeModel extends FilterPathPropertyTreeModel {
        public SortablePathPropertyTreeModel(@NotNull final String[] columnNames, @Nullable final I18n i18n) {
            super(columnNames, i18n);
        }

        @Override
        public void refresh(@NotNull final ComponentContext componentContext) {
            root = new SortableDataPropertyNode(null, dataType, "/", this, false, false, "");
            // List children are hidden, and an empty selection is not allowed.
            root.setHideListChildren(true);
            root.setAllowNoSelection(false);
        }
    }
}
