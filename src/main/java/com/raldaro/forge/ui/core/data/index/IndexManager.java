package com.raldaro.forge.ui.core.data.index;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the indexes under the key "<namespace resolvable path>:<index name>" of each index's
 * target type. Every access to the map is synchronized on the map itself. Object add and remove
 * calls therefore run one at a time, and cannot overlap a change to the set of indexes.
 */
public class IndexManager {
    private final Map<String, Index<? extends Structure>> indexes = new HashMap<String, Index<? extends Structure>>();

    /**
     * Add all the indexes declared in the given type. This means reading the property indexes of the given type.
     *
     * @param type        the type in which to look for indexed fields.
     * @param classLoader the class loader to assign to each index.
     */
    public void addTypeIndexes(@NotNull Type type, @NotNull ClassLoader classLoader) {
        Property indexesProperty = type.getType().getProperty("indexes");
        if (indexesProperty != null) {
            // The cast is unchecked. A property value that is not a list of indexes fails with
            // ClassCastException here or inside the loop.
            @SuppressWarnings("unchecked") List<Index<?>> typeIndexes = (List<Index<?>>) type.get(indexesProperty);
            if (typeIndexes != null) {
                for (Index<?> index : typeIndexes) {
                    // The target type must be set before addIndex, because the index key is built
                    // from the target type's namespace.
                    index.setTargetType(type);
                    index.setClassLoader(classLoader);
                    addIndex(index);
                }
            }
        }
    }

    /**
     * Remove the indexes of the given type. This means reading the property indexes of the given type.
     *
     * @param type the type whose indexes to remove.
     */
    public void removeTypeIndexes(@NotNull Type type) {
        Property indexesProperty = type.getType().getProperty("indexes");
        if (indexesProperty != null) {
            @SuppressWarnings("unchecked") List<Index<?>> typeIndexes = (List<Index<?>>) type.get(indexesProperty);
            if (typeIndexes != null) {
                for (Index<?> index : typeIndexes) {
                    // Rebuilds the key the same way addIndex does. Removal only works if the
                    // target type has not changed since the index was added.
                    removeIndex(index.getTargetType().getNamespace().getResolvablePath() + ':' + index.getName());
                }
            }
        }
    }

    public void addIndex(@NotNull Index<? extends Structure> index) {
        synchronized (indexes) {
            String id = index.getTargetType().getNamespace().getResolvablePath() + ':' + index.getName();
            // This is only an assertion. With assertions disabled, a second index with the same
            // key replaces the first one silently.
            assert !indexes.containsKey(id) : "Duplicated index identifier " + id;
            indexes.put(id, index);
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    /**
     * Get the index with the given identifier.
     *
     * @param id the identifier of the index to return.
     * @param <T> the type of object that this index manages.
     * @return the requested index, or null if it doesn't exist.
     */
    public <T extends Structure> Index<T> getIndex(@NotNull String id) {
        synchronized (indexes) {
            return (Index<T>) indexes.get(id);
        }
    }

    /**
     * Remove from the set of managed indexes the index with the given identifier.
     *
     * @param id the index identifier.
     */
    public void removeIndex(@NotNull String id) {
        synchronized (indexes) {
            indexes.remove(id);
        }
    }

    /**
     * Add the given newly instantiated object to all the indexes that match it.
     *
     * @param dataObject the object to add to the matching indexes.
     */
    public void addObject(@NotNull Structure dataObject) {
        synchronized (indexes) {
            for (Index<? extends Structure> index : indexes.values()) {
                if (index.matchesConditions(dataObject)) {
                    index.add(dataObject);
                }
            }
        }
    }

    /**
     * Remove the given object from all the indexes that match it.
     *
     * @param dataObject the object to remove from the indexes.
     */
    public void removeObject(@NotNull Structure dataObject) {
        synchronized (indexes) {
            for (Index<? extends Structure> index : indexes.values()) {
                // Removal asks the same match question as addition. An object whose match result
                // changed after it was added stays in that index.
                if (index.matchesConditions(dataObject)) {
                    index.remove(dataObject);
                }
            }
        }
    }
}
