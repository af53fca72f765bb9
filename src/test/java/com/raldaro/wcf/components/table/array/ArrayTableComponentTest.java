/*
 * Builds wcf.array-table views in-process from hand-made configuration objects, with column values
 * bound to lists in a MinimumComponentContext. Each table is rendered through an AjaxArrayTable
 * and checked by the order of strings in the HTML. Actions go straight to handleAction as
 * parameter maps: "num" carries the table's guid, "col" and "sortReverse" request a sort, and
 * "row" selects a shown row. The context is shared state: it is read for values and written by
 * selection.
 */
package com.raldaro.wcf.components.table.array;

import com.raldaro.wcf.components.ViewComponentHost;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl;
import com.raldaro.wcf.core.module.view.impl.ViewImpl;
import com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange;
import com.raldaro.wcf.portal.util.MinimumComponentContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * An array table view renders the value lists of its columns; its header links sort it, and a selected row gives its values.
 */
public class ArrayTableComponentTest {

    /** An object of the type of the property of the configuration, with the values given. */
    private static ConfigDataObject item(ConfigDataObject parent, String property, Object... keysAndValues) {
        // The new object takes the value type of the named property on the parent's type, so the
        // parent must declare that property. Arguments alternate key and value: ("id", "name",
        // "header", h) sets id to "name" and header to h. An odd count throws at keysAndValues[i +
        // 1], and a key that isn't a String throws on the cast.
        ConfigDataObject item = new ConfigDataObjectImpl(parent.getType().getProperty(property).getValueType());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            item.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return item;
    }

    @Test
    public void theTableShowsItsColumnsSortsOnAHeaderClickAndSelectsTheRowShown() throws Exception {
        ViewComponentHost.start();
        ViewImpl view = new ViewImpl("wcf.array-table", "hosts", false);
        ConfigDataObject config = ConfigDataUtils.createComponentConfig("wcf.array-table");
        ConfigDataObject group = item(config, "groups", "header", new StringRuntimeValueImpl("Servers"));
        ConfigDataObject name = item(group, "columns", "id", "name", "header", new StringRuntimeValueImpl("Host"),
                "values", new ContextRuntimeValueImpl("hosts"));
        // The name column sorts by its own values only.
        name.set("sort-order", Arrays.asList(item(name, "sort-order", "column-id", "name")));
        ConfigDataObject load = item(group, "columns", "id", "load", "header", new StringRuntimeValueImpl("Load"),
                "values", new ContextRuntimeValueImpl("loads"));
        group.set("columns", Arrays.asList(name, load));
        config.set("groups", Arrays.asList(group));
        // On row selection, the shown row's entry of the "hosts" list is put in the context under
        // "host".
        config.set("selection-context", Arrays.asList(item(config, "selection-context", "name", "host", "value", new ContextRuntimeValueImpl("hosts"))));
        view.setConfiguration(config);
        MinimumComponentContext data = new MinimumComponentContext(new CalendarAlignedTimeRange(CalendarAlignedTimeRange.Unit.day, 0, 0));
        // The lists pair up by index: gamma with 7, alpha with 3, beta with 5.
        data.getContext().put("hosts", Arrays.asList("gamma", "alpha", "beta"));
        data.getContext().put("loads", Arrays.asList(7, 3, 5));
        ArrayTableComponent table = (ArrayTableComponent) ViewComponentHost.build(view, data);
        AjaxArrayTable ajax = new AjaxArrayTable(table, ViewComponentHost.container(data));

        String unsorted = ViewComponentHost.render(ajax, data);
        assertTrue(unsorted, unsorted.contains("Servers"));
        assertTrue(unsorted, unsorted.indexOf("Host") < unsorted.indexOf("Load"));
        // Before any action, rows appear in list order.
        assertTrue(unsorted, unsorted.indexOf("gamma") < unsorted.indexOf("alpha"));
        assertTrue(unsorted, unsorted.indexOf("alpha") < unsorted.indexOf("beta"));
        assertTrue(unsorted, unsorted.indexOf("gamma") < unsorted.indexOf(">7<"));

        Map<String, String> parameters = new HashMap<String, String>();
        // col 0 is the first column in the group, name, and sortReverse "N" asks for ascending
        // order.
        parameters.put("num", table.getGuid());
        parameters.put("col", "0");
        parameters.put("sortReverse", "N");
        table.handleAction(ViewComponentHost.action(data, parameters), null);
        String sorted = ViewComponentHost.render(ajax, data);
        assertTrue(sorted, sorted.indexOf("alpha") < sorted.indexOf("beta"));
        assertTrue(sorted, sorted.indexOf("beta") < sorted.indexOf("gamma"));
        // alpha now comes before its own load, 3, so the loads moved with their hosts.
        assertTrue(sorted, sorted.indexOf("alpha") < sorted.indexOf(">3<"));

        // the first row shown is now the second of the lists: selecting it puts that row's host in the context
        parameters.clear();
        parameters.put("num", table.getGuid());
        parameters.put("row", "0");
        table.handleAction(ViewComponentHost.action(data, parameters), null);
        // alpha sits at list index 1, so this confirms the row index counts shown rows, not list
        // positions.
        assertEquals("alpha", data.getContext().get("host"));
    }

    /** A sort on two keys orders by the first, the second only on a tie; a row of the multiple selection stays checked. */
    @Test
    public void aSortOnTwoKeysOrdersByTheFirstAndTheSelectedRowStaysChecked() throws Exception {
        ViewComponentHost.start();
        ViewImpl view = new ViewImpl("wcf.array-table", "loads", false);
        ConfigDataObject config = ConfigDataUtils.createComponentConfig("wcf.array-table");
        ConfigDataObject group = item(config, "groups");
        ConfigDataObject name = item(group, "columns", "id", "name", "header", new StringRuntimeValueImpl("Host"),
                "values", new ContextRuntimeValueImpl("hosts"));
        ConfigDataObject load = item(group, "columns", "id", "load", "header", new StringRuntimeValueImpl("Load"),
                "values", new ContextRuntimeValueImpl("loads"));
        // The load column sorts by load, then by name.
        load.set("sort-order", Arrays.asList(item(load, "sort-order", "column-id", "load"), item(load, "sort-order", "column-id", "name")));
        group.set("columns", Arrays.asList(name, load));
        config.set("groups", Arrays.asList(group));
        config.set("rows", new ContextRuntimeValueImpl("hosts"));
        // Hosts found in the "picked" list start out checked. The batch button is labelled Apply.
        config.set("multiple-selection-rows", new ContextRuntimeValueImpl("picked"));
        config.set("multiple-selection-batch-button", new StringRuntimeValueImpl("Apply"));
        view.setConfiguration(config);
        MinimumComponentContext data = new MinimumComponentContext(new CalendarAlignedTimeRange(CalendarAlignedTimeRange.Unit.day, 0, 0));
        data.getContext().put("hosts", Arrays.asList("gamma", "alpha", "beta"));
        data.getContext().put("loads", Arrays.asList(3, 7, 5));
        data.getContext().put("picked", Arrays.asList("alpha"));
        ArrayTableComponent table = (ArrayTableComponent) ViewComponentHost.build(view, data);
        AjaxArrayTable ajax = new AjaxArrayTable(table, ViewComponentHost.container(data));

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("num", table.getGuid());
        // col 1 is load, the second column of the group. Ascending order gives gamma 3, beta 5,
        // alpha 7.
        parameters.put("col", "1");
        parameters.put("sortReverse", "N");
        table.handleAction(ViewComponentHost.action(data, parameters), null);
        String sorted = ViewComponentHost.render(ajax, data);
        assertTrue(sorted, sorted.indexOf("gamma") < sorted.indexOf("beta") && sorted.indexOf("beta") < sorted.indexOf("alpha"));
        // Checkbox names follow shown order from 0, so chkb2 is alpha, now third, and chkb1 is
        // beta, which is not picked.
        assertTrue(sorted, sorted.contains("name=\"chkb2\" value=\"true\" checked=\"true\"") && !sorted.contains("chkb1\" value=\"true\" checked"));
    }
}
