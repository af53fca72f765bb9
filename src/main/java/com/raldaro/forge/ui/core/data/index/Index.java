/*
 * Indexes Structure objects by one or more key values so they can be found without a scan. items
 * is a nested map with one level per IndexKey, whose last level holds sets of objects. Subclasses
 * choose, through getSets, which leaf sets an object belongs to, creating maps and sets with
 * getMapForKey and getSetForKey. add and remove update those sets and notify listeners, and find
 * walks the maps with leading key values. Keys must be set and checkKeys run, by the full
 * constructor or setTargetType, before use.
 */
package com.raldaro.forge.ui.core.data.index;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.util.PathException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maintains an index of data objects for fast local lookup.
 */
public abstract class Index<T extends Structure> extends BaseWritable
{
    private static final Log LOG = LogFactory.getLog(Index.class);

    protected String name;
    private Type targetType;
    /**
     * Class name of the handler, read and written as the "duplicateKeyHandler" property; an
     * instance is made only in setClassLoader.
     */
    private String duplicateKeyHandlerName;
    private DuplicateKeyHandler duplicateKeyHandler;
    protected List<IndexKey> keys;
    /**
     * One flag per key, copied from IndexKey.isList by checkKeys for subclasses; its length
     * matches keys.
     */
    protected boolean[] keyIsList;
    /**
     * Root of the nested maps. With one key it maps a value to a set; with two keys it maps a
     * value to a map of value to set. Each map and set is locked on its own.
     */
    protected final Map<Object, Object> items = new HashMap<Object, Object>();

    private final List<IndexListener<T>> listeners = new ArrayList<IndexListener<T>>();

    protected Index(@NotNull Type type)
    {
        super(type);
    }

    protected Index(@NotNull Type type,
                    @NotNull String name,
                    @NotNull Type targetType,
                    @NotNull IndexKey... keys)
    {
        super(type);

        this.name = name;
        this.targetType = targetType;
        // Arrays.asList gives a fixed-size list backed by the argument array.
        this.keys = Arrays.asList(keys);
        checkKeys();
    }

    @NotNull
    public String getName()
    {
        return name;
    }

    /**
     * Returns the type of object hash is to track.
     * @return the type of object hash is to track
     */
    @NotNull
    public Type getTargetType()
    {
        return targetType;
    }

    /**
     * Re-runs checkKeys to hand the new type to every key and refresh keyIsList.
     */
    public void setTargetType(@NotNull Type targetType)
    {
        this.targetType = targetType;
        checkKeys();
    }

    /**
     * Sets up the index for runtime use.
     * @param classLoader the class loader to use to initialize the duplicate key handler
     */
    public void setClassLoader(@NotNull ClassLoader classLoader)
    {
        if (duplicateKeyHandlerName != null)
        {
            try
            {
                // Loads the class without initializing it and needs an accessible no-argument
                // constructor. Any failure is logged and leaves the previous handler in place,
                // which is null the first time.
                duplicateKeyHandler = Class.forName(duplicateKeyHandlerName, false, classLoader)
                    .asSubclass(DuplicateKeyHandler.class).newInstance();
            }
            catch (Exception e)
            {
                LOG.error("Error creating instance of "+duplicateKeyHandlerName, e);

            }
        }
    }

    /**
     * Returns whether the data object should be indexed.
     * @param dataObject the data object in question
     * @return whether the data object should be indexed
     */
    public boolean matchesConditions(@NotNull Structure dataObject)
    {
        return targetType.isAssignableFrom(dataObject.getType());
    }

    /**
     * Adds a data object to the index.
     *
     * @param dataObject the data object
     */
    public void add(@NotNull Structure dataObject)
    {
        boolean changed = false;

        for (Set<Structure> set: getSets(dataObject))
        {
            synchronized (set)
            {
                // Without a handler, duplicates pile up in the set. With a handler, an empty set
                // takes the object, and a non-empty one is replaced only if the handler agrees.
                if (duplicateKeyHandler == null || set.isEmpty())
                {
                    set.add(dataObject);
                    changed = true;
                }
                else if (duplicateKeyHandler.handleDuplicateKey(name, set.iterator().next(), dataObject))
                {
                    set.clear();
                    set.add(dataObject);
                    changed = true;
                }
            }
        }

        // Listeners hear one event per add, even when the object went into several sets, and none
        // if no set changed.
        if (changed)
        {
            synchronized (listeners)
            {
                if (!listeners.isEmpty())
                {
                    // The unchecked cast assumes callers add only objects of type T. Listeners run
                    // while the list is locked, so other threads' addListener and removeListener
                    // calls wait.
                    IndexEvent<T> event = new IndexEvent<T>(this, this, (T)dataObject);
                    for (IndexListener<T> listener: listeners)
                        listener.objectAdded(event);
                }
            }
        }
    }

    public void remove(@NotNull Structure dataObject)
    {
        boolean changed = false;

        for (Set<Structure> set: getSets(dataObject))
        {
            synchronized (set)
            {
                set.remove(dataObject);
                // Marked changed whenever getSets returns any set, even if the object was not in
                // it.
                changed = true;
            }
        }

        if (changed)
        {
            synchronized (listeners)
            {
                if (!listeners.isEmpty())
                {
                    IndexEvent<T> event = new IndexEvent<T>(this, this, (T) dataObject);
                    for (IndexListener<T> listener : listeners)
                        listener.objectRemoved(event);
                }
            }
        }
    }

    /**
     * Returns all the objects matching a set of key values.
     * @param values the key values
     * @return the objects that match the key values
     */
    @NotNull
    public Set<T> find(@NotNull Object... values)
    {
        int size = keys.size();
        // With three keys: three values walk levels 0 and 1, then look up values[2] in the last
        // map; one value walks level 0 and collects everything below; no values collects the whole
        // index. Values beyond the key count are ignored, since last is capped at size-1.
        int last = Math.min(values.length, size-1);
        int level = 0;
        Map<Object, Object> map = items;

        while (level < last)
        {
            Object key = values[level];

            synchronized (map)
            {
                // A missing branch yields a fresh empty set.
                Map<Object, Object> value = (Map<Object, Object>)map.get(key);

                if (value != null)
                    map = value;
                else
                    return new HashSet<T>();
            }

            level++;
        }

        if (values.length >= size)
        {
            Set<T> set;

            synchronized (map)
            {
                // getSetForValue is an overridable hook for how a leaf value becomes a set.
                set = getSetForValue(map, values[last]);
            }

            if (set == null)
                return new HashSet<T>();
            else
            {
                synchronized (set)
                {
                    // The copy is taken under the set's lock, so the caller may iterate it freely.
                    return new HashSet<T>(set);
                }
            }
        }
        else
        {
            Set<T> set = new HashSet<T>();
            collectEntries(level, map, set);
            return set;
        }
    }

    @Nullable
    protected Set<T> getSetForValue(@NotNull Map<Object, Object> map, @Nullable Object value)
    {
        return (Set<T>) map.get(value);
    }

    public void addListener(@NotNull IndexListener<T> listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

    public void removeListener(@NotNull IndexListener<T> listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    /**
     * Serves the three writable properties; any other name throws.
     */
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale)
    {
        if ("name".equals(propertyName))
            return name;
        else if ("duplicateKeyHandler".equals(propertyName))
            return duplicateKeyHandlerName;
        else if ("keys".equals(propertyName))
            return keys;
        else
            throw new IllegalArgumentException("Unknown property requested: "+propertyName+", type: "+type.getResolvablePath());
    }

    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
    {
        if ("name".equals(propertyName))
            name = (String) value;
        else if ("duplicateKeyHandler".equals(propertyName))
            duplicateKeyHandlerName = (String) value;
        else if ("keys".equals(propertyName))
        {
            // Replacing keys this way does not run checkKeys; keyIsList and the keys' target type
            // are refreshed by setTargetType. Unknown names are ignored here, unlike in getImpl.
            List<IndexKey> newKeys = (List<IndexKey>) value;
            keys = newKeys;
        }
    }

    /**
     * Gets or creates the child map under the parent's lock, so two threads adding the same key
     * value share one child map. HashMap accepts a null key.
     */
    protected static Map<Object, Object> getMapForKey(@Nullable Object key, @NotNull Map<Object, Object> map)
    {
        synchronized (map)
        {
            Map<Object, Object> value = (Map<Object, Object>) map.get(key);
            if (value == null)
            {
                value = new HashMap<Object, Object>();
                map.put(key, value);
            }

            return value;
        }
    }

    /**
     * Same get-or-create step as getMapForKey, for a last-level set.
     */
    protected Set<Structure> getSetForKey(@Nullable Object key, @NotNull Map<Object, Object> map)
    {
        synchronized (map)
        {
            Set<Structure> value = (Set<Structure>) map.get(key);

            if (value == null)
            {
                value = new HashSet<Structure>();
                map.put(key, value);
            }

            return value;
        }
    }

    /**
     * Returns the appropriate sets of data objects for keeping track of the data object.
     * @param dataObject the data object to be added
     * @return a list of sets in which the data object should be added
     */
    @NotNull
    protected abstract List<Set<Structure>> getSets(@NotNull Structure dataObject);

    @Nullable
    protected Object evaluatePath(int level, @NotNull Structure dataObject)
    {
         // Get the path and evaluate it
        try
        {
            // A PathException becomes an unchecked IllegalStateException, which reaches whoever
            // called add or remove through getSets.
            return keys.get(level).evaluate(dataObject);
        }
        catch (PathException e)
        {
            throw new IllegalStateException("Error evaluating path", e);
        }
    }

    private void checkKeys()
    {
        int length = keys.size();

        // Enforced only with -ea.
        assert length != 0 : "There must be at least one key";

        keyIsList = new boolean[length];
        for (int i = 0; i < length; i++)
        {
            IndexKey key = keys.get(i);
            // Each key gets the target type before its isList flag is read.
            key.setTargetType(targetType);
            keyIsList[i] = key.isList();
        }
    }

    private void collectEntries(int level, @NotNull Map<Object, Object> map, @NotNull Set<T> set)
    {
        Collection<Object> values;

        synchronized (map)
        {
            // Values are copied under the lock, and the recursion then runs without holding the
            // parent map's lock.
            values = new ArrayList<Object>(map.values());
        }

        for (Object value: values)
        {
            // At the last level the values are leaf sets; above it they are maps one level deeper.
            if (level == keys.size()-1)
            {
                Set<T> found = getSetFromValue(value);

                synchronized (found)
                {
                    // An object found in several sets appears once, since the result is a HashSet.
                    set.addAll(found);
                }
            }
            else
            {
                Map<Object, Object> child = (Map<Object, Object>) value;
                collectEntries(level+1, child, set);
            }
        }
    }

    @NotNull
    protected Set<T> getSetFromValue(@NotNull Object value)
    {
        return (Set<T>) value;
    }
}
