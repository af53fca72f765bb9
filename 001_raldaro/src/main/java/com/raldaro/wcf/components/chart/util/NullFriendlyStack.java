package com.raldaro.wcf.components.chart.util;

import java.util.ArrayList;

/**
 * A stack that holds null entries (a null stands for "no zoom on this level") and can look past
 * them: nonNullPeek returns the topmost entry that is not null.
 */
public class NullFriendlyStack<T> {
    private final ArrayList<T> items = new ArrayList<>();

    public void push(T item) { items.add(item); }

    /** Removes and returns the top entry, or null when the stack is empty. */
    public T pop() { return items.isEmpty() ? null : items.remove(items.size() - 1); }

    /** The top entry, or null when the stack is empty. */
    public T peek() { return items.isEmpty() ? null : items.get(items.size() - 1); }

    /** The topmost entry that is not null, or null when there is none. */
    public T nonNullPeek() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) != null) {
                return items.get(i);
            }
        }
        return null;
    }

    public void clear() { items.clear(); }
}
