/*
 * Keeps one TreeSet per key, ordered by a relevance comparator so the most relevant object sorts
 * first, and hands back only that first element when a set is read. The comparator wraps an
 * IndexPath, given to the four-argument constructor or set through the "relevanceKey" property,
 * and getImpl returns that same path. Sets are created on first use in getSetForKey under a lock
 * on the map. getSetForValue and getSetFromValue narrow a stored set to a singleton of its head.
 */
package com.raldaro.forge.ui.core.module.index;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.util.PathException;

import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An index which enforces the restriction that sets of objects stored therein
 * will only ever contain at most one element.  If more than one element maps to
 * the same key, they are sorted according to the relevance, and the most
 * relevant is kept.
 *
 * @param <T> the type of data object to be indexed
 */
public class CanonicalIndex<T extends Structure> extends SimpleIndex<T> {
  private static final Log LOG = LogFactory.getLog(CanonicalIndex.class);

  /**
   * Stays null after the no-argument constructor until setImpl receives "relevanceKey".
   */
  private RelevanceComparator<Structure> comparator;

  public static final Type TYPE = NamespaceLoader.getType("CanonicalIndex");

  /**
   * Default constructor.
   */
  public CanonicalIndex() {
    super(TYPE);
  }

  public CanonicalIndex(@NotNull String name, @NotNull Type type, @NotNull IndexPath relevanceKey, @NotNull IndexPath... keys) {
    super(TYPE, name, type, keys);
    comparator = new RelevanceComparator<Structure>(relevanceKey);
  }

  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
    if ("relevanceKey".equals(propertyName)) {
      return comparator.relevancePath;
    } else {
      return super.getImpl(property, propertyName, locale);
    }
  }

  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("relevanceKey".equals(propertyName)) {
      // Rejected here because the comparator evaluates this path on every comparison.
      if (value == null) {
        throw new IllegalArgumentException("Relevance Key must not be null");
      }
      IndexPath key = (IndexPath) value;
      // Only sets created after this point use the new path; existing TreeSets keep the comparator
      // object they were built with.
      comparator = new RelevanceComparator<Structure>(key);
    } else {
      super.setImpl(property, propertyName, value);
    }
  }

  @Override
  protected Set<Structure> getSetForKey(@Nullable Object key, @NotNull Map<Object, Object> map) {
    // Locking the map keeps two threads asking for the same missing key from each creating and
    // putting a separate set.
    synchronized (map) {
      Set<Structure> set = (Set<Structure>) map.get(key);
      if (set == null) {
        // TreeSet treats elements that compare as 0 as the same element, so a second object with
        // the same relevance as one already stored (5 and 5) is not added and the first one stays.
        set = new TreeSet<Structure>(comparator);
        map.put(key, set);
      }
      return set;
    }
  }

  @Nullable
  protected Set<T> getSetForValue(@NotNull Map<Object, Object> map, @NotNull Object value) {
    Set<T> tmp = (Set<T>) map.get(value);
    // Returns null for an absent key, an empty set for an empty one, else a singleton of the head;
    // with relevances 3 and 7 stored, the object with 7 is returned.
    return tmp == null ? null : (tmp.isEmpty() ? Collections.<T>emptySet() : Collections.singleton(tmp.iterator().next()));
  }

  @NotNull
  protected Set<T> getSetFromValue(@NotNull Object value) {
    Set<T> tmp = (Set<T>) value;
    // Same narrowing as getSetForValue, applied to a value that must already be a Set.
    return tmp.isEmpty() ? Collections.<T>emptySet() : Collections.singleton(tmp.iterator().next());
  }

  private static class RelevanceComparator<T extends Structure> implements Comparator<T> {
    protected final IndexPath relevancePath;

    public RelevanceComparator(@NotNull IndexPath path) {
      this.relevancePath = path;
    }

    public int compare(T o1, T o2) {
      int r1 = getRelevance(o1);
      int r2 = getRelevance(o2);
      // So that the set is ordered with most relevant first
      return r2 - r1;
    }

    private int getRelevance(T obj) {
      try {
        // The path must yield an Integer; null counts as 0, and a PathException is logged and also
        // counts as 0.
        Integer i = (Integer) relevancePath.evaluate(obj);
        return i == null ? 0 : i;
      } catch (PathException dse) {
        LOG.error("Invalid object in canonical map " + obj, dse);
        return 0;
      }
    }
  }
}
