package com.raldaro.wcf.components.table;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.datasupport.util.QueryUtils;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TableComponent.
 */
public abstract class TableComponent extends AtomicViewComponent {
    /**
     * Logger for this class.
     */
    private static final Log LOG = LogFactory.getLog(TableComponent.class);
    /**
     * Marks a column or row that was not given or not numeric. In addToContext it means "store the
     * whole list".
     */
    public static final int UNSET = -1;

    public static final String CELL_SELECTION_ACTION = "cellSelection";

    private static final String CONTEXT_KEY_SELECTED_COLUMN = "columnIndex";
    private static final String CONTEXT_KEY_SELECTED_ROW = "rowIndex";

    protected TableData tableData;
    /**
     * AjaxTable clears this at the start of each render and sets it only after the table data has
     * loaded.
     */
    protected Table table;

    protected String currentFilterValue;


    protected TableComponent(BaseViewComponent.Builder builder) {
        super(builder);
    }

    /**
     * Logs and returns null when the component has no view or no configuration. Otherwise it
     * returns whatever createTable returns, on every call.
     */
    protected Table getConfiguredTable() {
        View view = getView();
        if (view == null) {
            LOG.error("no view found in TableComponent");
            return null;
        }

        ConfigDataObject config = getConfiguration();
        if (config == null) {
            LOG.error("null configuration for view: " + view.getFullyQualifiedId());
            return null;
        }
        return createTable();
    }

    protected abstract Table createTable();

    /**
     * If the user has selected an action, ie by clicking on a hyperlink or button, this routine
     * checks if the selected action is one that the component is interested in. If it is not the
     * action, returns null.
     * 
     * If the action is one that this component is interested in, this routine will do any
     * component-specific action handling and should return the appropriate Directive reaction.
     * 
     * @param actionContext the {@link ActionContext}
     * @param action The action the component is interested in.
     * @return a Directive, or null if the component is not interested in the action.
     * @throws IOException
     */
    @Override
    public @Nullable Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        String tableId = actionContext.getParameter("num");
        String sCol = actionContext.getParameter("col");
        String sRow = actionContext.getParameter("row");
        Context context = actionContext.getContext();
        int col = UNSET;
        int row = UNSET;
        /**
         * Set in the selectable grid if the user has selected an item or a cell
         */
        if (sCol != null) {
            try {
                // The context entry is written only when the value parses, and the raw string is
                // stored, not the int.
                String key = ContextUtils.getKeyForGeneratedContext(getView(), CELL_SELECTION_ACTION, CONTEXT_KEY_SELECTED_COLUMN);
                col = Integer.parseInt(sCol);
                context.put(key, sCol);
            } catch (NumberFormatException e) {
                // A non-numeric value leaves col at UNSET and does not change the previous
                // selection in the context.
                LOG.debug("column is not a number, selector probably clicked");
            }
        }

        if (sRow != null) {
            try {
                String key = ContextUtils.getKeyForGeneratedContext(getView(), CELL_SELECTION_ACTION, CONTEXT_KEY_SELECTED_ROW);
                row = Integer.parseInt(sRow);
                context.put(key, sRow);
            } catch (NumberFormatException e) {
                LOG.debug("row is not a number, selector probably clicked");
            }
        }

        // Called even when neither parameter is present, with both indexes UNSET.
        return handleAction(actionContext, tableId, col, row);
    }

    protected abstract Reaction handleAction(ActionContext actionContext, String tableId, int col, int row);



    /**
     * Add object to context. If value is a List and row >= 0 then extract the correct value out of
     * the list. If value is a list and row = -1 then add entire list to context.
     */
    protected static void addToContext(Context context, String key, Object value, int row) {
        String contextKey = key;

        Object newValue = value;

        // With row UNSET the list is kept whole. With a row past the end, the error is logged and
        // the whole list is stored instead.
        if (value instanceof List && row != UNSET) {
            List<Object> valueList = (List<Object>) value;
            if (valueList.size() > row) {
                newValue = valueList.get(row);
            } else {
                LOG.error("value list is of size: " + valueList.size() + " so does not have an element: " + row);
            }
        }
        // Only a DataObject with a null key is keyed by its type name. A null key with any other
        // value is passed to the context as is.
        if (newValue instanceof DataObject && key == null) {
            contextKey = ((DataObject) newValue).getType().getName();
        } else if (newValue instanceof List) {
            // Flatten out 2-dimensional object arrays because of Context weirdness
            List<Object> newList = new ArrayList<Object>();
            // Applies to the whole list or to a list taken from the selected row. The original
            // list is not modified.
            QueryUtils.flattenList(newList, (List<Object>) newValue);
            newValue = newList;
        }

        context.put(contextKey, newValue);
    }






}
