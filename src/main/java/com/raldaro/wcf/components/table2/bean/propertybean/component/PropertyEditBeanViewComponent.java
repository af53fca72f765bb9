/*
 * Edits the properties of a single bean in a tree table backed by a SingleRootBeanModel, and
 * rebuilds the table state and model each time the view configuration reloads, including once from
 * the constructor. Model data loads lazily: refreshModel runs once and then does nothing until
 * resetModelRefreshDone clears its flag. isDataAvailable triggers that refresh and reports whether
 * any rows exist. handleAction opens the external editor view configured for a node as a permanent
 * popup, first passing it the node's parent data object when that view declares a primary context
 * input.
 */
package com.raldaro.wcf.components.table2.bean.propertybean.component;

import com.raldaro.wcf.components.table2.bean.propertybean.PropertyEditBeanModel;
import com.raldaro.wcf.components.table2.bean.propertybean.models.SingleRootBeanModel;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.flow.PopupReaction;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * View component is suitable to edit properties of a simple (not list) bean directly on a table.
 */
public class PropertyEditBeanViewComponent extends AtomicViewComponent {

    /** Logging */
    private static final Log LOG = LogFactory.getLog(PropertyEditBeanViewComponent.class);

    /**
     * Set only after a refresh succeeds, so a refresh that throws is retried on the next call.
     */
    private boolean modelRefreshDone;
    private PropertyEditBeanModel treeTableModel;
    private TreeTableState tableState;

    /**
     * Constructor.
     *
     * @param builder component builder
     */
    public PropertyEditBeanViewComponent(BaseViewComponent.Builder builder) {
        super(builder);
        reloadViewConfiguration();
    }

    /**
     * Wiring order: the tree state gets the model and table state, then the table state gets the
     * tree state; only after that are sorting settings and the model configuration applied.
     */
    private void createStateAndModel() {
        TreeForTreeTableState treeState = new TreeForTreeTableState();
        tableState = new TreeTableState(treeState);
        treeTableModel = new SingleRootBeanModel(this);
        treeState.setModel(treeTableModel, tableState);
        tableState.setModel(treeState);
        ((TableColumn) tableState.getColumns().get(1)).setSortable(false);
        tableState.setSortColumn(0);
        treeTableModel.refreshConfiguration();
    }

    void refreshModel(@NotNull ComponentContext cc)
            throws TableModelException {
        if(!modelRefreshDone) {
            // The disabled property is loaded before the data so the refreshed model and selection
            // reflect it.
            loadDisabledProperty(cc);
            tableState.refreshModel(cc);
            tableState.resetSelection(cc);
            modelRefreshDone = true;
        }
    }

    @Override
    protected void reloadViewConfiguration() {
        // The superclass reload runs first, and then the old state and model are discarded and
        // replaced.
        super.reloadViewConfiguration();
        createStateAndModel();
    }

    @Nullable
    @Override
    public Reaction handleAction(@NotNull ActionContext context, @Nullable String actionId) throws IOException {
        // The request must name a node that has an external editor id; both are only checked by
        // asserts.
        String nodeId = context.getParameter("nodeId");
        assert nodeId != null;
        String externalEditorId = treeTableModel.getExternalEditorId(nodeId);
        assert externalEditorId != null;
        try {
            View view = ModuleManager.getView(externalEditorId);
            ContextInput primaryContextInput = view.getPrimaryContextInput();
            if(primaryContextInput != null) {
                String inputName = primaryContextInput.getName();
                // The parent data object is fetched for the time range carried by the request
                // context.
                SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(context);
                WritableDataObject parentDataObject = treeTableModel.getParentDataObject(nodeId, timeRange);
                context.getContext().put(inputName, parentDataObject);
            }
        } catch (DefinitionNotFoundException e) {
            // A failed view lookup is only logged; the popup reaction below is still returned with
            // the same view id.
            LOG.warn("failed to look up view: "+externalEditorId);
        }
        PopupReaction reaction = new PopupReactionImpl();
        reaction.setPopupType(PopupType.permanent);
        reaction.setViewId(externalEditorId);
        return reaction;
    }

    /**
     * After this, the next refreshModel call reloads the model, disabled property and selection.
     */
    void resetModelRefreshDone() {
        this.modelRefreshDone = false;
    }

    TreeTableState getTableState() {
        return tableState;
    }

    @Override
    public boolean isDataAvailable(@NotNull ComponentContext cc) throws DataException {
        try {
            refreshModel(cc);
        } catch (TableModelException e) {
            // Table model failures are rethrown as RuntimeValueException with the original cause
            // attached.
            throw new RuntimeValueException("Error refreshing table model", e);
        }
        // True only when the model has at least one row after the refresh.
        return tableState.getModel().getRowCount(cc) > 0;
    }

    public static class CustomLogic extends AbstractComponentCustomLogic {
        /**
         * Accepts every component entity: no messages are ever added.
         */
        public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> messages,
                             @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider contextKeyMetaDataProvider) {
        }
    }
}
