/*
 * Edits a data filter in three collapsible panels: an optional order-by section, the filter-rules
 * section and a checkbox table of the objects the embedded query returns. Each render and each
 * AJAX action calls updateObjects, which runs the embedded query with the current rules and
 * replaces the shared objects list; the inner table model reads that list live. When fields are
 * processed, the rows the user checked become name conditions on the filter query. Actions answer
 * with an X-JSON header carrying the new row count.
 */
package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.conditions.Conditions;
import com.raldaro.wcf.core.conditions.ConditionsOrImpl;
import com.raldaro.wcf.core.data.FilterQuery;
import com.raldaro.wcf.core.module.runtimevalue.EmbeddedQueryRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConditionsAnd;
import com.raldaro.wcf.data.query.ConditionsOr;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.components.Collapsible;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.filter2.AdvancedFilter;
import com.raldaro.wcf.portal.components.filter2.AdvancedFilterModel;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;
import com.raldaro.wcf.portal.components.table.TableModel;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.TableSelectionModel;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollapsibleListDataFilter extends AdvancedFilter {

    private static final Log LOG = LogFactory.getLog(CollapsibleListDataFilter.class);
    protected static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");
    /**
     * The single column key for the table model; getValueAt ignores the column index and returns
     * each object's label.
     */
    private static final String COLUMN_NAME[] =  {"name"};

    private CustomizedCollapsible cOrderBy;
    private CustomizedCollapsible cFilterRules;
    private CustomizedCollapsible cDataTable;

    private LargeDataTable dataTable;
    /**
     * Shared with ListDataModel and replaced, not mutated, by updateObjects. It is never null once
     * updateObjects has run, so size() calls after it need no check.
     */
    private List<DataObject> objects = new ArrayList<DataObject>();
    /**
     * Its query is overwritten with the filter query on every updateObjects call, so it holds the
     * latest rules.
     */
    private final EmbeddedQueryRuntimeValue eqrv;

    public CollapsibleListDataFilter(@NotNull final String parentPath, @NotNull final AdvancedFilterModel model,
            @NotNull final EmbeddedQueryRuntimeValue eqrv) {
        super(parentPath, model);

        this.eqrv = eqrv;

        // create the order by section container.
        if (orderBySection != null) {
            // The order-by panel exists only when the inherited section does; render skips a null
            // cOrderBy. The filter-rules section is dereferenced unconditionally below.
            cOrderBy = new CustomizedCollapsible(path, "c_" + orderBySection.getId(), I18N, "orderByTitle", orderBySection, null, "dataFilter", false);
            addComponent(cOrderBy);
        }

        // create the filter rules section container.
        cFilterRules = new CustomizedCollapsible(path, "c_" + filterRulesSection.getId(), I18N, "filterRulesTitle", filterRulesSection, null, "dataFilter", false);
        addComponent(cFilterRules);

        // create the data table section container
        this.dataTable = new LargeDataTable(path, "dataTable");
        // Rows are chosen only through the checkboxes enabled below.
        dataTable.setOption("enableMouseRowSelection", "false");
        dataTable.getTableSupport().setContainerDivWidth("100%");

        // create the model.
        LargeDataTableState state = dataTable.getTableState();
        // The model has no data of its own; it reads the outer objects list, so it shows whatever
        // updateObjects last loaded.
        state.setModel(new ListDataModel(I18N));

        // set some options appropriate to this dialog.
        state.setAllowColumnResizing(false);
        state.setCheckboxVisible(true);
        state.setMultiSelection(true);

        cDataTable = new CustomizedCollapsible(path, "c_" + dataTable.getId(), I18N, "filteredListTitle", dataTable, null, "dataFilter", false);
        addComponent(cDataTable);
    }

    @Override
    public Component getComponent(@NotNull final String componentId) {
        // The table is added only inside cDataTable, so it is returned here by id to be reachable;
        // any other id goes to the superclass lookup.
        if (dataTable != null && componentId.equals(dataTable.getId())) {
            return dataTable;
        } else {
            return super.getComponent(componentId);
        }
    }

    @Override
    public void processFields(@NotNull final ComponentContext componentContext) {
        super.processFields(componentContext);

        if (dataTable != null) {
            final LargeDataTableState state = dataTable.getTableState();
            final TableSelectionModel selectionModel = state.getTableSelectionModel();
            final TableModel tableModel = state.getModel();
            // The count comes from the objects list as last loaded, so the selection indexes refer
            // to the rows the user last saw.
            final int count = tableModel.getRowCount(componentContext);
            final Set<Integer> indexes = selectionModel.getSelectionIndexes(count, componentContext);

            // Checking no rows or every row adds no restriction, and the query condition is left
            // untouched. With 5 rows and 2 checked, two name conditions are built and OR'd; with 1
            // checked, that condition is used alone.
            if (indexes.isEmpty() || indexes.size() == count)
                return;
            final List<Condition> list = new ArrayList<Condition>();
            for (int index : indexes) {
                final Object obj = tableModel.getRowAt(index);
                assert obj instanceof DataObject;
                // The name is read at the context's time range. The asserts run only with
                // assertions enabled, so a non-String name otherwise falls through to toString().
                final Object nameObj = ((DataObject)obj).get("name", TimeRangeUtils.getSpecificTimeRange(componentContext));
                assert nameObj instanceof String;
                list.add(filterRulesSection.getSimpleNameCondtion(componentContext, nameObj.toString()));
            }

            final FilterQuery sq = model.getFilterQuery();
            // The previous condition is discarded and replaced by the single condition or by an OR
            // group.
            sq.setCondition(null);
            if (list.size() == 1) {
                sq.setCondition(list.get(0));
            }
            else if (list.size() > 1) {
                final ConditionsOrImpl impl = new ConditionsOrImpl();
                for (Condition con : list) {
                    ((Conditions) impl).addCondition(con);
                }
                sq.setCondition(impl);
            }
        }
    }

    @Override
    public void render(@NotNull final RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();

        out.append("<div>");

        if (cOrderBy != null) {
            // The title argument is a localized "specified" or "unSpecified" text, depending on
            // whether any sort keys are set.
            cOrderBy.setHeaderArgument(I18N.getHtmlString(locale, model.getSortKeys().isEmpty() ? "unSpecified" : "specified"));
            cOrderBy.render(renderContext);
        }
        // The count comes from the top-level condition only; see getRulesNumber.
        cFilterRules.setHeaderArgument(getRulesNumber());
        cFilterRules.render(renderContext);

        if (dataTable != null) {
            // The query is re-run before the table renders, so the count in the title and the rows
            // shown come from the same result.
            updateObjects(renderContext);
            cDataTable.setHeaderArgument(String.valueOf(objects.size()));
            cDataTable.render(renderContext);
        }
        out.append("</div>");
    }

    @ProcessAction("updateOrderBy")
    public String processUpdateDataTable(@NotNull final ActionContext actionContext) {
        orderBySection.processFields(actionContext, model.getFilterQuery());
        updateObjects(actionContext);
        // Produces, for example, {"rowCount":"3"}; the count is sent as a JSON string.
        actionContext.addHeader("X-JSON", "{\"rowCount\":\"" + objects.size() + "\"}");
        return null;
    }

    @Override
    @ProcessAction("toggleMatchSelection")
    public String processToggleMatchSelection(@NotNull final ActionContext actionContext) {
        filterRulesSection.processMatchSelection(actionContext);
        updateObjects(actionContext);
        actionContext.addHeader("X-JSON", "{\"rowCount\":\"" + objects.size() + "\"}");
        return null;
    }

    @Override
    @ProcessAction("toggleMatch")
    public String processToggleMatch(@NotNull final ActionContext actionContext) {
        final StringBuilder sb = new StringBuilder(64);
        // The section may write JSON members into sb. Its returned path is passed back unchanged
        // as the action result.
        return updateAndSetHeader(actionContext, sb, filterRulesSection.processToggleMatch(actionContext, sb));
    }

    @Override
    @ProcessAction("updateRule")
    public String processUpdateRule(@NotNull final ActionContext actionContext) {
        final StringBuilder sb = new StringBuilder(64);
        return updateAndSetHeader(actionContext, sb, filterRulesSection.processUpdateRule(actionContext, sb));
    }

    @Override
    @ProcessAction("changePath")
    public String processChangePath(@NotNull final ActionContext actionContext) {
        final StringBuilder sb = new StringBuilder(64);
        return updateAndSetHeader(actionContext, sb, filterRulesSection.processChangePath(actionContext, sb));
    }

    @Override
    @ProcessAction("changeOperator")
    public String processChangeOperator(@NotNull final ActionContext actionContext) {
        final StringBuilder sb = new StringBuilder(64);
        return updateAndSetHeader(actionContext, sb, filterRulesSection.processChangeOperator(actionContext, sb));
    }

    @Override
    @ProcessAction("changeValue")
    public String processChangeValue(@NotNull final ActionContext actionContext) {
        final StringBuilder sb = new StringBuilder(64);
        return updateAndSetHeader(actionContext, sb, filterRulesSection.processChangeValue(actionContext, sb));
    }

    @Override
    public void renderOptions(@NotNull final RenderContext renderContext, @Nullable final String uid) throws IOException {
        super.renderOptions(renderContext, uid);
        // Appended after the superclass options, so the client-side options object gets a trailing
        // collapsible flag.
        renderContext.getScriptOut().append(", collapsible: true");
    }

    /**
     * The steps run in a fixed order. The selection type is copied from the embedded query, the
     * condition is cleared so the rules section rebuilds it from scratch, the query is installed
     * in eqrv, and only then is eqrv evaluated.
     */
    private void updateObjects(@NotNull final ComponentContext componentContext) {
        final FilterQuery sq = model.getFilterQuery();
        try {
            // If reading the selection type fails, a warning is logged and the filter query keeps
            // its current type.
            sq.setSelectionType(eqrv.getQuery().getSelectionType());
        } catch (DataSourceException e) {
            LOG.warn("Error getting selection type from filter query", e);
        }
        sq.setCondition(null);
        filterRulesSection.updateFilterQuery(componentContext, sq);
        eqrv.setQuery(sq);
        try {
            Object value = eqrv.getValue(componentContext);
            // A List is used as is (unchecked), a single result is wrapped and null becomes null.
            // On RuntimeValueException, a warning is logged and objects becomes empty.
            objects = value instanceof List ? (List<DataObject>)value : (value == null ? null : Collections.singletonList((DataObject)value));
        } catch (RuntimeValueException e) {
            LOG.warn("Error evaluating embedded query", e);
            objects = null;
        }

        // A null result or a failed evaluation both end as an immutable empty list, so callers can
        // always use size().
        if (objects == null) {
            objects = Collections.emptyList();
        }
    }

    /**
     * Only direct children are counted. An AND of 3 conditions gives "3", a nested group counts as
     * one, and a lone ungrouped condition or no condition gives "0".
     */
    private String getRulesNumber() {
        final Condition condition = model.getFilterQuery().getCondition();
        if (condition instanceof ConditionsAnd) {
            return String.valueOf(((ConditionsAnd)condition).getConditions().size());
        } else if (condition instanceof ConditionsOr) {
            return String.valueOf(((ConditionsOr)condition).getConditions().size());
        } else {
            return "0";
        }
    }

    private String updateAndSetHeader(@NotNull final ActionContext actionContext, @NotNull final StringBuilder sb, @Nullable final String aPath) {
        updateObjects(actionContext);
        // An empty sb gives {"rowCount":"4"}. Otherwise the section is expected to have left an
        // unclosed JSON object in sb; ", " and the row count are appended and the object is
        // closed.
        sb.append(sb.length() == 0 ? "{" : ", ").append("\"rowCount\":\"").append(objects.size()).append("\"}");
        actionContext.addHeader("X-JSON", sb.toString());
        return aPath;
    }

    /**
     * Table model backed directly by the outer objects list. refresh does nothing because
     * updateObjects replaces the list before each render and action.
     */
    private class ListDataModel extends SimplifiedAbstractTableModel {

        protected ListDataModel(@Nullable I18n i18n) {
            super(COLUMN_NAME, i18n);
        }

        @Override
        public void refresh(@NotNull ComponentContext componentContext) throws TableModelException {
        }

        @Override
        public int getRowCount(@NotNull ComponentContext componentContext) {
            return objects.size();
        }

        @Override
        public Object getRowAt(int row) {
            return objects.get(row);
        }

        @Override
        public int getRowIndexOf(@NotNull Object rowObject) {
            return objects.indexOf(rowObject);
        }

        @Override
        public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
            DataObject dObj = objects.get(row);
            assert dObj != null;
            // Every column shows the object's localized label at the context's time range.
            return dObj.getLabel(componentContext.getLocale(), TimeRangeUtils.getSpecificTimeRange(componentContext));
        }

        @Override
        public String getHeader(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
            // No header text is supplied for the single column.
            return null;
        }
    }


    /**
     * Collapsible whose title is an i18n message formatted with headerArgument. The owner sets the
     * argument just before each render so the count stays current.
     */
    private static class CustomizedCollapsible extends Collapsible {

        private String headerArgument;

        public CustomizedCollapsible(@NotNull String parentPath, @NotNull String id, @Nullable I18n i18n, @NotNull String titleKey, @NotNull Component nested, @Nullable Component header, @Nullable String cssClass, boolean collapsed) {
            super(parentPath, id, i18n, titleKey, nested, header, cssClass, collapsed);
        }

        public void setHeaderArgument(@NotNull String headerArgument) {
            this.headerArgument = headerArgument;
        }

        @Override
        protected void renderTitle(@NotNull RenderContext renderContext) throws IOException {
            final Locale locale = renderContext.getLocale();
            final Writer out = renderContext.getOut();
            assert i18n != null : "This i18n should not be null";
            // headerArgument is null here if setHeaderArgument was never called.
            out.append("<label>").append(i18n.getHtmlString(locale, titleKey, new Object[]{headerArgument})).append("</label>");

            // The optional header component is placed at the title's right; every panel created
            // above passes null.
            if (header != null) {
                out.append("<div style=\"position: absolute; right: 2px; top: 0px;\">");
                header.render(renderContext);
                out.append("</div>");
            }
        }
    }
}
