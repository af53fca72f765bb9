/*
 * Checks two helpers of the portal's wizards against real component configurations:
 * PortletUtils.assignMissingIds fills in column ids, and MetricsWrapper.checkViewForMode finds or
 * adds a nested view for a display mode. Both tests build their configurations by component id,
 * after the host has been started once for the class.
 */
package com.raldaro.wcf.components.portal.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import com.raldaro.wcf.components.ViewComponentHost;
import com.raldaro.wcf.components.portal.wrapper.MetricsWrapper;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The configurations the portal's wizards build: the ids that table columns get, and the nested
 * view a metrics portlet keeps for each display mode.
 */
public class PortletUtilsTest {

    @BeforeClass
    public static void loadConfigTypes() throws Exception {
        ViewComponentHost.start();
    }

    @Test
    public void columnsWithoutIdGetIdsThatNoColumnHas() {
        ConfigDataObject table = ConfigDataUtils.createComponentConfig("wcf.table.row-table");
        assertNotNull(table);
        ConfigDataObject named = column(table, "c2");
        // A null id and a blank one both count as missing.
        ConfigDataObject first = column(table, null);
        ConfigDataObject second = column(table, " ");
        table.set("columns", Arrays.asList(named, first, second));

        PortletUtils.assignMissingIds(table);

        // The given "c2" is kept; the first missing id gets c1, and the second skips the taken c2
        // and gets c3.
        assertEquals("c2", named.getString("id"));
        assertEquals("c1", first.getString("id"));
        assertEquals("c3", second.getString("id"));
    }

    @Test
    public void metricsPortletKeepsOneNestedViewForEachMode() {
        ConfigDataObject wrapper = ConfigDataUtils.createComponentConfig("wcf.metrics-wrapper");
        assertNotNull(wrapper);

        View plot = MetricsWrapper.checkViewForMode(null, wrapper, "wcf.table.row-table", "plot");
        View table = MetricsWrapper.checkViewForMode(null, wrapper, "wcf.table.row-table", "table");

        // Asking again for the mode plot gives back the same view instance rather than adding
        // another.
        assertSame(plot, MetricsWrapper.checkViewForMode(null, wrapper, "wcf.table.row-table", "plot"));
        assertEquals("wcf.table.row-table", table.getComponentId());
        List<ConfigDataObject> views = wrapper.getList("views");
        // There is one entry for each distinct mode, so the repeated plot request added nothing.
        assertEquals(2, views.size());
    }

    /**
     * Builds a column of the value type that the table's columns property declares, carrying the
     * given id, which may be null or blank.
     */
    private static ConfigDataObject column(ConfigDataObject table, String id) {
        ConfigDataObject column = new ConfigDataObjectImpl(table.getType().getProperty("columns").getValueType());
        column.set("id", id);
        return column;
    }
}
