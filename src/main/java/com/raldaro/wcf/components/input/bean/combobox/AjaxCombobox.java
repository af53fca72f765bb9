/*
 * Renders a BeanCombobox as a text field that a script turns into a combo box, with a
 * LargeDataTable over the combobox's shared table state as the drop-down. The constructor sets up
 * that state: no grid, five visible rows, reselection allowed, no regex filtering and no refresh
 * on render. Before each render, refresh runs under the table's lock object. It clears the cached
 * selected object and the filter, reloads the model, and reselects the row equal to the current
 * item. The popup fragment renders the whole table, and ComboTable clears the cached object
 * whenever the filter changes.
 */
package com.raldaro.wcf.components.input.bean.combobox;

import com.raldaro.wcf.components.input.BaseAjaxTextInput;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.components.filter2.FilterModel;
import com.raldaro.wcf.portal.components.table.PlainTableFilterModel;
import com.raldaro.wcf.portal.components.table.TableModel;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.TableSelectionModel;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * A combo box that allows users to type in values that are not in the list.
 */
public class AjaxCombobox extends BaseAjaxTextInput<BeanCombobox> {

    private static final Log LOG = LogFactory.getLog(AjaxCombobox.class);
    private final LargeDataTable table;

    public AjaxCombobox(BeanCombobox viewComponent, Container container) {
        super(viewComponent, container);
        // The table's id is the guid plus "_table", which is the id getComponent matches to route
        // requests to it.
        this.table = new ComboTable(path, getGuid() + "_table", viewComponent.tableState);
        table.getTableSupport().setGenerateContainerDiv(false);
        viewComponent.tableState.setShowGrid(false);
        // The drop-down shows at most five rows before it scrolls.
        viewComponent.tableState.getScrollBarState().setLargeDataVisibleRowLimit(5);
        viewComponent.tableState.setAllowReselection(true);
        // The cast requires the state's filter model to be a PlainTableFilterModel.
        PlainTableFilterModel filterModel = (PlainTableFilterModel) viewComponent.tableState.getFilterModel();
        assert filterModel != null;
        filterModel.setRegexAllowed(false);
        // Automatic refresh is turned off because refresh() reloads the model explicitly, under
        // the lock, before each render.
        viewComponent.tableState.setRefreshOnRender(false);
    }

    @Override
    public Component getComponent(@NotNull String componentId) {
        // Requests addressed to the drop-down table are routed to it; all other ids go to the
        // parent.
        if (componentId.equals(table.getId())) {
            return table;
        }
        return super.getComponent(componentId);
    }

    @Override
    protected void renderField(@NotNull RenderContext renderContext, @NotNull ConfigDataObject config, boolean disabled) throws IOException {
        // only allow one user to modify the table widget at a time.
        synchronized (table.getLockObject()) {
            // The refresh runs first, so the model and selection match the current item before the
            // field's text is read.
            refresh(renderContext);
            Writer out = renderContext.getOut();
            // The rendered text is stored in the inherited lastValue field.
            lastValue = viewComponent.getValueAsText(renderContext, getConfiguration());
            String width = config.getString("fieldWidth");
            // The field's id is "input_" plus the field name, and its value is HTML-escaped, with
            // null shown as empty.
            out.append("<input type=\"text\" id=\"").append("input_").append(fieldName).append("\" autocomplete=\"off\" name=\"").
                    append(fieldName).
                    append("\" class=\"dropDownField\" value=\"").
                    append(StringEscapeUtils.escapeHtml(StringUtils.trimToEmpty(lastValue))).append("\"");
            if (disabled) {
                out.append(" disabled=\"disabled\" ");
            }
            out.append(" style=\"width: ").append(width).append("\"/>");
            // if the component is disabled then we shouldn't add the javascript that turns the text into a combo box.
            if (!disabled) {
                FilterForm form = table.getFilterForm();
                assert form != null;
                Writer scriptOut = renderContext.getScriptOut();
                // New typed values are allowed whenever "addItem" has any non-null configured
                // value.
                boolean allowNewValues = false;
                if (getConfiguration().get("addItem") != null) {
                    allowNewValues = true;
                }
                // The script receives the field id, this component's path, the table path and the
                // filter form path. It also receives whether no "update" action is defined,
                // whether new values are allowed, and an optional hint.
                scriptOut.append("InputComponent.createComboxBox('").
                        append("input_").append(fieldName).append("', '").
                        append(path).append("', '").
                        append(table.getPath()).append("', '").
                        append(form.getPath()).append("', ").
                        append(String.valueOf(!viewComponent.isActionDefined("update"))).append(",  ").
                        //only allow new values if the addItem is set to a RuntimeValue
                        append(String.valueOf(allowNewValues));
                // look for the Text to display when there is no selection.
                String hint = null;
                try {
                    // If evaluating the hint fails, the error is logged and the hint argument is
                    // left out.
                    hint = PropertyAccessor.getString(renderContext, config, "textShownWhenEmpty");
                } catch (RuntimeValueException e) {
                    LOG.error("Failed to evaluate runtime value");
                }
                if (hint != null) {
                    // The hint is escaped for JavaScript because it is placed inside a quoted
                    // string literal.
                    scriptOut.append(", '").append(StringEscapeUtils.escapeJavaScript(hint)).append("'");
                }
                scriptOut.append(");\n");
            }
        }
    }

    private void refresh(RenderContext renderContext) {
        // The cached object is cleared so that BeanCombobox.getValue cannot return a row chosen
        // before this reload.
        viewComponent.selectedObject = null;
        FilterModel filterModel = viewComponent.tableState.getFilterModel();
        assert filterModel != null;
        // The filter is cleared so that the reload covers the full item list rather than the last
        // typed filter.
        filterModel.clearFilter();
        try {
            viewComponent.tableState.refreshModel(renderContext);
            // The selection is restored only after the reload, because it is found by scanning the
            // reloaded rows.
            findSelection(renderContext);
            table.checkFilteringConfig();
        } catch (TableModelException e) {
            // A model failure is logged, and rendering continues with whatever the state still
            // holds.
            LOG.error(LogUtils.addViewAndUserToMessage("Failed to refresh model"), e);
        }
    }

    // refresh the model before rendering.
    @Override
    public void renderComponentIfChanged(@NotNull RenderContext renderContext, boolean maximizeBrowserPerformance) throws IOException {
        // Only the refresh is locked; the inherited render runs outside the lock.
        synchronized (table.getLockObject()) {
            refresh(renderContext);
        }
        super.renderComponentIfChanged(renderContext, maximizeBrowserPerformance);
    }

    /**
     * Sets the selection on the table if there is a selected object.
     */
    private void findSelection(@NotNull ComponentContext componentContext) {
        TableSelectionModel selectionModel = viewComponent.tableState.getTableSelectionModel();
        // The selection is reset first, so nothing stays selected when the current item is null or
        // not in the model.
        selectionModel.resetSelection();
        TableModel tableModel = viewComponent.tableState.getModel();
        Object currentItem = viewComponent.getCurrentItem(componentContext);
        if (currentItem != null) {
            int rowCount = tableModel.getRowCount(componentContext);
            // Every equal row triggers setSelectionIndex, which also caches the row as the
            // selected object. For example, with rows [A, B, A] and current item A, the calls are
            // made for index 0 and then 2.
            for (int i = 0; i < rowCount; i++) {
                Object row = viewComponent.tableState.getModel().getRowAt(i);
                assert row != null;
                if (row.equals(currentItem)) {
                    selectionModel.setSelectionIndex(i, componentContext);
                }
            }
        }
    }

    @RenderPart("showDropDownPopup")
    public void renderPopup(@NotNull FragmentContext fragmentContext) throws IOException {
        // only allow one user at a time to modify the table.
        synchronized (table.getLockObject()) {
            // The fragment gets this component's timestamp.
            fragmentContext.setTimestamp(getTimestamp());
            Writer out = fragmentContext.getOut();
            // render the combobox items
            String width = StringEscapeUtils.escapeHtml(fragmentContext.getParameter("requestedWidth")) + "px";
            // The wrapper div's id is the table id plus "_layout".
            out.append("<div style=\"overflow: auto; width: ").append(width).append(";\" id=\"").append(table.getId()).append("_layout\">");
            table.renderWholeTable(fragmentContext);
            out.append("</div>");
        }
    }

    /**
     * Table for the drop-down list; clears the cached selection when the filter changes.
     */
    private class ComboTable extends LargeDataTable {

        private ComboTable(String path, @NotNull String id, @NotNull LargeDataTableState tableState) {
            super(path, id, tableState);
        }

        @Override
        public String postHandleClearFilter(@NotNull ActionContext actionContext) throws IOException {
            // Clearing the filter discards the cached object, so getValue does not return a row
            // chosen under the old filter.
            viewComponent.selectedObject = null;
            return super.postHandleClearFilter(actionContext);
        }

        @Override
        public String postHandleApplyFilter(@NotNull ActionContext actionContext) throws IOException {
            // Applying a filter discards the cached object for the same reason.
            viewComponent.selectedObject = null;
            return super.postHandleApplyFilter(actionContext);
        }

        @Override
        public void renderSelectedItemLabel(@NotNull FragmentContext fragmentContext) throws IOException {
            // On cancel, the selection is rebuilt from the bound property's current item, because
            // filtering may have cleared it before the label is rendered.
            if (fragmentContext.getParameter("cancel") != null) {
                // re _write_ the selection because it may have been cleared.
                AjaxCombobox.this.findSelection(fragmentContext);
            }
            super.renderSelectedItemLabel(fragmentContext);
        }
    }
}
