package com.raldaro.wcf.core.util.collections;

import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Iterates the entries of a map as pairs of key and value, for the binding's marshallers.
 */
public class PairIterator<K, V> implements Iterator<Pair<K, V>> {
    private final Iterator<Map.Entry<K, V>> entries;

    public PairIterator(@NotNull Map<K, V> map) {
        this.entries = map.entrySet().iterator();
    }

    public boolean hasNext() {
        return entries.hasNext();
    }

    public Pair<K, V> next() {
        Map.Entry<K, V> entry = entries.next();
        return new Pair<K, V>(entry.getKey(), entry.getValue());
    }

    public void remove() {
        entries.remove();
    }
}
