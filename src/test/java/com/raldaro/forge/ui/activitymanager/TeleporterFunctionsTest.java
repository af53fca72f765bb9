/*
 * Checks that TeleporterFunctions turns a browse tree path into a scope path, renders it as names
 * and cuts it back to a parent trail. The tree path holds a Solution, a plain string and a Host
 * structure.
 */
package com.raldaro.forge.ui.activitymanager;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.ForgeTestTypes;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.SimpleNamespace;
import com.raldaro.forge.ui.core.data.SimpleWritable;
import com.raldaro.forge.ui.core.data.StandardType;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

import static org.junit.Assert.*;

public class TeleporterFunctionsTest {
    @Test
    public void movesFromATreePathToAScopePathAndBackUpItsTrail() {
        ForgeTestTypes.install();
        SimpleWritable solution = new SimpleWritable((Type) NameRegistry.getObject("forge.ui.main.Solution"));
        solution.set("title", "Plant");
        SimpleNamespace ns = ForgeTestTypes.namespace(StandardType.ROOT, "teleportertest");
        SimpleWritable host = new SimpleWritable(ForgeTestTypes.type(ns, "Host", "name"));
        host.set("name", "host1");

        DataList<BrowseNodeWritable> treePath = new ArrayDataList<BrowseNodeWritable>(StandardType.OBJECT_LIST);
        // The middle node holds a string rather than a structure, to check that the scope path
        // leaves it out.
        for (Object data : new Object[]{solution, "a folder", host}) {
            BrowseNodeWritable node = new BrowseNodeWritable();
            node.set("nodeData", data);
            treePath.add(node);
        }

        DataList<?> scopePath = TeleporterFunctions.getScopePathFromTreePath(treePath);
        // Only the structure nodes remain: the solution and the host, in tree order.
        assertEquals(Arrays.<Structure>asList(solution, host), scopePath);
        // The solution is shown by its "title" and the host by its "name".
        assertEquals("[Plant, host1]", TeleporterFunctions.objectName(scopePath, Locale.ROOT));
        // Index 0 keeps the trail up to and including the first element, so only the solution is
        // left.
        assertEquals(Arrays.asList(solution),
                TeleporterFunctions.constructScopePathFromParentTrail(scopePath, 0));
    }
}
