/*
 * Keeps SavedState objects in memory by key and writes them to the persistence service under a
 * per-user-module group, one file "states/<id>.xml" each. Each manager schedules a CheckTask with
 * TimerManager at a 5-minute interval. One check pass clears each entry's accessed flag, and the
 * next pass stores and evicts any entry not accessed in between. get falls back to loading from
 * storage. If a file fails to parse, it goes through SettingsConverter, is rewritten and is
 * cached. The task holds its manager only weakly, and the methods that touch the map lock on the
 * manager.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.forge.ui.core.util.TimerManager;
import com.raldaro.wcf.core.module.converter.ConverterException;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

/**
 * Persists states and holds them in memory for at least 5 minutes after last usage.
 * 
 */
public class StateManager {

  public static final String DIRECTORY = "states/";

  private static final Log LOG = LogFactory.getLog(StateManager.class);

  /**
   * 5 * 60 * 1000 = 300000 milliseconds.
   */
  private static final long INTERVAL = 5 * 60 * 1000;

  /**
   * Constructors add tasks and the tasks remove themselves, possibly on different threads, so the
   * set is synchronized.
   */
  private static final Set<CheckTask> TASKS = Collections.synchronizedSet(new HashSet<CheckTask>());

  private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);

  private static final JiBXSerializer SERIALIZER = new JiBXSerializer(SavedState.class);

  private String group;
  /**
   * Only touched inside methods synchronized on this manager, including checkStates on the timer
   * thread.
   */
  private final Map<String, HardRef> hardRefs = new HashMap<String, HardRef>();

  public StateManager(@NotNull String userModuleName) {
    CheckTask task = new CheckTask(this);
    TimerManager.schedule(task, INTERVAL, true);
    TASKS.add(task);
    group = IdUtils.getUserModuleId(userModuleName);
  }

  /**
   * Runs one check pass for each registered manager: entries not accessed are stored and evicted,
   * and accessed ones only have their flag cleared.
   */
  public static void storeAll() {
    // iterate over a copy, running a task may remove it from TASKS
    for (CheckTask task : new ArrayList<CheckTask>(TASKS)) {
      task.run();
    }
  }

  public synchronized void store() {
    // Writes every cached state without evicting any and without changing the accessed flags.
    for (HardRef ref : hardRefs.values()) {
      storeState(ref.get());
    }
  }

  @Nullable
  public synchronized SavedState get(@NotNull String key) {
    HardRef ref = hardRefs.get(key);
    if (ref != null) {
      // Marks the entry used, so the next check pass keeps it.
      ref.accessed = true;
      return ref.object;
    } else {
      // On a cache miss, loadState caches the state it loads, or returns null when the file is
      // missing or unreadable.
      return loadState(key);
    }
  }

  public synchronized void put(@NotNull String key, @NotNull SavedState object) {
    // Replaces any entry under the same key; the new entry starts as accessed, so it survives the
    // next pass.
    hardRefs.put(key, new HardRef(object));
  }

  private synchronized void checkStates() {
    Iterator<Map.Entry<String, HardRef>> it = hardRefs.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, HardRef> entry = it.next();
      HardRef ref = entry.getValue();
      // First pass after an access: only the flag is cleared.
      if (ref.accessed) {
        ref.accessed = false;
      } else {
        // No access since the last pass: the state is written, then removed through the iterator
        // so the map is not changed during iteration.
        storeState(ref.object);
        it.remove();
      }
    }
  }

  private SavedState loadState(@NotNull String id) {
    SavedState state = null;
    String fileName = getFileName(id);
    InputStream is = null;
    try {
      is = PERSISTENCE_SERVICE.get(group, fileName);
      state = (SavedState) SERIALIZER.load(id, is);
      // Called while get holds the lock; the lock is re-entrant, so put can take it again.
      put(id, state);
    } catch (FileNotFoundException ignore) {
      // no log
    } catch (IOException e) {
      LOG.warn("Error loading saved state: " + id, e);
    } catch (JiBXException e) {
      // A parse failure, such as the version mismatch from SavedStateMarshaller, triggers a
      // conversion attempt; the original error is logged only if that also yields nothing.
      state = convert(id, fileName);
      if (state == null) {
        LOG.warn("Error loading saved state: " + id, e);
      }
    } finally {
      // closeQuietly also accepts the null left when PERSISTENCE_SERVICE.get throws.
      IOUtils.closeQuietly(is);
    }
    return state;
  }

  @Nullable
  private SavedState convert(@NotNull String id, @NotNull String fileName) {
    InputStream is = null;
    try {
      is = PERSISTENCE_SERVICE.get(group, fileName);
      is = SettingsConverter.convert(is, "3.3");
      if (is == null) {
        return null;
      }
      SavedState state = (SavedState) SERIALIZER.load(id, is);
      // The converted state is written back, so the next load reads the new format directly.
      storeState(state);
      put(id, state);
      return state;
    } catch (IOException e) {
      LOG.warn("Error converting saved state: " + id, e);
      return null;
    } catch (JiBXException e) {
      LOG.warn("Error loading converted saved state: " + id, e);
      return null;
    } catch (ConverterException e) {
      LOG.warn("Error converting saved state: " + id, e);
      return null;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Errors are logged and swallowed, so callers such as checkStates carry on after a failed write.
   */
  void storeState(SavedState state) {
    String id = state.getId();
    OutputStream os = null;
    try {
      os = PERSISTENCE_SERVICE.store(group, getFileName(id));
      SERIALIZER.store(state, os);
    } catch (IOException e) {
      LOG.warn("Error storing saved state: " + id, e);
    } catch (JiBXException e) {
      LOG.warn("Error storing saved state: " + id, e);
    } finally {
      IOUtils.closeQuietly(os);
    }
  }

  static String getFileName(String id) {
    // Example: id "a:b" becomes "states/a_b.xml".
    return DIRECTORY + id.replace(':', '_') + ".xml";
  }

  protected static class HardRef {
    private final SavedState object;
    private boolean accessed;

    public HardRef(SavedState object) {
      this.object = object;
      // A new reference counts as accessed, so one pass only clears the flag.
      this.accessed = true;
    }

    @NotNull
    public SavedState get() {
      return object;
    }
  }

  private static class CheckTask extends TimerTask {

    /**
     * A weak reference, so a scheduled task does not keep its manager reachable.
     */
    private Reference<StateManager> ref;

    public CheckTask(StateManager manager) {
      ref = new WeakReference<StateManager>(manager);
    }

    @Override
    public void run() {
      try {
        StateManager cache = ref.get();
        if (cache != null) {
          cache.checkStates();
        } else {
          // Once the manager is collected, the task cancels its future runs and leaves TASKS.
          cancel();
          TASKS.remove(this);
        }
      } catch (Exception e) {
        // Exceptions are logged here and not thrown on to the timer or to storeAll.
        LOG.warn("Ignoring exception on running CheckTask", e);
      }
    }

  }

}
