/*
 * Edits a table's filter query by giving the advanced filter a flat tree of the column ids found
 * in the view's configuration. That one tree serves as both the left-hand-side tree and the
 * order-by tree. Nodes are the id strings themselves under a synthetic root. Type information for
 * a column comes from the metadata of the "value" of the configured column with the matching id.
 */
package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.filter2.BaseAdvancedFilterModel;
import com.raldaro.wcf.portal.components.tree.BaseTreeModel;
import com.raldaro.wcf.portal.components.tree.TreeModel;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;
import com.raldaro.wcf.portal.editors.type.AbstractFilterQueryEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableFilterQueryEditor extends AbstractFilterQueryEditor {

    /**
     * The error message is the same fixed text for every locale.
     */
    protected String getNotDataForFilterErrorMessage(@NotNull Locale locale) {
        return "error";
    }

    @Nullable
    protected BaseAdvancedFilterModel createModel(@NotNull ComponentContext componentContext, Object valueMetaData) {
        View view = (View)((ConfigurationEditorMetaData)valueMetaData).getCurrentDefinition();
        assert view != null;
        final ConfigDataObject configuration = view.getConfiguration();
        final TFTreeModel treeModel = new TFTreeModel(configuration);

        return new BaseAdvancedFilterModel() {

            // No node is preselected.
            public String getDefaultNodeId(@NotNull ComponentContext componentContext) {
                return null;
            }

            // The value shown for a node is its localized column label from the tree model.
            public String getLHSNodeValue(@NotNull String nodeId, @NotNull ComponentContext componentContext) {
                final Object node = treeModel.getNode(nodeId);
                if(node != null) {
                    return treeModel.getText(node, componentContext);
                } else {
                    return "";
                }
            }

            @NotNull
            public TreeModel getLHSTreeModel() {
                return treeModel;
            }

            // Order-by nodes are the same column ids, so they reuse the left-hand-side text.
            public String getOrderByNodeValue(@NotNull String nodeId, @NotNull ComponentContext componentContext) {
                return getLHSNodeValue(nodeId, componentContext);
            }

            public TreeModel getOrderByTreeModel() {
                return treeModel;
            }

            @NotNull
            public TypeSupport.TypeAndIsList< Type,  Property> getTypeInfo(@NotNull ComponentContext componentContext,
                                                                           @Nullable String columnId) {
                // A null column id, like an id that matches no configured column, yields a null
                // type that is not treated as a list.
                if(columnId == null) {
                    return new TypeSupport.TypeAndIsList< Type,  Property>(null, false);
                }
                List<ConfigDataObject> columns = configuration.getList("columns");
                final ContextKeyMetaDataProvider contextProvider = new ProviderFromComponentEntity(view);
                // The first configured column whose id matches decides the type.
                for(ConfigDataObject column : columns) {
                    final String tmpColId = column.getString("id");
                    if(columnId.equals(tmpColId)) {
                        RuntimeValue rv = (RuntimeValue)column.get("value");
                        ValueMetaData metaData = DataSupport.getMetaData(rv, contextProvider, componentContext);
                        // The column value must be a RuntimeValue. The result counts as a list unless the metadata says FALSE explicitly, so an
                        // undetermined list flag counts as a list.
                        return new TypeSupport.TypeAndIsList<Type,  Property>(metaData.getDataObjectType(),
                                        !TriState.FALSE.equals(metaData.getList()));
                    }
                }
                return new TypeSupport.TypeAndIsList<Type,  Property>(null, false);
            }

            public boolean isDisplayShowAll() {
                return false;
            }

            public boolean isDisplayTopNFirst() {
                return true;
            }
        };
    }

    /**
     * A two-level tree. Its root is the ROOT_NODE constant and its leaves are the column id
     * strings, so a node serves as its own unique id.
     */
    static class TFTreeModel extends BaseTreeModel {
        protected final static String ROOT_NODE = "rootNode";

        protected final ConfigDataObject configuration;

        protected TFTreeModel(@NotNull ConfigDataObject configuration) {
            this.configuration = configuration;
        }

        public Object getNode(@NotNull String uniqueId) {
            return uniqueId;
        }

        @Override
        public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
            return true;
        }

        @Override
        public List<?> getNodePath(@NotNull Object node) {
            // The root is recognised by identity with the constant, not by string value. For a
            // node "price", the path is [rootNode, price].
            if(node == ROOT_NODE) {
                return Collections.singletonList(ROOT_NODE);
            } else {
                List<Object> pathList = new ArrayList<Object>();
                pathList.add(ROOT_NODE);
                pathList.add(node);
                return pathList;
            }
        }

        @NotNull
        public String getUniqueId(@NotNull Object node) {
            return (String)node;
        }

        /**
         * The root has children only when some configured column has an id, and leaves never have
         * children.
         */
        public boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
            return !getChildren(node, componentContext).isEmpty();
        }

        @NotNull
        public String getText(@NotNull Object node, @NotNull ComponentContext componentContext) {
            // The text is the localized "column" message with the column id as its argument,
            // rendered through a data point.
            final DataPoint header = new SimpleDataPoint(TableViewComponentUtils.I18N.getString(
                    componentContext.getLocale(), "column", (String)node));
            return header.getRenderedText(componentContext);
        }

        @Nullable
        public String getTooltip(@NotNull Object node, @NotNull ComponentContext componentContext) {
            return null;
        }

        /**
         * Nothing is cached; getChildren reads the configuration on each call, so changed columns
         * show up without a refresh.
         */
        public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
            //nothing to do
        }

        public Object getRoot() {
            return ROOT_NODE;
        }

        @NotNull
        public List<String> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
            if(node == ROOT_NODE) {
                return getColumnIds();
            } else {
                return Collections.emptyList();
            }
        }

        @NotNull
        private List<String> getColumnIds() {
            // Columns without an id are left out: "columns" entries with ids a, none and c give
            // [a, c].
            List<ConfigDataObject> columns = configuration.getList("columns");
            List<String> columnIds = new ArrayList<String>();
            for(ConfigDataObject column : columns) {
                final String id = column.getString("id");
                if(id != null) {
                    columnIds.add(id);
                }
            }
            return columnIds;
        }
    }
}
