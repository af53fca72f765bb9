/*
 * Checks how the table model support turns a table configuration into columns, groups and
 * top-level elements. Configurations are dynamic proxies backed by a map, so each test states only
 * the keys that initColumns reads. The first test traces how the table's column order places
 * groups and loose columns and numbers the columns in that order; the second shows that a column
 * with an iterator is dropped when no context is given.
 */
package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class TableViewComponentModelSupportTest {

    /** A configuration that answers get, getString and getList from a map (absent lists are empty). */
    static ConfigDataObject config(final Object... keysAndValues) {
        final Map<String, Object> values = new HashMap<String, Object>();
        // Arguments come in key-value pairs; an odd count fails on the last key, and a repeated
        // key keeps its later value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return (ConfigDataObject) Proxy.newProxyInstance(ConfigDataObject.class.getClassLoader(),
                new Class<?>[] {ConfigDataObject.class}, (proxy, method, args) -> {
                    // Any call answers the value stored under its first argument, a call with no
                    // arguments looks up the null key, and a key not in the map answers null.
                    Object value = values.get(args == null ? null : args[0]);
                    if (method.getName().equals("getList")) {
                        // Absent lists answer empty rather than null, so "groups" and
                        // "columnOrder" can be left out of a configuration.
                        return value == null ? Collections.emptyList() : value;
                    }
                    return value;
                });
    }

    @Test
    public void groupsHoldTheColumnsTheyOrderAndTheTopLevelFollowsTheTableOrder() throws Exception {
        ConfigDataObject a = config("id", "a");
        ConfigDataObject b = config("id", "b");
        // The padded id still matches "c" in the column order and comes back as "c" below, so
        // column ids are trimmed.
        ConfigDataObject c = config("id", " c ");
        ConfigDataObject g = config("id", "g", "columnOrder", Arrays.asList("b"));
        // Tracing the order: "c" and "g" come first as listed, "a" is not listed and follows, and
        // "b" sits inside group "g", so the columns are numbered c 0, b 1, a 2.
        ConfigDataObject table = config("columns", Arrays.asList(a, b, c), "groups", Arrays.asList(g),
                "columnOrder", Arrays.asList("c", "g"));

        TableViewComponentModelSupport support = new TableViewComponentModelSupport(null);
        support.initColumns(null, table);

        List<VCElement> top = support.getTopLevelElements();
        assertEquals(Arrays.asList("c", "g", "a"), Arrays.asList(top.get(0).getId(), top.get(1).getId(), top.get(2).getId()));
        VCGroupElement group = (VCGroupElement) support.getAllColumnElements().get("g");
        assertEquals(1, group.getChildren().size());
        assertSame(support.getColumn(1), group.getChildren().get(0));
        assertSame(group, support.getColumn(1).getParentGroup());
        assertEquals(1, support.getColumn(1).getIndex());
        assertSame(b, support.getColumns().get(1));
        // the model's columns stand in the table's order, as the table state numbers them
        assertSame(c, support.getColumns().get(0));
        assertEquals(2, support.getColumn(2).getIndex());
        assertSame(a, support.getColumns().get(2));
    }

    @Test
    public void iteratorColumnsAreLeftOutWithoutAContext() throws Exception {
        ConfigDataObject a = config("id", "a");
        // The iterator is a runtime value proxy that answers null to every call.
        ConfigDataObject it = config("id", "it", "iterator",
                Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {com.raldaro.wcf.core.module.runtimevalue.RuntimeValue.class}, (p, m, args) -> null));
        TableViewComponentModelSupport support = new TableViewComponentModelSupport(null);
        // With a null context the iterator column is left out, so only "a" remains as a column and
        // as a top-level element.
        support.initColumns(null, config("columns", Arrays.asList(a, it)));

        assertEquals(1, support.getColumns().size());
        assertEquals(1, support.getTopLevelElements().size());
        assertTrue(support.getIteratorColumnObjects().isEmpty());
    }
}
