package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.filter2.AdvancedFilterModel;
import com.raldaro.wcf.portal.components.table.AbstractAdvancedTableFilterModel;
import com.raldaro.wcf.portal.components.table.BasePlainTableFilterModel;
import com.raldaro.wcf.portal.components.tree.TreeModel;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The search of a configured table: a text search over the cells of the filterable columns and,
 * when the view enables the advanced mode, an advanced query over the column values that the
 * subclass reads for a row object.
 */
public abstract class AbstractRowTableFilterModel extends BasePlainTableFilterModel {

    protected final BaseRowTable viewComponent;
    private final boolean persisted;
    private final AbstractAdvancedTableFilterModel advancedFilterModel;

    protected AbstractRowTableFilterModel(@NotNull BaseRowTable viewComponent, boolean persisted) {
        super(viewComponent.getTableState());
        this.viewComponent = viewComponent;
        this.persisted = persisted;
        final TreeModel treeModel = new TableFilterQueryEditor.TFTreeModel(viewComponent.getConfiguration());
        this.advancedFilterModel = new AbstractAdvancedTableFilterModel(tableState) {
            @Override
            @Nullable
            public Object getAdvancedFilterValue(@NotNull ComponentContext componentContext, @NotNull Object element, int col) {
                return AbstractRowTableFilterModel.this.getAdvancedFilterValue(componentContext, element, col);
            }

            // The rules and the order compare the columns: a flat tree of the configured column ids, as in TableFilterQueryEditor.
            @Nullable
            public String getDefaultNodeId(@NotNull ComponentContext componentContext) {
                return null;
            }

            @NotNull
            public TreeModel getLHSTreeModel() {
                return treeModel;
            }

            public String getLHSNodeValue(@NotNull String nodeId, @NotNull ComponentContext componentContext) {
                return treeModel.getText(nodeId, componentContext);
            }

            public TreeModel getOrderByTreeModel() {
                return treeModel;
            }

            public String getOrderByNodeValue(@NotNull String nodeId, @NotNull ComponentContext componentContext) {
                return getLHSNodeValue(nodeId, componentContext);
            }

            @NotNull
            public TypeSupport.TypeAndIsList<Type, Property> getTypeInfo(@NotNull ComponentContext componentContext, @Nullable String colId) {
                if (colId != null) {
                    List<ConfigDataObject> columns = viewComponent.getConfiguration().getList("columns");
                    for (ConfigDataObject column : columns) {
                        if (colId.equals(column.getString("id"))) {
                            ValueMetaData metaData = DataSupport.getMetaData((RuntimeValue) column.get("value"),
                                    new ProviderFromComponentEntity(viewComponent.getView()), componentContext);
                            return new TypeSupport.TypeAndIsList<Type, Property>(metaData.getDataObjectType(), !TriState.FALSE.equals(metaData.getList()));
                        }
                    }
                }
                return new TypeSupport.TypeAndIsList<Type, Property>(null, false);
            }
        };
    }

    /** true when the search is kept elsewhere than in the view's bookmark. */
    public boolean isPersisted() {
        return persisted;
    }

    /** The advanced query when the view enables the advanced mode, else null. */
    @Override
    @Nullable
    public AdvancedFilterModel getAdvancedFilterModel() {
        return viewComponent.isEnableAdvanceModeSearching() ? advancedFilterModel : null;
    }

    /** The value of a column of a row object that the advanced query compares. */
    @Nullable
    protected abstract Object getAdvancedFilterValue(@NotNull ComponentContext componentContext, @NotNull Object object, int col);
}
