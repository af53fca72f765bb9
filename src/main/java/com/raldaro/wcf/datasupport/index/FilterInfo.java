/*
 * Pairs an index with the lookup values and leftover condition taken from a search, ranks such
 * pairings against each other, and runs the lookup. The index supplies candidate objects for the
 * key values. The leftover condition, if there is one, becomes a filter evaluated on each object.
 * The result is then narrowed to the requested selection type.
 */
package com.raldaro.wcf.datasupport.index;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConditionsAnd;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.query.ConditionEvaluator;
import com.raldaro.wcf.datasupport.query.EvaluatorHelper;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilterInfo {
    private static final Log LOG = LogFactory.getLog(FilterInfo.class);

    private final Index<? extends DataObject> index;
    private final Condition condition;
    private final Object[] values;

    public FilterInfo(@NotNull Index<? extends DataObject> index, @Nullable Condition condition, @Nullable Object... values) {
        this.index = index;
        this.condition = condition;
        this.values = values;
    }

    @Nullable
    public Condition getCondition() {
        return condition;
    }

    @NotNull
    public Object[] getValues() {
        return values;
    }

    /**
     * Ranks this pairing against another. No leftover condition beats having one, and a single
     * leftover condition beats a leftover And; otherwise fewer And terms or fewer values wins. For
     * example, a null condition with one value against a null condition with two values returns
     * true. A single comparison against another single comparison with equal value counts returns
     * false.
     */
    public boolean better(@NotNull FilterInfo that) {
        if(condition == null) {
            return that.condition != null || values.length < that.values.length;
        }
        else if(condition instanceof ConditionsAnd) {
            return that.condition instanceof ConditionsAnd && (
                ((ConditionsAnd)condition).getConditions().size() < ((ConditionsAnd)that.condition).getConditions().size()
                    || values.length < that.values.length
                );
        }
        else {
            return that.condition != null && (
                that.condition instanceof ConditionsAnd
                    || values.length < that.values.length
                );
        }
    }

    @NotNull
    public List<DataObject> getObjects(@NotNull Type selectionType,
                                       @NotNull EvaluatorHelper evaluatorHelper, @NotNull SpecificTimeRange timeRange)
        throws DataSourceException
    {
        // With no leftover condition the filter stays null, so the index returns its sets
        // unfiltered.
        Filter<DataObject> filter = (condition == null)
            ? null
            : new ConditionFilter(
                evaluatorHelper.createEvaluator(condition),
                timeRange
            );
        Set<? extends DataObject> objects = index.findWithFilter(filter, values);
        // Objects from an index of exactly the selection type are copied as they are; otherwise
        // each one is checked with TypeSupport.isInstance.
        return selectionType.equals(index.getType()) ? new ArrayList<>(objects) : selectObjects(selectionType, objects);
    }

    @NotNull
    private static List<DataObject> selectObjects(@NotNull Type selectionType, @NotNull Set<? extends DataObject> objects) {
        ArrayList<DataObject> selection = new ArrayList<>(objects.size());
        for(DataObject object : objects) {
            if(TypeSupport.isInstance(object, selectionType)) {
                selection.add(object);
            }
        }
        return selection;
    }

    private static class ConditionFilter implements Filter<DataObject> {
        private final ConditionEvaluator evaluator;
        private final SpecificTimeRange timeRange;

        public ConditionFilter(@NotNull ConditionEvaluator evaluator, @NotNull SpecificTimeRange timeRange) {
            this.evaluator = evaluator;
            this.timeRange = timeRange;
        }

        /**
         * An evaluation error is logged and counts as a rejection, so one bad object does not
         * abort the lookup.
         */
        public boolean accept(DataObject dataObject) {
            try {
                return evaluator.evaluate(dataObject, timeRange);
            }
            catch(DataSourceException e) {
                LOG.warn("Error evaluating condition", e);
                return false;
            }
        }
    }
}
