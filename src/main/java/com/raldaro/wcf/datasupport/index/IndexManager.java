/*
 * Holds a list of indexes, keeps them in step as objects are added and removed, and picks the
 * index that best serves a query. Adding or removing an object offers it to every registered
 * index, and each index checks type, path and condition itself. A query first selects the indexes
 * compatible with its type, path and condition. Each of those then extracts lookup values, and the
 * results are compared with FilterInfo.better. All access to the list is synchronized on it.
 */
package com.raldaro.wcf.datasupport.index;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.query.EvaluatorHelper;
import com.raldaro.wcf.datasupport.query.SimpleEvaluationHelper;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IndexManager {
    /**
     * Evaluator helper for the indexes' own conditions; queries supply their own helper to
     * findBestIndex.
     */
    private final EvaluatorHelper helper;
    private final List<Index<? extends DataObject>> indexes = new ArrayList<>();

    public IndexManager() {
        this(SimpleEvaluationHelper.INSTANCE);
    }

    public IndexManager(@NotNull EvaluatorHelper evaluatorHelper) {
        helper = evaluatorHelper;
    }

    public void addIndex(@NotNull Index<? extends DataObject> index) {
        synchronized(indexes) {
            indexes.add(index);
        }
    }

    public void addObject(@NotNull String path, @NotNull DataObject dataObject, @NotNull SpecificTimeRange timeRange) {
        // The list lock is held while the object goes into each matching index, so concurrent
        // adds, removes and index registrations on this manager run one at a time.
        synchronized(indexes) {
            for (Index<? extends DataObject> index : indexes) {
                if (index.matchesConditions(path, dataObject, helper, timeRange)) {
                    index.add(dataObject, timeRange);
                }
            }
        }
    }

    public void removeObject(@NotNull String path, @NotNull DataObject dataObject, @NotNull SpecificTimeRange timeRange) {
        synchronized(indexes) {
            for (Index<? extends DataObject> index : indexes) {
                if (index.matchesConditions(path, dataObject, helper, timeRange)) {
                    index.remove(dataObject, timeRange);
                }
            }
        }
    }

    @Nullable
    public FilterInfo findBestIndex(@NotNull Type type, @NotNull String path, @Nullable Condition condition,
                                    @NotNull EvaluatorHelper evaluatorHelper,
                                    @NotNull SpecificTimeRange timeRange)
        throws DataSourceException
    {
        // Returns null when no index fits. Otherwise the first index's extraction is kept unless a
        // later one is strictly better, so a tie keeps the earlier index.
        List<Index<? extends DataObject>> list = getCompatibleIndexes(type, path, condition);

        int count = list.size();
        if(count == 0) {
            return null;
        }

        FilterInfo best = list.get(0).extractConditionAndValues(evaluatorHelper, condition, timeRange);
        if(count == 1) {
            return best;
        }

        for(int i = 1; i < count; i++) {
            FilterInfo info = list.get(i).extractConditionAndValues(evaluatorHelper, condition, timeRange);
            if(info.better(best)) {
                best = info;
            }
        }

        return best;
    }

    @NotNull
    List<Index<? extends DataObject>> getCompatibleIndexes(@NotNull Type type, @NotNull String path, @Nullable Condition condition) {
        ArrayList<Index<? extends DataObject>> list = new ArrayList<>();
        synchronized(indexes) {
            for (Index<? extends DataObject> index : indexes) {
                // The index type must be assignable from the queried type, the paths must be
                // equal, and the index condition must be compatible with the query condition.
                if (TypeSupport.isAssignableFrom(index.getType(), type) && path.equals(index.getPath()) && index.compatible(condition)) {
                    list.add(index);
                }
            }
        }
        return list;
    }
}
