package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The row table view: its rows and columns come from the view's configuration; a row is
 * selected through the flow's rowSelection action (one row, put in the context as selectedRow)
 * or rowsSelection action (several, as selectedRows). The selection bound in the context is the
 * table's value source.
 */
public class RowTableViewComponent extends BaseRowTable {
    private static final Log LOG = LogFactory.getLog(RowTableViewComponent.class);

    public static final String ID = "wcf.table.row-table";
    public static final String SELECTED_ROWS = "selectedRows";

    public RowTableViewComponent(BaseViewComponent.Builder builder) {
        super(builder);
    }

    /**
     * Puts the selection in the context before the view's expressions read it: the first row when
     * the view selects automatically and nothing is selected yet.
     */
    @Override
    protected void initComponentContext(@NotNull ComponentContext componentContext) {
        synchronized (getTableState()) {
            Boolean singleSelection = isSingleSelection();
            if (justFiredSelectionAction || singleSelection == null) {
                return;
            }
            try {
                refreshModel(componentContext, true);
            } catch (TableModelException e) {
                LOG.error(e.toString(), e);
            }
            RowTableSelectionModel selectionModel = (RowTableSelectionModel) getTableState().getTableSelectionModel();
            if (autoSelectPolicy && !selectionModel.isSelectionExist(componentContext)
                    && getTableState().getOriginalModel().getRowCount(componentContext) > 0) {
                selectionModel.setSelectionIndex(0, componentContext);
                componentContext.getContext().put(getMappedKey(), selectionModel.getSelectionFromSource(componentContext));
            }
        }
    }

    /** true when the flow selects one row, false when it selects several, null when neither. */
    @Override
    @Nullable
    public Boolean isSingleSelection() {
        if (isActionDefined(ROW_SELECTION_ACTION)) {
            return true;
        } else if (isActionDefined(ROWS_SELECTION_ACTION)) {
            return false;
        }
        return null;
    }

    /** One selected row waits for the submit button when the view submits in batches. */
    @Override
    public boolean isSingleSelectionBatchMode() {
        return Boolean.TRUE.equals(isSingleSelection()) && isBatchedSubmit();
    }

    /** Pressing return submits the selection unless the view submits in batches. */
    @Override
    public boolean isAllowImpliciteSubmitButton() {
        return !isBatchedSubmit();
    }

    /** Puts the selected row (or rows) in the context under the selection action's key. */
    @Override
    public void processFormInput(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages) {
        String mappedKey = getMappedKey();
        if (mappedKey == null) {
            return;
        }
        synchronized (getTableState()) {
            RowTableSelectionModel selectionModel = (RowTableSelectionModel) getTableState().getTableSelectionModel();
            componentContext.getContext().put(mappedKey, selectionModel.getSelectionFromSource(componentContext));
        }
    }

    @Override
    @Nullable
    protected Reaction handleSelectionAction(@NotNull ActionContext actionContext) {
        processFormInput(actionContext, null);
        String flowActionName = actionContext.getParameter(FLOW_ACTION);
        if (ROW_SELECTION_ACTION.equals(flowActionName) || ROWS_SELECTION_ACTION.equals(flowActionName)) {
            return getReaction(flowActionName);
        }
        return null;
    }

    /** The selection bound in the context under the selection action's key. */
    @Override
    @Nullable
    public Object getValueFromSource(@NotNull ComponentContext componentContext) {
        String mappedKey = getMappedKey();
        return mappedKey == null ? null : getValueFromContext(componentContext, mappedKey);
    }

    /** The value the context holds under the key. */
    @Nullable
    protected Object getValueFromContext(@NotNull ComponentContext componentContext, @NotNull String contextKey) {
        return componentContext.getContext().get(contextKey);
    }

    /** The context key of the selection: selectedRow for single selection, selectedRows for multiple. */
    @Nullable
    protected String getMappedKey() {
        Boolean singleSelection = isSingleSelection();
        if (singleSelection == null) {
            return null;
        }
        return singleSelection
               ? ContextUtils.getKeyForGeneratedContext(getView(), ROW_SELECTION_ACTION, SELECTED_ROW)
               : ContextUtils.getKeyForGeneratedContext(getView(), ROWS_SELECTION_ACTION, SELECTED_ROWS);
    }
}
