package com.raldaro.forge.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raldaro.forge.ui.core.util.ActionHandler;

import org.junit.Test;

/**
 * The lookup of a forge view's handler of a client action.
 */
public class ServletUtilsTest {

    /** A view whose handler is overridden without the annotation, as TreeTable's rowClicked is. */
    public static class Base {
        @ActionHandler
        public void rowClicked(Object row) {
        }

        public void helper() {
        }
    }

    public static class Derived extends Base {
        @Override
        public void rowClicked(Object row) {
        }
    }

    @Test
    public void anOverrideIsFoundThroughTheAnnotatedMethodAndAPlainMethodIsNoHandler() throws Exception {
        assertEquals("rowClicked", ServletUtils.getHandler("rowClicked", new Derived()).getName());
        assertNull(ServletUtils.getHandler("helper", new Derived()));
    }
}
