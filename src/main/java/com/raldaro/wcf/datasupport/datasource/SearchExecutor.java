/*
 * Runs a text search over the object graph reachable from a root and exposes the hits as a
 * blocking iterator. A background thread walks the graph depth-first, testing string properties
 * and the labels of contained data objects against the filter. It appends each matching object
 * once to a shared queue, waking the caller. The caller's hasNext waits on that queue until an
 * item arrives or the walk ends. Interrupting the caller's thread cancels both sides with
 * RequestCancelled.
 */
package com.raldaro.wcf.datasupport.datasource;

import com.raldaro.wcf.data.RequestCancelled;
import com.raldaro.wcf.data.datasource.search.SearchFilter;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.DataUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class SearchExecutor implements Iterator<DataObject> {

  private static final Log LOG = LogFactory.getLog(SearchExecutor.class);

  private final SearchFilter filter;

  private final LinkedList<DataObject> collector = new LinkedList<>();

  private final DataObject root;

  private final Locale locale;

  private final SpecificTimeRange timeRange;

  /**
   * Visited set that stops the walk from looping on cycles; only the collector thread touches it.
   */
  private final Set<DataObject> checkedObjects;

  /**
   * Objects already queued, so one reached along several paths is returned once; guarded by the
   * collector lock.
   */
  private final Set<DataObject> addedObjects = new LinkedHashSet<>();

  /**
   * Set under the collector lock when the walk ends, normally or not; hasNext reads it under the
   * same lock.
   */
  private boolean searchDone;

  public SearchExecutor(@NotNull final SearchFilter filter,
                        @NotNull final DataObject root,
                        @NotNull final Locale locale,
                        @NotNull final SpecificTimeRange timeRange) {
    this.filter = filter;
    this.root = root;
    this.locale = locale;
    this.timeRange = timeRange;
    checkedObjects = new LinkedHashSet<>();

    // the collector thread fills the queue while the caller iterates
    new DataSourceCollector(Thread.currentThread()).start();
  }

  @Override
  public boolean hasNext() {
    try {
      synchronized (collector) {
        // The loop re-checks after every wake-up; false is returned only once the walk has ended
        // and the queue is drained.
        while (!searchDone && collector.isEmpty()) {
          collector.wait();
        }

        return !collector.isEmpty();
      }
    } catch (InterruptedException e) {
      // make sure main thread gets notified of exception; the interrupt flag is restored so the
      // collector thread also sees the cancellation
      Thread.currentThread().interrupt();
      throw new RequestCancelled();
    }
  }

  @Override
  public DataObject next() {
    // Blocks until an item arrives or the walk ends; when exhausted, removeFirst throws
    // NoSuchElementException, as Iterator requires.
    hasNext();
    synchronized (collector) {
      return collector.removeFirst();
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("Not supported");
  }

  private class DataSourceCollector extends Thread {

    /**
     * The thread that built the executor; its interrupt flag is the cancellation signal polled by
     * the walk.
     */
    private Thread mainThread;

    private DataSourceCollector(@NotNull final Thread mainThread) {
      this.mainThread = mainThread;
    }

    @Override
    public void run() {

      try {
        searchDataObject(root);
      } catch (RequestCancelled e) {
        LOG.error("main thread is cancelled");
      } finally {
        // Always reached, so a caller blocked in hasNext wakes up even if the walk fails or is
        // cancelled.
        synchronized (collector) {
          searchDone = true;
          collector.notify();
        }
      }
    }

    protected boolean isSearchableType(@NotNull final Type type) {
      // every type is currently treated as searchable, built-in types included
      return true;
    }

    private void searchDataObject(@NotNull final DataObject dataObject) {
      if (checkedObjects.contains(dataObject)) {
        return;
      }

      checkedObjects.add(dataObject);
      final Type type = dataObject.getType();

      // Once one string property has matched, the object is queued, so later string properties are
      // skipped; contained objects are still walked.
      boolean currentObjectMatch = false;
      for (final Property prop : type.getPublicProperties()) {
        // Polled before every property so cancellation stops a long walk quickly.
        if (mainThread.isInterrupted()) {
          throw new RequestCancelled();
        }

        try {
          // let's not waste UID CPU cycles
          if ("uniqueId".equals(prop.getName())) {
            continue;
          }

          final Type propType = prop.getValueType();

          // let's not waste observation values
          if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_OBSERVATION_VALUE, propType)) {
            continue;
          }

          if (TypeSupport.isDataObject(propType)) {
            final Object obj = dataObject.get(prop, timeRange);
            if (obj != null) {
              if (prop.isMany()) {
                final List<?> list = (List) obj;
                for (final Object currentObject : list) {
                  final DataObject dObj = (DataObject) currentObject;
                  // Each child is tested by its label under this property and then searched
                  // itself, whether or not it matched.
                  if (isSearchableType(dObj.getType())) {
                    acceptDataObject(prop, dObj);
                  }
                  searchDataObject(dObj);
                }
              }
              else {
                final DataObject dObj = (DataObject) obj;
                if (isSearchableType(dObj.getType())) {
                  acceptDataObject(prop, dObj);
                }
                searchDataObject(dObj);
              }
            }
          }
          else if (String.class.isAssignableFrom(propType.getInstanceClass()) && !currentObjectMatch && isSearchableType(type)) {
            final Object obj = dataObject.get(prop, timeRange);
            if (obj != null) {
              if (prop.isMany()) {
                final List list = (List) obj;
                for (Object currentObject : list) {
                  assert currentObject instanceof String;

                  // Stops at the first matching element of a multi-valued string property.
                  if (acceptString((String) currentObject, dataObject)) {
                    currentObjectMatch = true;
                    break;
                  }
                }
              }
              else {
                assert obj instanceof String;
                if (acceptString((String) obj, dataObject)) {
                  currentObjectMatch = true;
                }
              }
            }
          }

        }
        catch (RequestCancelled e) {
          // Rethrown so cancellation unwinds the whole recursion; any other failure is logged for
          // this property and the loop moves on.
          throw e;
        }
        catch (Exception e) {
          LOG.error("Error searching object with property '" + prop.getName() + "' of type '" + type.getQualifiedName() + "'", e);
        }
      }
    }

    private void acceptDataObject(@NotNull final Property containmentProperty, @NotNull final DataObject dataObject) {
      // The filter sees the label built from the containment property, time range and locale, not
      // the object's own strings.
      if (filter.accept(DataUtils.getLabel(containmentProperty, dataObject, timeRange, locale), locale)) {
        synchronized (collector) {
          if (addedObjects.add(dataObject)) {
            collector.add(dataObject);
            collector.notify();
          }
        }
      }
    }

    private boolean acceptString(@NotNull final String stringValue, @NotNull final DataObject parentObject) {
      // Returns true on a match even when the parent was already queued, so the caller still stops
      // checking its strings.
      if (filter.accept(stringValue, locale)) {
        synchronized (collector) {
          if (addedObjects.add(parentObject)) {
            collector.add(parentObject);
            collector.notify();
          }
        }
        return true;
      }
      else {
        return false;
      }
    }
  }

}
