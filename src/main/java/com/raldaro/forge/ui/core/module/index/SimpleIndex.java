/*
 * Files an object into nested maps, one level per key, where the last key's level holds sets.
 * getSets evaluates each key on the object, and a list-valued key branches once per item, so the
 * object lands in the set for every combination of its key values. It relies on items, keys,
 * evaluatePath, getMapForKey and getSetForKey from Index, and CanonicalIndex changes only how sets
 * are created.
 */
package com.raldaro.forge.ui.core.module.index;

import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.index.Index;
import com.raldaro.forge.ui.core.data.index.IndexKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleIndex<T extends Structure> extends Index<T> {
  protected SimpleIndex(@NotNull Type type) {
    super(type);
  }

  public SimpleIndex(@NotNull final Type type, @NotNull final String name, @NotNull final Type targetType, @NotNull final IndexKey... keys) {
    super(type, name, targetType, keys);
  }

  /**
   * Collects the sets of the index map into which the given object belongs,
   * one for each combination of its key values.
   *
   * @param dataObject The DataObject to evaluate.
   * @return The list of sets
   */
  @NotNull
  protected List<Set<Structure>> getSets(@NotNull Structure dataObject) {
    // The walk starts from the root map alone.
    List<Map<Object, Object>> maps = Collections.singletonList(items);
    // Every key but the last selects maps; keys must be non-empty, since last would otherwise be
    // -1.
    int last = keys.size() - 1;
    for (int i = 0; i < last; ++i) {
      Object key = evaluatePath(i, dataObject);
      List<Map<Object, Object>> tmp = new ArrayList<Map<Object, Object>>();
      // With key 0 giving [a, b] and key 1 giving c, this level yields items[a] and items[b], and
      // the sets are [a][c] and [b][c]; an empty list yields no maps and so no sets.
      if (key instanceof List<?>) {
        for (Object item : ((List<?>) key)) {
          addMapsForKey(item, maps, tmp);
        }
      } else {
        addMapsForKey(key, maps, tmp);
      }
      // Each level replaces the list of maps; a null key is passed on as the map key itself.
      maps = tmp;
    }

    List<Set<Structure>> sets = new ArrayList<Set<Structure>>();
    Object key = evaluatePath(last, dataObject);
    if (key instanceof List<?>) {
      for (Object item : ((List<?>) key)) {
        addSetsForKey(item, maps, sets);
      }
    } else {
      addSetsForKey(key, maps, sets);
    }

    return sets;
  }

  private static void addMapsForKey(@Nullable Object key, @NotNull List<Map<Object, Object>> maps, @NotNull List<Map<Object, Object>> result) {
    for (Map<Object, Object> map : maps) {
      result.add(getMapForKey(key, map));
    }
  }

  private void addSetsForKey(@Nullable Object key, @NotNull List<Map<Object, Object>> maps, @NotNull List<Set<Structure>> sets) {
    for (Map<Object, Object> map : maps) {
      sets.add(getSetForKey(key, map));
    }
  }
}
