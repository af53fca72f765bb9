/*
 * Checks that JSON.decode reads objects, arrays, literals and escaped strings, turns every number
 * into a Double and rejects trailing text. It also checks that text written by JSON.encode decodes
 * back to an equal map.
 */
package com.raldaro.forge.ui.core.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class JSONTest {

    @Test
    public void decodesObjectsArraysAndNumbersAsDoubles() throws Exception {
        // 1 decodes as 1.0 and -2.5e1 as -25.0, and the escaped quote in "a\"b" is unescaped.
        Map<?, ?> map = (Map<?, ?>) JSON.decode(new StringReader(" {\"id\":\"a\\\"b\", \"bounds\":{\"x0\":1}, \"l\":[true,null,-2.5e1]} "));
        assertEquals("a\"b", map.get("id"));
        assertEquals(1.0, ((Map<?, ?>) map.get("bounds")).get("x0"));
        assertEquals(Arrays.asList(true, null, -25.0), map.get("l"));
    }

    @Test(expected = ParseException.class)
    public void refusesTextAfterTheValue() throws Exception {
        // Whitespace is allowed after the value, but any other text fails the parse.
        JSON.decode(new StringReader("{} x"));
    }

    @Test
    public void encodedTextDecodesToTheSameValue() throws Exception {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("s", "line\n\"q\"");
        map.put("l", Arrays.asList(1.5, false));
        StringWriter out = new StringWriter();
        JSON.encode(out, map);
        // Map.equals compares entries, not map classes, and 1.5 already is a Double, so the
        // decoded map equals the original.
        assertEquals(map, JSON.decode(new StringReader(out.toString())));
    }
}
