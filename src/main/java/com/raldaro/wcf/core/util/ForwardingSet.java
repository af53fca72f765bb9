/*
 * Wraps a set and passes each Set operation straight to it, so reads and changes act on the
 * wrapped set itself. Subclasses override single methods to change behaviour while the rest keep
 * forwarding.
 */
package com.raldaro.wcf.core.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A set that hands every call on to the set it wraps; subclasses override what they change.
 */
public class ForwardingSet<E> implements Set<E> {
    private final Set<E> delegate;

    /**
     * The parameter is a raw Set, so its element type is not checked against E here.
     */
    @SuppressWarnings("unchecked")
    public ForwardingSet(@NotNull Set delegate) {
        this.delegate = delegate;
    }

    public int size() { return delegate.size(); }
    public boolean isEmpty() { return delegate.isEmpty(); }
    public boolean contains(Object o) { return delegate.contains(o); }
    @NotNull public Iterator<E> iterator() { return delegate.iterator(); }
    @NotNull public Object[] toArray() { return delegate.toArray(); }
    @NotNull public <T> T[] toArray(@NotNull T[] a) { return delegate.toArray(a); }
    /**
     * add and addAll forward separately, so a subclass that changes add must also override addAll
     * to cover bulk additions.
     */
    public boolean add(E e) { return delegate.add(e); }
    public boolean remove(Object o) { return delegate.remove(o); }
    public boolean containsAll(@NotNull Collection<?> c) { return delegate.containsAll(c); }
    public boolean addAll(@NotNull Collection<? extends E> c) { return delegate.addAll(c); }
    public boolean retainAll(@NotNull Collection<?> c) { return delegate.retainAll(c); }
    public boolean removeAll(@NotNull Collection<?> c) { return delegate.removeAll(c); }
    public void clear() { delegate.clear(); }

    @Override
    public boolean equals(Object o) { return o == this || delegate.equals(o); }

    @Override
    public int hashCode() { return delegate.hashCode(); }

    @Override
    public String toString() { return delegate.toString(); }
}
