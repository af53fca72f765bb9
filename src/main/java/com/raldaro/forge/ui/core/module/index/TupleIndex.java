package com.raldaro.forge.ui.core.module.index;

import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.index.Index;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * An index which is keyed on a list of keys.  Instead of creating a
 * multi-layered nested index, this index assumes that all of the key elements
 * have the same cardinality, and then ties the elements together. For example,
 * if an object has five elements in key A, and five in key B, then the pair
 * elements A0/B0, A1/B1, ..., A4/B4 are used.
 *
 * @param <T> the type of data object to index
 */
public class TupleIndex<T extends Structure> extends Index<T> {
  public static final Type TYPE = NamespaceLoader.getType("TupleIndex");
  private static final Log LOG = LogFactory.getLog(TupleIndex.class);

  /**
   * Construct a tuple index with a nominated name and key.
   *
   * @param name The name of the index.
   * @param type the type of objects to index
   * @param keys The key (a list of paths).
   */
  public TupleIndex(@NotNull String name, @NotNull Type type, @NotNull IndexPath... keys) {
    super(TYPE, name, type, keys);
  }

  @NotNull
  protected List<Set<Structure>> getSets(@NotNull Structure dataObject) {
    int size = keys.size();
    // Every list-valued key must have the same number of elements. Their i-th elements are joined
    // into one tuple.
    List<?>[] tuples = new List[size];
    int count = -1;
    for (int i = 0; i < size; ++i) {
      if (keyIsList[i]) {
        List<?> list = (List<?>) evaluatePath(i, dataObject);
        if (list == null) list = Collections.emptyList();
        if (list != null) {
          if (count == -1) {
            count = list.size();
          } else if (count != list.size()) {
            LOG.warn("Trying to add invalid object " + dataObject.toString()
                + " to index " + name + ": number of items in key " + keys.get(i)
                + " (" + list.size() + ") different from previous keys (" + count + ")");
            // On a size mismatch, count is set to 0 and the object is indexed nowhere.
            count = 0;
            break;
          }
          tuples[i] = list;
        }
      }
    }
    // This also applies when no key is a list (count stays -1) or the lists are empty. In both
    // cases the object is not indexed.
    if (count <= 0) return Collections.emptyList();

    for (int i = 0; i < size; ++i) {
      if (!keyIsList[i]) {
        // Single-valued keys are repeated once per tuple. For example, with count 3, the value k
        // becomes [k, k, k].
        tuples[i] = Collections.nCopies(count, evaluatePath(i, dataObject));
      }
    }

    int last = size - 1;
    List<Set<Structure>> sets = new ArrayList<Set<Structure>>();
    // One set per tuple position. For example, A=[a0, a1] and B=[b0, b1] give sets under a0/b0 and
    // a1/b1.
    for (int i = 0; i < count; ++i) {
      Map<Object, Object> map = items;
      for (int j = 0; j < last; ++j) {
        map = getMapForKey(tuples[j].get(i), map);
      }
      sets.add(getSetForKey(tuples[last].get(i), map));
    }

    return sets;
  }
}
