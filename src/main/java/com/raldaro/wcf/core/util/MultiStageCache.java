/*
 * Caches values in two stages. The first is a strongly held map that a periodic sweep ages out;
 * the second is a ReferenceMap whose values the garbage collector may reclaim. A value read from
 * the second stage is moved back to the first. A one-entry last-access slot answers repeated
 * lookups of the same key. Data access is synchronized on the cache, and the sweep runs from a
 * timer task that holds only a weak reference to the cache.
 */
package com.raldaro.wcf.core.util;

import com.raldaro.forge.ui.core.util.TimerManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiStageCache<K, V> {

    private static final Log LOG = LogFactory.getLog(MultiStageCache.class);

    /**
     * get answers from this slot without touching the maps, and sweep never demotes this key.
     */
    private K lastRefKey;
    private V lastRefObj;
    protected final Map<K, HardRef<V>> hardRefs = new HashMap<>();
    /**
     * The no-argument ReferenceMap holds keys strongly and values softly, so entries can disappear
     * under memory pressure; get then returns null.
     */
    private final Map<K, V> softRefs = new ReferenceMap();
    private final TimerTask task;

    public MultiStageCache() {
        // The default sweep period is 20 * 60 * 1000 ms, which is 20 minutes.
        this(20 * 60 * 1000);
    }

    public MultiStageCache(final long timeout) {
        task = new SweepTask<K, V>(this);
        TimerManager.schedule(task, timeout, true);
    }

    @Nullable
    public synchronized V get(@NotNull final K key) {
        if (key.equals(lastRefKey)) {
            return lastRefObj;
        }

        final HardRef<V> ref = hardRefs.get(key);
        if (ref != null) {
            ref.accessed = true;
            lastRefKey = key;
            lastRefObj = ref.object;
            return lastRefObj;
        }

        // The value is promoted through put with accessed set, so it survives at least the next
        // sweep.
        final V obj = softRefs.remove(key);
        if (obj != null) {
            put(key, obj);
            return obj;
        }

        return null;
    }

    public synchronized void put(@NotNull final K key, @NotNull final V object) {
        lastRefKey = key;
        lastRefObj = object;
        hardRefs.put(key, new HardRef<V>(object));
    }

    @Nullable
    public synchronized V remove(@NotNull final K key) {
        V object = null;
        // The result comes from the last-access slot first, then the strong map, then the soft
        // map. The key is cleared from all three either way, and null is returned if none held it.
        if (key.equals(lastRefKey)) {
            object = lastRefObj;
            lastRefKey = null;
            lastRefObj = null;
        }
        final HardRef<V> ht = hardRefs.remove(key);
        if ((ht != null) && (object == null)) {
            object = ht.get();
        }

        final V tmp = softRefs.remove(key);
        if (object == null) {
            object = tmp;
        }
        return object;
    }

    public synchronized boolean isEmpty() {
        return hardRefs.isEmpty() && softRefs.isEmpty();
    }

    /**
     * Returns only strongly held values; softly held ones are left out, although isEmpty counts
     * both stages.
     */
    public synchronized Collection<V> entries() {
        final List<V> entries = new ArrayList<>(hardRefs.size());
        for (HardRef<V> r : hardRefs.values()) {
            entries.add(r.get());
        }
        return entries;
    }

    public void cancelTask() {
        task.cancel();
    }

    /**
     * Aging takes two sweeps. An entry accessed since the last sweep only has its flag cleared; an
     * unaccessed one is demoted. Example: put at 0 min, the sweep at 20 min clears the flag, and
     * the sweep at 40 min demotes the entry unless it was read in between.
     */
    private synchronized void sweep() {
        final Iterator<Map.Entry<K, HardRef<V>>> it = hardRefs.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<K, HardRef<V>> entry = it.next();
            final K key = entry.getKey();
            if (!key.equals(lastRefKey)) {
                final HardRef<V> ref = entry.getValue();
                if (ref.accessed) {
                    ref.accessed = false;
                    continue;
                }
                // Remove HardRef from cache with reference
                objectMoved(ref.object);
                it.remove();
                softRefs.put(key, ref.object); // add to cache with soft reference
            }
        }
    }

    /**
     * Hook called for each demoted value while the cache lock is held; it does nothing by default.
     */
    protected void objectMoved(final V object) {
    }

    protected static class HardRef<V> {
        final V object;
        boolean accessed;

        public HardRef(final V object) {
            this.object = object;
            // New entries start as accessed, so they survive the first sweep after insertion.
            this.accessed = true;
        }

        @NotNull
        public V get() {
            return object;
        }
    }

    private static class SweepTask<K, V> extends TimerTask {
        private Reference<MultiStageCache<K, V>> ref;

        public SweepTask(final MultiStageCache<K, V> cache) {
            // The weak reference lets an unused cache be collected; the task then cancels itself
            // on its next run.
            this.ref = new WeakReference<>(cache);
        }

        public void run() {
            try {
                final MultiStageCache<K, V> cache = ref.get();
                if (cache != null) {
                    cache.sweep();
                } else {
                    cancel();
                }
            } catch (Exception e) {
                // Exceptions are logged rather than rethrown to the timer.
                LOG.warn("Ignoring exception on running SweepTask", e);
            }
        }
    }

}
