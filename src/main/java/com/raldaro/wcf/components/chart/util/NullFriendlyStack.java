package com.raldaro.wcf.components.chart.util;

import java.util.ArrayList;

/**
 * A stack that holds null entries (a null stands for "no zoom on this level") and can look past
 * them: nonNullPeek returns the topmost entry that is not null, nonNullPosition where it stands.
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

    /** The position of the topmost entry that is not null, counted from the bottom (0), or -1 when there is none. */
    public int nonNullPosition() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) != null) {
                return i;
            }
        }
        return -1;
    }

    public int size() { return items.size(); }

    public boolean isEmpty() { return items.isEmpty(); }

    /** Same as isEmpty. */
    public boolean empty() { return items.isEmpty(); }

    public void clear() { items.clear(); }
}
