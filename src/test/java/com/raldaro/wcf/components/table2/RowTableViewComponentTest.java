/*
 * Drives the sample portal over HTTP and builds one row table in process, checking the markup or
 * filter results each step returns. The HTTP tests sign in, read a table's path from its page at
 * the table's constructor call, and then request that path's parts or post actions to it. The
 * session cookie carries the table state, so an action posted with it changes what later part
 * requests in the same session return. The last test instead builds the table from a hand-made
 * configuration and asks its advanced filter model which rows it accepts.
 */
package com.raldaro.wcf.components.table2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.components.ViewComponentHost;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.core.module.view.impl.ViewImpl;
import com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange;
import com.raldaro.wcf.portal.PortalServer;
import com.raldaro.wcf.portal.components.filter2.AdvancedFilter;
import com.raldaro.wcf.portal.components.table.AbstractAdvancedTableFilterModel;
import com.raldaro.wcf.portal.components.table.TableFilterModel;
import com.raldaro.wcf.portal.util.MinimumComponentContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The sample's row tables (system:sample.1 and .20): their rows can be selected, and the column customizer (its icon,
 * its popup, and the column details and export dialogs) changes the visible columns.
 */
public class RowTableViewComponentTest {

    @Test
    public void theRowsAreSelectableAndSelectAllSelectsThem() throws Exception {
        String cookie = PortalServer.signIn();
        // The path found on the page is prefixed with /fragment so that its parts and actions can
        // be requested directly.
        String table = "/fragment" + PortalViews.path(PortalViews.page(cookie, "system:sample.1"), "new TableViewComponent(");
        String rows = PortalViews.fragment(cookie, table + "?_part=rows", null);
        // Both halves are needed: every row is marked selectable and none is marked not
        // selectable.
        assertTrue(rows, rows.contains("selectable=\"true\"") && !rows.contains("selectable=\"false\""));

        // The answer is not read; the rows part is requested again afterwards to see the selection
        // the action left in the session.
        PortalViews.fragment(cookie, table, "_action=SELECT_ALL");
        rows = PortalViews.fragment(cookie, table + "?_part=rows", null);
        assertTrue(rows, rows.contains("addDynamicSelection("));
    }

    @Test
    public void theColumnCustomizerHidesAColumnAndItsDialogsOpen() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.1");
        // A row table that the portal's wizard did not build leaves portal editing off, so it shows its customizer.
        assertTrue(page, page.contains("_TableCustomizer\""));
        String table = "/fragment" + PortalViews.path(page, "new TableViewComponent(");
        String customizer = PortalViews.fragment(cookie, table + "?_part=popupCustomizer", null);
        assertTrue(customizer, customizer.contains("Show columns") && customizer.contains("node-id=\"item\""));

        // Built from the table path, e.g. "/fragment/p/t1" gives
        // "/fragment/p/t1/tableCustomizer/t1_tableCustomizerTree", since the tree's id ends with
        // the table's last path segment.
        String tree = table + "/tableCustomizer" + table.substring(table.lastIndexOf('/')) + "_tableCustomizerTree";
        // Reading the response code makes the connection send the request and wait for it before
        // the next step runs.
        PortalServer.request(tree, cookie, "_action=TOGGLE_SELECT_ITEM&nodeId=item&selected=false").getResponseCode();
        // Unchecking the node only marks the tree; the visible columns change once this action is
        // posted to the customizer, so the two steps must come in this order.
        PortalViews.fragment(cookie, table + "/tableCustomizer", "_action=CHANGE_VISIBLE_COLUMNS_ACTION");
        String rows = PortalViews.fragment(cookie, table + "?_part=rows", null);
        assertTrue(rows, rows.contains("column-id=\"name\""));
        assertFalse(rows, rows.contains("column-id=\"item\""));

        // The dialogs are checked on a second sample page, whose table offers column details and
        // export.
        String other = "/fragment" + PortalViews.path(PortalViews.page(cookie, "system:sample.20"), "new TableViewComponent(");
        String details = PortalViews.fragment(cookie, other + "?_part=columnsDetailsDialog", null);
        assertTrue(details, details.contains("<div class=\"title\">Choose the column details</div>"));
        String export = PortalViews.fragment(cookie, other + "?_part=exportDialog&type=csv", null);
        assertTrue(export, export.contains("<div class=\"title\">Choose the columns to export</div>"));
    }

    /** A rule of a table's advanced search on a column keeps the rows whose value matches, also once a new form loads it. */
    @Test
    public void anAdvancedSearchRuleOnAColumnKeepsTheRowsItMatches() throws Exception {
        // Only the server is started, with no sign-in, as this table is built and queried in
        // process rather than over HTTP.
        PortalServer.start();
        ViewImpl view = new ViewImpl("wcf.table.row-table", "hosts", false);
        ConfigDataObject config = ConfigDataUtils.createComponentConfig("wcf.table.row-table");
        config.set("rows", new ContextRuntimeValueImpl("hosts"));
        // The column is made with the value type of the "columns" property, so the list set below
        // holds objects of the type that property expects.
        ConfigDataObject column = new ConfigDataObjectImpl(config.getType().getProperty("columns").getValueType());
        column.set("id", "host");
        // Each cell's value is the current row itself, so row 0 holds "alpha" and row 1 holds
        // "beta".
        column.set("value", new ContextRuntimeValueImpl("currentRow"));
        config.set("columns", Arrays.asList(column));
        ConfigDataObject searching = config.getOrCreate("searchingConfiguration");
        searching.set("enabled", true);
        searching.set("enableAdvanceMode", true);
        view.setConfiguration(config);
        MinimumComponentContext data = new MinimumComponentContext(new CalendarAlignedTimeRange(CalendarAlignedTimeRange.Unit.day, 0, 0));
        // The "hosts" runtime value set as the table's rows reads this list from the context.
        data.getContext().put("hosts", Arrays.asList("alpha", "beta"));
        BaseRowTable table = (BaseRowTable) ViewComponentHost.build(view, data);
        // The original model is refreshed so that it holds the two rows before the filter is asked
        // about them.
        table.getTableState().getOriginalModel().refresh(data);
        AbstractAdvancedTableFilterModel model = (AbstractAdvancedTableFilterModel) ((TableFilterModel) table.getTableState().getFilterModel()).getAdvancedFilterModel();

        // The rule at index 0 tests the column with id "host" against the value "beta".
        Map<String, String> rule = new HashMap<String, String>();
        rule.put("rule", "0");
        rule.put("path", "host");
        rule.put("value", "beta");
        new AdvancedFilter("/table", model).processUpdateRule(ViewComponentHost.action(data, rule));
        // Row 0, "alpha", fails the rule and row 1, "beta", passes it.
        assertFalse(model.accept(data, 0));
        assertTrue(model.accept(data, 1));
        // a new form loads the rule from the query, and sets the query from it again
        new AdvancedFilter("/table", model).processToggleMatchSelection(ViewComponentHost.action(data, rule));
        assertFalse(model.accept(data, 0));
        assertTrue(model.accept(data, 1));
    }
}
