/*
 * Runs the search function on the given text and reports each non-null element of the returned
 * iterator through found with rank 0. If the function throws InvocationException, the error is
 * logged and nothing is reported. Iteration stops early when the current thread is interrupted.
 */
package com.raldaro.forge.ui.activitymanager;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.datasupport.util.SearchProvider;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Data search provider.
 */
public class DataSearchProvider extends SearchProvider {
    private static final Log LOG = LogFactory.getLog(DataSearchProvider.class);

    private final Object lockObject = new Object();

    private final Function searchFunction;

    public DataSearchProvider(@NotNull final Function searchFunction) {
        this.searchFunction = searchFunction;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void search(@NotNull final String value) {
        Iterator<?> resultIterator = null;
        try {
            // The function result is cast to an Iterator, so the search function must return one.
            resultIterator = (Iterator<Object>) searchFunction.invoke(value);
        } catch (InvocationException e) {
            LOG.error("Failed to evaluate search function", e);
        }

        if (resultIterator != null) {
            // Thread.interrupted() also clears the flag; this is where an interrupt from
            // DataSearchModel.startSearch ends the current pass.
            while (!Thread.interrupted() && resultIterator.hasNext()) {
                // Fetching each element and reporting it are serialized per provider instance.
                synchronized (lockObject) {
                    final Object obj = resultIterator.next();
                    if (obj != null) {
                        found(value, obj, 0);
                    }
                }
            }
        }
    }
}
