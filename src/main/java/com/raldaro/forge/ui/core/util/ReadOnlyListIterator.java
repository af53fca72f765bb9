/*
 * Walks a list by index through get and size, which it reads again on each call, so changes made
 * to the list elsewhere show up during iteration. A single cursor sits between elements: next
 * reads at the cursor and then advances, previous steps back and then reads. Every mutator throws
 * UnsupportedOperationException.
 */
package com.raldaro.forge.ui.core.util;

import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

/**
 * A list iterator that reads the list through its get method and refuses to change it.
 */
public class ReadOnlyListIterator<E> implements ListIterator<E> {
    private final List<E> list;
    /**
     * Index of the element next would return. Example: at cursor 2, next returns element 2 and
     * leaves 3, and previous then returns element 2 again.
     */
    private int cursor;

    public ReadOnlyListIterator(@NotNull List<E> list) {
        this(list, 0);
    }

    public ReadOnlyListIterator(@NotNull List<E> list, int index) {
        // An index equal to size is accepted and starts past the last element, so only previous
        // can move.
        if (index < 0 || index > list.size()) {
            throw new IndexOutOfBoundsException("Index: " + index);
        }
        this.list = list;
        this.cursor = index;
    }

    public boolean hasNext() {
        return cursor < list.size();
    }

    public E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return list.get(cursor++);
    }

    public boolean hasPrevious() {
        return cursor > 0;
    }

    public E previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        return list.get(--cursor);
    }

    public int nextIndex() {
        return cursor;
    }

    public int previousIndex() {
        return cursor - 1;
    }

    public void remove() {
        throw new UnsupportedOperationException("The list is read-only");
    }

    public void set(E e) {
        throw new UnsupportedOperationException("The list is read-only");
    }

    public void add(E e) {
        throw new UnsupportedOperationException("The list is read-only");
    }
}
