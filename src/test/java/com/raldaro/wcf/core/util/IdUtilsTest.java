/*
 * Checks how IdUtils picks the next free window id and turns module and user names into ids and a
 * Groovy package.
 */
package com.raldaro.wcf.core.util;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class IdUtilsTest {

    @Test
    public void nextIdIsTheFirstFreeNumber() {
        Map<String, Object> windows = new HashMap<String, Object>();
        windows.put("1", null);
        windows.put("3", null);
        assertEquals("2", IdUtils.getNextId(windows));
    }

    @Test
    public void groovyPackageIsAValidStatementForTheModule() {
        // The colon becomes a dot, the letters go lower case, and the space comes out as 20.
        assertEquals("package system.my20module;", IdUtils.getGroovyPackageFromModule("system:My Module"));
        assertEquals("user:bob", IdUtils.getUserModuleId("bob"));
    }
}
