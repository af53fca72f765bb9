/*
 * Wraps one inner map, picked once at construction, and forwards every Map call to it unchanged,
 * so key matching, ordering, equality, hashing and toString are whatever that inner map does. The
 * constructors that take a map copy its entries in through putAll once the inner map exists.
 */
package com.raldaro.wcf.datasupport.collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map whose String keys match without regard to case; with ordered set, it keeps the keys in
 * the order they were put.
 */
public class CaseInsensitiveMap<K, V> implements Map<K, V> {
  private final Map<K, V> map;

  public CaseInsensitiveMap() {
    this(false);
  }

  @SuppressWarnings("unchecked")
  public CaseInsensitiveMap(boolean ordered) {
    // The flag picks the inner implementation once; the field is final, so a map cannot switch
    // between ordered and unordered later.
    map = ordered ? new CaseInsensitiveLinkedMapImpl() : new CaseInsensitiveMapImpl();
  }

  public CaseInsensitiveMap(Map<? extends K, ? extends V> map) {
    this(false, map);
  }

  public CaseInsensitiveMap(boolean ordered, Map<? extends K, ? extends V> map) {
    // Delegating first builds the inner map, which must exist before putAll can copy entries into
    // it.
    this(ordered);
    putAll(map);
  }

  public int size() { return map.size(); }
  public boolean isEmpty() { return map.isEmpty(); }
  public boolean containsKey(Object key) { return map.containsKey(key); }
  public boolean containsValue(Object value) { return map.containsValue(value); }
  public V get(Object key) { return map.get(key); }
  public V put(K key, V value) { return map.put(key, value); }
  public V remove(Object key) { return map.remove(key); }
  public void putAll(Map<? extends K, ? extends V> m) { map.putAll(m); }
  public void clear() { map.clear(); }
  public Set<K> keySet() { return map.keySet(); }
  public Collection<V> values() { return map.values(); }
  public Set<Entry<K, V>> entrySet() { return map.entrySet(); }

  @Override
  public boolean equals(Object o) { return map.equals(o); }

  @Override
  public int hashCode() { return map.hashCode(); }

  @Override
  public String toString() { return map.toString(); }
}
