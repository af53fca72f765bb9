/*
 * Runs a background search through a DataSearchProvider and keeps the ranked matches for the
 * owning view. search() clears old results and hands the text to startSearch(), which starts or
 * reuses one SearchProcess on the task manager's session queue. The provider reports back through
 * handleEvent(): MATCHED adds a result and COMPLETED either restarts for a newer value or posts
 * the final list. Results reach the view through SendResultsAction on the view's action queue.
 * searchProcessLock guards the running process and dataLock guards the result set, the throttle
 * time and reads of the latest search value.
 */
package com.raldaro.forge.ui.activitymanager;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.wcf.data.RequestCancelled;
import com.raldaro.forge.datasupport.util.SearchProvider;
import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.SimpleWritable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.runtime.ActionQueue;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.TaskManagerService;
import com.raldaro.forge.ui.core.services.task.QueueType;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class DataSearchModel extends SimpleWritable implements Listener {
  private static final Log LOG = LogFactory.getLog(DataSearchModel.class);

  private static final Type DATA_SEARCH_MODEL_TYPE =
          (Type) NameRegistry.getObject("forge.ui.main.DataSearchModel");

  private final static TaskManagerService TASK_MANAGER_SERVICE =
          Registry.getInstance(TaskManagerService.class);


  private static final String MATCHED = "matched";
  private static final String COMPLETED = "completed";

  private final SearchProvider searchProvider;


  /**
   * The single running search worker, or null when none is active; it is only read or written
   * under searchProcessLock.
   */
  private SearchProcess searchProcess;

  private final Object searchProcessLock = new Object();

  private final Object dataLock = new Object();

  /**
   * Results sorted by rank through ResultComparator; it is guarded by dataLock because the worker
   * adds to it while SendResultsAction reads it.
   */
  private final Collection<MatchResult> searchResults = new TreeSet<MatchResult>(
          new ResultComparator());
  /**
   * Time of the last posted result batch, used by sendResults to throttle partial updates.
   */
  private long lastTime = System.currentTimeMillis();

  /**
   * Latest requested search text; MATCHED events for any other text are ignored, and COMPLETED
   * compares against it to decide whether to search again.
   */
  private String lastSearchValue;

  private View view;

  /**
   * Creates a new data search model using the supplied search function.
   *
   * @param view           view, that is owner of this model
   * @param searchFunction supplied function
   */
  public DataSearchModel(@NotNull final View view, @NotNull final Function searchFunction) {
    super(DATA_SEARCH_MODEL_TYPE);
    this.view = view;

    searchProvider = new DataSearchProvider(searchFunction);
    // Both events must be registered, because handleEvent throws for any other event name.
    searchProvider.addListener(MATCHED, this);
    searchProvider.addListener(COMPLETED, this);
  }


  /**
   * Clears the current results and starts a search for the given value.
   * An empty value only invalidates the owning view.
   *
   * @param searchValue an expression containing the search parameters
   */
  public void search(@NotNull String searchValue) {
    synchronized (dataLock) {
      searchResults.clear();
    }

    lastSearchValue = searchValue;
    if (StringUtils.isNotEmpty(searchValue)) {
      lastSearchValue = searchValue;
      startSearch(searchValue);
    } else {
      ActionQueue.invalidate(view);
    }
  }


  @Override
  public void handleEvent(@NotNull String eventName, Object... arguments) {
    if (MATCHED.equals(eventName)) {
      synchronized (dataLock) {
        final Object match = arguments[0];
        assert match != null;
        // Drops matches that belong to an older search text still finishing on the worker.
        if (match.equals(lastSearchValue)) {
          Object result = arguments[1];
          // The rank is optional and defaults to 0; for example, arguments (text, obj) give a
          // MatchResult with rank 0.
          int rank = arguments.length > 2 ? (Integer) arguments[2] : 0;
          MatchResult mr = new MatchResult(result, rank);
          searchResults.add(mr);
          sendResults(false);
        }
      }
    } else if (COMPLETED.equals(eventName)) {
      final Object match = arguments[0];
      assert match != null;
      String v;
      synchronized (dataLock) {
        v = lastSearchValue;
      }
      synchronized (searchProcessLock) {
        // Cleared before the restart check so that startSearch creates a fresh process instead of
        // reusing the finished one.
        searchProcess = null;
      }

      // If the user typed a new value while the last search ran, for example "ab" completed but
      // the latest value is "abc", a new search starts for "abc" and the final results wait for
      // that search.
      if (!match.equals(v)) {
        startSearch(v);
      } else {
        sendResults(true);
      }
    } else {
      throw new IllegalStateException("Unknown event:" + eventName);
    }
  }


  /**
   * The first call starts a new worker; later calls while one runs only replace its pending text
   * and interrupt its thread, so the provider's loop stops and run() picks up the new text.
   */
  public void startSearch(@NotNull String match) {
    synchronized (searchProcessLock) {
      if (searchProcess == null) {
        searchProcess = new SearchProcess(searchProvider);
        searchProcess.setMatch(match);
        final RuntimeContext context = ContextManager.getContext();
        TASK_MANAGER_SERVICE.start(searchProcess, context.getSessionId(), QueueType.SESSION);
      } else {
        searchProcess.setMatch(match);
        if (searchProcess.thread != null) {
          searchProcess.thread.interrupt();
        }
      }
    }
  }


  /**
   * Posts the current search results to the view's action queue. Partial results are
   * posted at most once every 10 milliseconds; a finished search is always posted.
   *
   * @param searchFinished true if the search has finished
   */
  private void sendResults(boolean searchFinished) {
    synchronized (dataLock) {
      long time = System.currentTimeMillis();

      // Partial results are posted only once more than 10 ms have passed; with lastTime 1000, a
      // match at 1005 is skipped and one at 1011 is posted. Skipped matches stay in searchResults
      // and appear in the next post.
      if (searchFinished || time > lastTime + 10) {
        final SendResultsAction stmt = new SendResultsAction(searchFinished);


        ActionQueue.append(-1, Collections.singletonList(stmt), new Object[]{view});

        lastTime = time;
      }
    }
  }

  /**
   * Factory method for DataSearchModel.
   *
   * @param view           view
   * @param searchFunction searchFunction
   * @return data search model
   */
  @NotNull
  public static DataSearchModel getInstance(@NotNull final View view, @NotNull final Function searchFunction) {
    return new DataSearchModel(view, searchFunction);
  }

  private static class SearchProcess implements Runnable {
    private final RuntimeContext context;
    private volatile Thread thread;
    private volatile String text;
    private final SearchProvider provider;

    private SearchProcess(@NotNull final SearchProvider provider) {
      this.provider = provider;
      this.context = ContextManager.getContext();
    }

    public void setMatch(@NotNull String match) {
      text = match;
    }

    @Override
    public void run() {
      // The thread is recorded so that startSearch can interrupt this worker.
      thread = Thread.currentThread();
      // The context captured in the constructor on the requesting thread is installed on the
      // worker thread and cleared again in the finally block.
      ContextManager.setContext(context);
      String current = null;
      try {
        // Loops until no new text has been set, so each replacement set by startSearch during a
        // run is searched next.
        while (text != null) {
          current = text;
          text = null;
          // Clears any interrupt left from an earlier replacement, so it does not stop the new
          // search at once.
          Thread.interrupted();
          provider.search(current);
        }
      } catch (RequestCancelled rc) {
        // OK
      } catch (Throwable t) {
        LOG.warn("Error running background process", t);
      } finally {
        // COMPLETED carries the last text searched, or null if the loop never ran, and fires even
        // after an error or cancellation.
        provider.emitEvent(COMPLETED, current);
        ContextManager.clearContext();
      }
    }
  }

  private class SendResultsAction implements Action {
    private final boolean searchFinished;

    public SendResultsAction(boolean searchFinished) {
      this.searchFinished = searchFinished;
    }

    @Override
    public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull final Object[] frame) {
      // Holding dataLock keeps the worker from changing searchResults while the list is copied.
      synchronized (dataLock) {
        ActionQueue.invalidate(view);

        final DataList<Object> results =
                new ArrayDataList<Object>(StandardType.OBJECT_LIST, searchResults.size());

        for (final MatchResult result : searchResults) {
          results.add(result.getResult());
        }

        view.set("resultObjects", results);
      }
      return null;
    }

    /**
     * Any two SendResultsAction instances compare equal in the queue, and hashCodeInQueue returns
     * a constant to stay consistent with that.
     */
    public boolean equalsInQueue(@NotNull final Action other) {
      return other instanceof SendResultsAction;
    }

    public int hashCodeInQueue() {
      return 0;
    }
  }

  private static class MatchResult {
    private final int ranking;
    private final Object result;

    public MatchResult(@NotNull final Object obj,
                       final int rank) {
      this.result = obj;
      this.ranking = rank;
    }

    public int getRanking() {
      return this.ranking;
    }

    @NotNull
    public Object getResult() {
      return this.result;
    }
  }

  private static class ResultComparator implements Comparator<MatchResult> {
    @Override
    public int compare(final MatchResult o1,
                       final MatchResult o2) {
      int relativeRank = o1.getRanking() - o2.getRanking();
      // Equal ranks return 1 rather than 0, so the TreeSet keeps every tied result, placing a new
      // one after those already present.
      return relativeRank != 0 ? relativeRank : 1;
    }
  }
}
