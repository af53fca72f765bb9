/*
 * Renders a table component as HTML for an Ajax request. The table comes from the view component's
 * configured table and has its data loaded first. If the table cannot be obtained or its data
 * fails to load, a localized error paragraph is written instead. Otherwise the table and its data
 * are stored back on the component, and filter attributes are set on the render context, or
 * cleared when no filter column exists. The subclass hook printAboveTable then runs, and the table
 * renders itself.
 */
package com.raldaro.wcf.components.table;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * AjaxTable renders a table. It gets the module-populated
 * {@link TableData} and passes it to the {@link Table} object for rendering.
 * 
 */
public class AjaxTable extends BaseAjaxDelegate<TableComponent> {
    /**
     * Logger for this class.
     */
    private static final Log LOG = LogFactory.getLog(AjaxTable.class);

    /**
     * Constructor
     * 
     * @param viewComponent The {@link TableComponent} this delegate wrapping.
     * @param container The {@link Container}.
     */
    public AjaxTable(TableComponent viewComponent, Container container) {
        super(viewComponent, container);
    }

    /**{@inheritDoc} */
    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();

        // Clear any table left from an earlier render, so that a failed render leaves the
        // component with no table rather than a stale one.
        viewComponent.table = null;

        Table table = viewComponent.getConfiguredTable();

        if (table != null) {
            try {
                // Loading can throw RuntimeValueException. The data is copied to the component
                // only after a successful load.
                table.checkTableDataLoaded(renderContext);
                viewComponent.tableData = table.tableData;
            } catch (RuntimeValueException e) {
                LOG.error("Can't load table", e);
                // A load failure is handled the same way as a missing configuration: both reach
                // the error paragraph below.
                table = null;
            }
        }

        if (table == null) {
            out.write("<p class='errorMessage'>");
            out.write(getI18n().getString(renderContext.getLocale(), "table.renderFail"));
            out.write("</p>");
            // Returning here leaves viewComponent.table null, because of the reset above.
            return;
        }

        viewComponent.table = table;
        // The table holds a reference back to this delegate, so this must happen before render.
        table.setAjaxComponent(this);

        TableData myTableData = table.getTableData();
        int filterColumn = myTableData.getFilterColumn();
        // A filter column of -1 means filtering is off. Any other value is used as an index into
        // the header row.
        if (filterColumn != -1) {
            String filterValue = this.viewComponent.currentFilterValue;
            if (filterValue == null) {
                // A null filter value becomes an empty string, so the filter text attribute is
                // always a String.
                filterValue = "";
            }
            DataPoint[] headers = myTableData.getHeaders();
            String filterColumnName = "";
            // The header name is read only when the index is in range and the header cell is
            // non-null. Otherwise the column name stays empty. The value is cast to String, so a
            // header of another type would throw ClassCastException.
            if (headers != null && headers.length > filterColumn && headers[filterColumn] != null) {
                filterColumnName = (String) headers[filterColumn].getValue(renderContext);
            }
            renderContext.setAttribute("filterText", filterValue);
            renderContext.setAttribute("filterColumn", filterColumnName);
            renderContext.setAttribute("filterInputSize", myTableData.getFilterInputSize());
        } else {
            // The attributes are removed rather than left alone, so values set for an earlier
            // filtered table on the same context do not carry over.
            renderContext.removeAttribute("filterText");
            renderContext.removeAttribute("filterColumn");
            renderContext.removeAttribute("filterInputSize");
        }
        printAboveTable(renderContext, table);
        // Render units are reset to null before every render.
        table.setRenderUnits(null);
        table.render(renderContext);
    }

    /**
     * Prints text above the table.
     * 
     * @param renderContext The context of the render.
     * @param table The table being rendered.
     * @throws IOException on Error
     */
    protected void printAboveTable(RenderContext renderContext, Table table) throws IOException {

    }
}
