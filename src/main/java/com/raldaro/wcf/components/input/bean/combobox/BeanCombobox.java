package com.raldaro.wcf.components.input.bean.combobox;

import com.raldaro.wcf.components.input.bean.BaseBeanInputComponent;
import com.raldaro.wcf.components.input.bean.InvalidBeanValueException;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.portal.components.table.DefaultTableSelectionModel;
import com.raldaro.wcf.portal.components.table.TableSelectionModel;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of a combo box input that allows the user to type in values that are not in the list.
 */
public class BeanCombobox extends BaseBeanInputComponent {

    private static final Log LOG = LogFactory.getLog(BeanCombobox.class);
    /**
     * Both fields are package-private because AjaxCombobox configures tableState and clears
     * selectedObject. ComboSelectionModel sets selectedObject.
     */
    final LargeDataTableState tableState;
    Object selectedObject;

    /**
     * The model is built on this component. Filtering is enabled so typed text narrows the rows,
     * and ComboTableState installs ComboSelectionModel.
     */
    public BeanCombobox(BaseViewComponent.Builder builder) {
        super(builder);
        ComboxBoxModel model = new ComboxBoxModel(this);
        tableState = new ComboTableState();
        tableState.setModel(model);
        tableState.enabledFiltering();
    }

    /**
     * Returns the rendered text of the current item's data point, taken from the original model
     * rather than the filtered one. Returns null when there is no current item.
     */
    @Override
    public
    @Nullable
    String getValueAsText(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config) {
        Object currentValue = getCurrentItem(componentContext);
        if (currentValue != null) {
            DataPoint dp = ((ComboxBoxModel) tableState.getOriginalModel()).getDataPoint(componentContext, currentValue);
            return dp.getRenderedText(componentContext);
        }
        return null;
    }

    /**
     * Resolution order: a missing parameter throws, and blank text returns null. After that it
     * tries the selected row, the cached pick, then 'addItem' on the typed text, and otherwise
     * throws. A failing 'addItem' returns null instead of throwing.
     */
    @Override
    @Nullable
    public Object getValue(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages) throws InvalidBeanValueException {
        if (componentContext.getParameter(getGuid()) == null) {
            throw new InvalidBeanValueException("No value found for this component");
        }
        String valueFromInput = StringUtils.trimToNull(componentContext.getParameter(getGuid()));
        if (valueFromInput == null) {
            return null;
        }

        // first, let's see if the selection matches one of the objects from the model
        // if so, then return that value.
        TableSelectionModel selectionModel = tableState.getTableSelectionModel();
        Integer index = selectionModel.getSelectionIndex(componentContext);
        // Both null and -1 mean that no row is selected.
        if (index != null && index != -1) {
            return tableState.getModel().getRowAt(index);
        }
        // otherwise use the object cached when a row was last selected.
        if (selectedObject != null) {
            return selectedObject;
        }

        // if we get here, we still don't have a value.  Let's evaluate the addItem property if it is defined.
        RuntimeValue addItem = (RuntimeValue) getConfiguration().get("addItem");
        if (addItem != null) {
            try {
                // The 'addItem' expression reads the typed text from "newValue", and the entry
                // stays in the context afterwards.
                componentContext.getContext().put("newValue", valueFromInput);
                return addItem.getValue(componentContext);
            } catch (RuntimeValueException e) {
                LOG.error(LogUtils.addViewAndUserToMessage("Error evaluating 'addItem' property"), e);
                return null;
            }
        }
        // not yet.  throw an exception
        throw new InvalidBeanValueException("value not found");

    }

    /**
     * Same lookup as in BeanSingleSelection: returns null for a missing DataObject or path, or for
     * a rejected path.
     */
    @Nullable
    Object getCurrentItem(@NotNull ComponentContext componentContext) {
        Object result = null;
        Object obj = componentContext.getContext().get(beanSupport.getInputKey());
        if (obj != null && obj instanceof DataObject) {
            DataObject dataObject = (DataObject) obj;
            SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
            String pathToValue = getPathToValue(componentContext);
            if (pathToValue != null) {
                try {
                    result = dataObject.get(pathToValue, timeRange);
                } catch (IllegalArgumentException e) {
                    LOG.error("failed to get value from property using path:" + pathToValue, e);
                }
            }
        }
        return result;
    }

    /**
     * This exists only to install ComboSelectionModel.
     */
    private class ComboTableState extends LargeDataTableState {

        private ComboTableState() {
            super(new ComboSelectionModel());
        }
    }

    /*
     * This is _not_ a public api.
     * We're overriding the selection model so that we can automatically capture the value from the
     * selected item as soon as it is selected by the user.  It is important to capture this value
     * because if any of the selection events or action events from the table do a model refresh,
     * not having cached the value could cause the re-selection process to fail.
     */
    private class ComboSelectionModel extends DefaultTableSelectionModel {

        @Override
        public void setSelectionIndex(int index, @NotNull ComponentContext componentContext) {
            super.setSelectionIndex(index, componentContext);
            // This runs after super, and the row is taken from the model as it stands at the
            // moment of selection.
            selectedObject = tableState.getModel().getRowAt(index);
        }
    }
}
