/*
 * Walks the object graph reachable from a root DataObject on a background thread and streams
 * matching objects to the caller through the Iterator interface. The constructor starts the
 * collector thread at once. That thread visits each object once, follows data-object-valued public
 * properties recursively, and tests either the label of a referenced object or the string values
 * of the current object against the SearchFilter. Matches go into a shared queue under its
 * monitor, and hasNext blocks on that monitor until an item arrives or the search ends.
 * Interrupting the thread that constructed the executor cancels the walk.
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

/**
 * Search data source objects recursively starting from the given root object.
 */
public class SearchExecutor implements Iterator<DataObject> {
    private static final Log LOG = LogFactory.getLog(SearchExecutor.class);

    private final SearchFilter filter;
    /**
     * Queue shared between the collector thread (producer) and the iterator (consumer); its
     * monitor guards it, addedObjects and searchDone, and carries the wait/notify signalling.
     */
    private final LinkedList<DataObject> collector = new LinkedList<DataObject>();
    private final DataObject root;
    private final Locale locale;
    private final SpecificTimeRange timeRange;
    /**
     * Visited set, touched only by the collector thread, so cycles in the data stop the recursion.
     */
    private final Set<DataObject> checkedObjects;
    /**
     * Objects already queued, so each is reported once. Guarded by the collector lock.
     */
    private final Set<DataObject> addedObjects = new LinkedHashSet<DataObject>();
    /**
     * Written by the collector in its finally block and read by hasNext, both while holding the
     * collector lock.
     */
    private boolean searchDone;

    public SearchExecutor(@NotNull SearchFilter filter, @NotNull DataObject root, @NotNull Locale locale,
        @NotNull SpecificTimeRange timeRange) {
        this.filter = filter;
        this.root = root;
        this.locale = locale;
        this.timeRange = timeRange;
        this.checkedObjects = new LinkedHashSet<DataObject>();

        // The calling thread is recorded so the collector can poll its interrupt flag; the search
        // starts before the constructor returns, so results may already be queued before the first
        // hasNext.
        new DataSourceCollector(Thread.currentThread()).start();
    }

    @Override
    public boolean hasNext() {
        try {
            synchronized (collector) {
                // Looping rather than waiting once guards against spurious wakeups; the method
                // returns false only once the search is done and the queue is drained.
                while (!searchDone && collector.isEmpty()) {
                    collector.wait();
                }
                return !collector.isEmpty();
            }
        } catch (InterruptedException e) {
            // Interrupting the consumer while it waits cancels the request. The interrupt flag is
            // restored so the collector thread also sees the cancellation.
            Thread.currentThread().interrupt();
            throw new RequestCancelled();
        }
    }

    @Override
    public DataObject next() {
        // Blocks until an item exists or the search ends; if the search ended with an empty queue,
        // removeFirst throws NoSuchElementException, as the Iterator contract expects.
        hasNext();

        final DataObject object;
        synchronized (collector) {
            object = collector.removeFirst();
        }
        return object;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not supported");
    }

    private class DataSourceCollector extends Thread {
        private Thread mainThread;

        private DataSourceCollector(@NotNull Thread mainThread) {
            this.mainThread = mainThread;
        }

        @Override
        public void run() {
            try {
                searchDataObject(root);
            } catch (RequestCancelled e) {
                LOG.error("main thread is cancelled");
            } finally {
                // Reached after a normal finish, after cancellation and after a failure, so hasNext
                // does not wait forever in any case.
                synchronized (collector) {
                    searchDone = true;
                    collector.notify();
                }
            }
        }

        /**
         * Returns true for every type, so every object reached is a match candidate.
         */
        protected boolean isSearchableType(@NotNull Type type) {
            return true;
        }

        /**
         * Depth-first: each referenced object is searched as soon as it is met, before the
         * remaining properties of the current object.
         */
        private void searchDataObject(@NotNull DataObject dataObject) {
            if (checkedObjects.contains(dataObject)) {
                /* it can happen when the data source contains recursive objects */
                return;
            }
            checkedObjects.add(dataObject);

            final Type type = dataObject.getType();
            boolean currentObjectMatch = false;
            for (Property prop : type.getPublicProperties()) {
                // Polling the constructing thread's interrupt flag before each property lets a
                // cancellation stop the walk; the RequestCancelled then unwinds every recursion
                // level.
                if (mainThread.isInterrupted()) {
                    // the task is cancelled
                    throw new RequestCancelled();
                }

                try {
                    // uniqueId is skipped, so it is never matched against the filter.
                    if ("uniqueId".equals(prop.getName())) {
                        continue;
                    }

                    Type propType = prop.getValueType();

                    // Properties whose value type is assignable to the observation value type are
                    // neither followed nor matched.
                    if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_OBSERVATION_VALUE, propType)) {
                        continue;
                    }

                    if (TypeSupport.isDataObject(propType)) {
                        Object obj = dataObject.get(prop, timeRange);
                        if (obj != null) {
                            // For many-valued properties the value is cast to a List of
                            // DataObjects, and each element is matched and recursed into in list
                            // order.
                            if (prop.isMany()) {
                                final List<?> list = (List<?>) obj;
                                for (Object currentObject : list) {
                                    DataObject dObj = (DataObject) currentObject;
                                    if (isSearchableType(dObj.getType())) {
                                        acceptDataObject(prop, dObj);
                                    }
                                    searchDataObject(dObj);
                                }
                            } else {
                                DataObject dObj = (DataObject) obj;
                                if (isSearchableType(dObj.getType())) {
                                    acceptDataObject(prop, dObj);
                                }
                                searchDataObject(dObj);
                            }
                        }
                    } else if (String.class.isAssignableFrom(propType.getInstanceClass())) {
                        // Once one string value has matched, the remaining string properties of
                        // this object are skipped, because the object is already queued.
                        if (!currentObjectMatch && isSearchableType(type)) {
                            final Object obj = dataObject.get(prop, timeRange);
                            if (obj != null) {
                                if (prop.isMany()) {
                                    List<?> list = (List<?>) obj;
                                    for (Object currentObject : list) {
                                        assert (currentObject instanceof String);
                                        if (acceptString((String) currentObject, dataObject)) {
                                            currentObjectMatch = true;
                                            // Stops at the first matching element of a many-valued
                                            // string property.
                                            break;
                                        }
                                    }
                                } else {
                                    assert (obj instanceof String);
                                    if (acceptString((String) obj, dataObject)) {
                                        currentObjectMatch = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (RequestCancelled e) {
                    // Cancellation is rethrown so it unwinds the whole recursion; any other
                    // failure is logged, and the walk moves on to the next property.
                    throw e;
                } catch (Exception e) {
                    LOG.error("Error searching object with property '" + prop.getName() + "' of type '"
                        + type.getQualifiedName() + "'", e);
                }
            }
        }

        private void acceptDataObject(@NotNull Property containmentProperty, @NotNull DataObject dataObject) {
            // Runs before the visited check, so an object reachable through several properties is
            // matched again, but addedObjects queues it only once. The label is taken through the
            // containment property, in the search locale and time range.
            if (filter.accept(DataUtils.getLabel(containmentProperty, dataObject, timeRange, locale), locale)) {
                synchronized (collector) {
                    if (addedObjects.add(dataObject)) {
                        collector.add(dataObject);
                        // Wakes the consumer waiting in hasNext.
                        collector.notify();
                    }
                }
            }
        }

        /**
         * Matches a string value but queues the object that owns it, and returns whether it
         * matched so the caller can stop checking further strings.
         */
        private boolean acceptString(@NotNull String stringValue, @NotNull DataObject parentObject) {
            if (filter.accept(stringValue, locale)) {
                synchronized (collector) {
                    if (addedObjects.add(parentObject)) {
                        collector.add(parentObject);
                        collector.notify();
                    }
                }
                return true;
            }
            return false;
        }
    }
}
