/*
 * Keeps its strings as keys of an ordered CaseInsensitiveMap with Boolean.TRUE values, so that map
 * decides matching and iteration order and this class only turns set calls into map calls.
 */
package com.raldaro.wcf.datasupport.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A set of Strings that match without regard to case, in the order they were added.
 */
public class CaseInsensitiveSet extends AbstractSet<String> {
  private final Map<String, Boolean> map = new CaseInsensitiveMap<String, Boolean>(true);

  public CaseInsensitiveSet() {
  }

  public CaseInsensitiveSet(Collection<String> values) {
    addAll(values);
  }

  @Override
  public boolean add(String value) { return map.put(value, Boolean.TRUE) == null; }
  @Override
  public boolean contains(Object value) { return map.containsKey(value); }
  @Override
  public boolean remove(Object value) { return map.remove(value) != null; }
  @Override
  public Iterator<String> iterator() { return map.keySet().iterator(); }
  @Override
  public int size() { return map.size(); }
}
