/*
 * Pushes one value under two nulls and checks that peek sees the top null while nonNullPeek and
 * nonNullPosition find the value at index 0. Once the stack is emptied, popping gives null and the
 * position reads -1.
 */
package com.raldaro.wcf.components.chart.util;

import org.junit.Test;

import static org.junit.Assert.*;

public class NullFriendlyStackTest {

    @Test
    public void nonNullPeekLooksPastTheNullLevels() {
        NullFriendlyStack<String> stack = new NullFriendlyStack<String>();
        stack.push("zoom 1");
        stack.push(null);
        stack.push(null);

        assertNull(stack.peek());
        assertEquals("zoom 1", stack.nonNullPeek());
        assertEquals(0, stack.nonNullPosition());
        assertEquals(3, stack.size());
        stack.pop();
        stack.pop();
        stack.pop();
        assertNull(stack.pop());
        assertNull(stack.nonNullPeek());
        assertEquals(-1, stack.nonNullPosition());
        assertTrue(stack.empty());
    }
}
