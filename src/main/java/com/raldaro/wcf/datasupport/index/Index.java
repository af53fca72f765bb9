/*
 * Keeps objects of one type at one path in a tree of hash maps keyed by the values of one or more
 * key paths, and answers lookups by a prefix of those values. Each level but the last maps a key
 * value to the next map, and the last level maps it to a set of objects. A key path that evaluates
 * to a List puts the object under every element and marks that level, so query terms for it are
 * matched with in rather than equals. extractConditionAndValues turns a search condition into
 * lookup values plus a leftover condition for FilterInfo.
 */
package com.raldaro.wcf.datasupport.index;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.query.ComparisonOperator;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConditionComparison;
import com.raldaro.wcf.data.query.ConditionsAnd;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.query.ConditionEvaluator;
import com.raldaro.wcf.datasupport.query.EvaluatorHelper;
import com.raldaro.wcf.datasupport.util.DataPath;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Index<T extends DataObject> {
    private static final Log LOG = LogFactory.getLog(Index.class);
    /**
     * Shared empty value array, meaning that no key values were extracted.
     */
    private static final Object[] NO_VALUES = new Object[0];
    /**
     * Placeholder context object passed when evaluating the constant side of a comparison.
     */
    private static final Object NO_OBJECT = new Object();

    private final Type type;
    private final String path;
    private final Condition condition;
    private final DuplicateKeyHandler duplicateKeyHandler;
    private final Path[] keys;
    /**
     * Set to true for a level once any object's key there evaluates to a List, and never reset. It
     * switches query matching for that level from equals to in.
     */
    private final boolean[] keyIsList;
    /**
     * Built lazily from the index condition on the first matchesConditions call, and stays null
     * when there is no condition.
     */
    private ConditionEvaluator evaluator;
    /**
     * Root of the key tree: nested maps that end in sets of objects at the last key level.
     */
    private final Map<Object, Object> items = new HashMap<>();

    public Index(@NotNull Type type, @NotNull String path, @NotNull String... keys) {
        this(type, path, null, null, keys);
    }

    public Index(@NotNull Type type, @NotNull String path, @NotNull Condition condition, @NotNull String... keys) {
        this(type, path, condition, null, keys);
    }

    /**
     * Each key string is parsed into a DataPath. The assertion requires at least one key, because
     * the last key level holds the sets.
     */
    public Index(@NotNull Type type, @NotNull String path, @Nullable Condition condition, @Nullable DuplicateKeyHandler duplicateKeyHandler, @NotNull String... keys) {
        int length = keys.length;
        assert length != 0: "There must be at least one key";
        this.type = type;
        this.path = path;
        this.condition = condition;
        this.duplicateKeyHandler = duplicateKeyHandler;
        this.keys = new Path[length];
        for(int i = 0; i < length; i++)
            this.keys[i] = new DataPath(keys[i]);
        keyIsList = new boolean[length];
    }

    @NotNull
    public Type getType() {
        return type;
    }

    @NotNull
    public String getPath() {
        return path;
    }

    @Nullable
    public Condition getCondition() {
        return condition;
    }

    /**
     * Decides whether an object belongs in this index. Its type must be assignable to the index
     * type, its path must equal the index path, and it must satisfy the index condition, whose
     * evaluator is created here on first use.
     */
    public boolean matchesConditions(@NotNull String dataObjectPath, @NotNull DataObject dataObject,
                                     @NotNull EvaluatorHelper evaluatorHelper,@NotNull SpecificTimeRange timeRange)
    {
        if(evaluator == null && condition != null) {
            evaluator = evaluatorHelper.createEvaluator(condition);
        }
        return TypeSupport.isAssignableFrom(type, dataObject.getType()) && dataObjectPath.equals(path) && evaluate(dataObject, timeRange);
    }

     /**
      * Puts the object in the set of every key combination it yields. With a duplicate key
      * handler, a non-empty set is shown its first element together with the new object. On true
      * the set is emptied and then holds only the new object; on false the new object is dropped,
      * so each set keeps at most one object.
      */
     public void add(@NotNull DataObject dataObject, @NotNull SpecificTimeRange timeRange) {
        for(Set<DataObject> set : getSets(dataObject, timeRange))
            synchronized(set) {
                if(duplicateKeyHandler == null || set.isEmpty()) {
                    set.add(dataObject);
                }
                else if(duplicateKeyHandler.handleDuplicateKey(set.iterator().next(), dataObject)) {
                    set.clear();
                    set.add(dataObject);
                }
            }
    }

    /**
     * Removes the object from every set its current key values lead to, leaving emptied sets and
     * maps in the tree. getSets creates missing branches, so the key values must match those used
     * when the object was added, or it stays indexed.
     */
    public void remove(@NotNull DataObject dataObject, @NotNull SpecificTimeRange timeRange) {
        for(Set<DataObject> set : getSets(dataObject, timeRange))
            synchronized(set) {
                set.remove(dataObject);
            }
    }

    /**
     * True when the index condition imposes nothing beyond the search: there is no index
     * condition, the conditions are equal, or the search is an And whose terms include the index
     * condition or all the terms of an index And. For example, an index on x>1 fits a search
     * And(x>1, y=2) but not a search on y=2 alone.
     */
    public boolean compatible(@Nullable Condition searchCondition) {
        return condition == null || condition.equals(searchCondition) || (
            searchCondition != null
                && searchCondition instanceof ConditionsAnd
                && (
                ((ConditionsAnd)searchCondition).getConditions().contains(condition)
                    || (
                    condition instanceof ConditionsAnd
                        && ((ConditionsAnd)searchCondition).getConditions().containsAll(((ConditionsAnd)condition).getConditions())
                    )
                )
            );
    }

     @NotNull
    public Set<T> find(@NotNull Object... values) {
        return findWithFilter(null, values);
    }

     @NotNull
    public Set<T> findWithFilter(@Nullable Filter<DataObject> filter, @NotNull Object... values) {
        // Number of levels to descend by exact key, which is at most one less than the number of
        // keys so the final value picks a set. With three keys, two values walk two maps and
        // collect everything beneath. Three or more values walk two maps and read one set,
        // ignoring any extra values. No values collect the whole tree.
        int last = Math.min(values.length, keys.length - 1);
        Map<Object,Object> map = items;
        int level = 0;
        while(level < last) {
            Object key = values[level];

            synchronized(map) {
                Map<Object,Object> value = (Map<Object,Object>)map.get(key);
                // A missing key value means nothing is indexed under this prefix.
                if(value == null) {
                    return new HashSet<>();
                }
                map = value;
            }
            level++;
        }
        // Every key has a value, so the final value selects a single set. That set is copied or
        // filtered into a new set, so callers never hold the index's own set.
        if(values.length >= keys.length) {
            Set<T> set;
            synchronized(map) {
                set = (Set<T>)map.get(values[last]);
            }
            if(set == null) {
                set = new HashSet<>();
            }
            else if(filter != null) {
                return filterSet(filter, set, new HashSet<T>(set.size()));
            }
            else synchronized(set) {
                set = new HashSet<>(set);
            }
            return set;
        }
        else {
            // Fewer values than keys, so every set below the reached map is gathered.
            Set<T> set = new HashSet<>();
            collectEntries(level, filter, map, set);
            return set;
        }
    }

    @NotNull
    private List<Set<DataObject>> getSets(@NotNull DataObject dataObject, @NotNull SpecificTimeRange timeRange) {
        // Starts at the root; each level replaces the current maps with their children for the
        // object's key value or values.
        List<Map<Object,Object>> maps = Collections.<Map<Object,Object>>singletonList(items);

        // The last level maps keys to DataObject sets, which is why this loop does not include the last key
        int last = keys.length - 1;
        for(int level = 0; level < last; level++) {
            Object key = evaluatePath(level, dataObject, timeRange);
            List<Map<Object,Object>> tmp = new ArrayList<>();
            // A List key fans out, putting the object under every element and multiplying the
            // branches. With keys a and b, a=[1,2] and b=3 yield the sets at items[1][3] and
            // items[2][3].
            if(key instanceof List) {
                keyIsList[level] = true;
                for(Object item : (List)key)
                    addMapsForKey(item, maps, tmp);
            }
            else {
                addMapsForKey(key, maps, tmp);
            }
            maps = tmp;
        }
        List<Set<DataObject>> sets = new ArrayList<>();
        Object key = evaluatePath(last, dataObject, timeRange);
        if(key instanceof List) {
            keyIsList[last] = true;
            for(Object item : (List)key) {
                addSetsForKey(item, maps, sets);
            }
        }
        else {
            addSetsForKey(key, maps, sets);
        }
        return sets;
    }

     /**
      * Gets or creates, under each map's lock, the child map for the key in every given map. A
      * null key is stored like any other HashMap key.
      */
     private static void addMapsForKey(@Nullable Object key, @NotNull List<Map<Object, Object>> maps, @NotNull List<Map<Object, Object>> result) {
        for(Map<Object,Object> map : maps) {
            Map<Object,Object> value;
            synchronized(map) {
                value = (Map<Object,Object>)map.get(key);
                if(value == null) {
                    value = new HashMap<>();
                    map.put(key, value);
                }
            }
            result.add(value);
        }
    }

     /**
      * Works like addMapsForKey, but at the last level, where the children are object sets.
      */
     private static void addSetsForKey(@Nullable Object key, @NotNull List<Map<Object, Object>> maps, @NotNull List<Set<DataObject>> sets) {
        for(Map<Object,Object> map : maps) {
            Set<DataObject> value;
            synchronized(map) {
                value = (Set<DataObject>)map.get(key);
                if(value == null) {
                    value = new HashSet<>();
                    map.put(key, value);
                }
            }
            sets.add(value);
        }
    }

     /**
      * Evaluates the key path at the given level against the object. A DataSourceException is
      * rethrown unchecked, so add or remove fails for that object.
      */
     @Nullable
    private Object evaluatePath(int level, @NotNull DataObject dataObject, @NotNull SpecificTimeRange timeRange) {
        try {
            return keys[level].evaluate(dataObject, timeRange);
        }
        catch(DataSourceException e) {
            throw new IllegalStateException("Error evaluating path", e);
        }
    }

     /**
      * Adds everything under the map to the result, recursing one level per key. The values are
      * copied under the lock first, so the iteration does not race concurrent inserts.
      */
     private void collectEntries(int level, @Nullable Filter<DataObject> filter, @NotNull Map<Object,Object> map, @NotNull Set<T> set) {
        Collection<Object> values;
        synchronized(map) {
            values = new ArrayList<>(map.values());
        }
        for(Object value : values) {
            if(level == keys.length - 1) {
                Set<T> tmp = (Set<T>)value;
                if(filter == null) {
                    synchronized(tmp) {
                        set.addAll(tmp);
                    }
                }
                else {
                    filterSet(filter, tmp, set);
                }
            }
            else {
                collectEntries(level + 1, filter, (Map<Object,Object>)value, set);
            }
        }
    }

    /**
     * Copies the source objects that pass the filter into target while holding the source lock,
     * then returns target.
     */
    @NotNull
    private Set<T> filterSet(@NotNull Filter<DataObject> filter, @NotNull Set<T> source, @NotNull Set<T> target) {
        synchronized(source) {
            for(T dataObject : source)
                if(filter.accept(dataObject)) {
                    target.add(dataObject);
                }
        }
        return target;
    }

    /**
     * Splits the search condition into lookup values for the leading keys and a leftover condition
     * to evaluate on each object. The index condition is discounted first, since every indexed
     * object already satisfies it.
     */
    @NotNull
    FilterInfo extractConditionAndValues(@NotNull EvaluatorHelper evaluatorHelper, @Nullable Condition searchCondition,
                                         @NotNull SpecificTimeRange timeRange)
        throws DataSourceException
    {
        assert compatible(searchCondition): "The index condition must be compatible with the search condition";

        // Nothing goes beyond the index condition, so all indexed objects match, with no filter
        // and no values.
        if(searchCondition == null || searchCondition.equals(condition)) {
            return new FilterInfo(this, null, NO_VALUES);
        }
        else if(searchCondition instanceof ConditionsAnd) {
            List<Condition> conditions = ((ConditionsAnd)searchCondition).getConditions();
            // First case: the index condition is one of the search terms and can be dropped.
            int i = conditions.indexOf(condition);
            List<Condition> copy;
            if(i != -1) {
                int count = conditions.size();
                if(count == 1) {
                    return new FilterInfo(this, null, NO_VALUES);
                }
                else if(count == 2) {
                    // With two terms, the remaining one sits at 1 - i, so index 0 leaves term 1
                    // and index 1 leaves term 0.
                    return extractConditionAndValuesFromNonAnd(evaluatorHelper, conditions.get(1 - i), timeRange);
                }
                else {
                    copy = new ArrayList<>(conditions);
                    copy.remove(i);
                }
            }
            else if(condition instanceof ConditionsAnd) {
                // Second case: the index condition is itself an And, and all of its terms are
                // dropped from the search terms.
                copy = new ArrayList<>(conditions);
                copy.removeAll(((ConditionsAnd)condition).getConditions());
                if(copy.size() == 1) {
                    return extractConditionAndValuesFromNonAnd(evaluatorHelper, copy.get(0), timeRange);
                }
            }
            else {
                // The index condition is neither among the terms nor an And, so every term
                // remains.
                copy = new ArrayList<>(conditions);
            }
            // extractValues removes from copy the comparisons it turns into key values, so what
            // remains is the leftover condition. For example, keys a and b with terms a=1, b=2 and
            // c>3 give values [1, 2] and the leftover c>3.
            List<Object> values = extractValues(evaluatorHelper, copy, timeRange);
            Object[] valueArray = values.isEmpty() ? NO_VALUES : values.toArray();
            // Zero leftover terms means no filter; one term is used directly, and more are wrapped
            // in a new And.
            int count = copy.size();
            if(count == 0) {
                return new FilterInfo(this, null, valueArray);
            }
            else if(count == 1) {
                return new FilterInfo(this, copy.get(0), valueArray);
            }
            else {
                return new FilterInfo(this, new ConditionsAndImpl(copy), valueArray);
            }
        }
        else {
            return extractConditionAndValuesFromNonAnd(evaluatorHelper, searchCondition, timeRange);
        }
    }

     /**
      * Handles a search made of one condition, where only a comparison on the first key yields a
      * value.
      */
     @NotNull
    private FilterInfo extractConditionAndValuesFromNonAnd(@NotNull EvaluatorHelper evaluatorHelper, @Nullable Condition searchCondition,
                                                           @NotNull SpecificTimeRange timeRange)
        throws DataSourceException
    {
        assert !(searchCondition instanceof ConditionsAnd): "The condition should not be an instance of ConditionsAnd";

        if(searchCondition instanceof ConditionComparison) {
            ConditionComparison cmp = (ConditionComparison)searchCondition;
            ComparisonOperator operator = cmp.getOperator();
            // For a scalar first key, an equals comparison with the key path on one side and a
            // non-path on the other gives the value of that non-path. For a list-valued first key,
            // only an in comparison with the key path on the right qualifies.
            if(!keyIsList[0]) {
                if(operator == ComparisonOperator.equals) {
                    Object lhs = cmp.getLHS();
                    Object rhs = cmp.getRHS();
                    if(lhs.equals(keys[0]) && !(rhs instanceof Path)) {
                        return new FilterInfo(this, null, evaluatorHelper.evaluate(rhs, NO_OBJECT, timeRange));
                    }
                    else if(rhs.equals(keys[0]) && !(lhs instanceof Path)) {
                        return new FilterInfo(this, null, evaluatorHelper.evaluate(lhs, NO_OBJECT, timeRange));
                    }
                }
            }
            else {
                if(operator == ComparisonOperator.in) {
                    Object lhs = cmp.getLHS();
                    Object rhs = cmp.getRHS();
                    if(rhs.equals(keys[0]) && !(lhs instanceof Path)) {
                        return new FilterInfo(this, null, evaluatorHelper.evaluate(lhs, NO_OBJECT, timeRange));
                    }
                }
            }
        }
        // Any other condition is returned whole as the leftover, with no values, so the lookup
        // scans the entire index and filters it.
        return new FilterInfo(this, searchCondition, NO_VALUES);
    }

     /**
      * Collects values for the keys in order and stops at the first key with no matching term,
      * because lookups need a contiguous prefix. With keys a, b and c and the terms a=1 and c=3,
      * the result is [1] and c=3 stays in the list.
      */
     @NotNull
    private List<Object> extractValues(@NotNull EvaluatorHelper evaluatorHelper, @NotNull List<Condition> conditions,
                                      @NotNull SpecificTimeRange timeRange)
        throws DataSourceException
    {
        List<Object> values = new ArrayList<>(keys.length);
        int level = 0;
        for(Path key : keys) {
            boolean list = keyIsList[level];
            boolean found = false;
            // Takes the first qualifying comparison for this key, removes it from the list and
            // breaks. Comparisons that don't match continue the scan, and terms that are not
            // comparisons are skipped.
            for(Iterator<Condition> it = conditions.iterator(); it.hasNext();) {
                Condition c = it.next();
                if(c instanceof ConditionComparison) {
                    ConditionComparison cmp = (ConditionComparison)c;
                    ComparisonOperator operator = cmp.getOperator();

                    if(!list) {
                        if(operator == ComparisonOperator.equals) {
                            Object lhs = cmp.getLHS();
                            Object rhs = cmp.getRHS();
                            if(lhs.equals(key) && !(rhs instanceof Path)) {
                                values.add(evaluatorHelper.evaluate(rhs, NO_OBJECT, timeRange));
                                it.remove();
                                found = true;
                            }
                            else if(rhs.equals(key) && !(lhs instanceof Path)) {
                                values.add(evaluatorHelper.evaluate(lhs, NO_OBJECT, timeRange));
                                it.remove();
                                found = true;
                            }
                            else {
                                continue;
                            }
                        }
                        else {
                            continue;
                        }
                    }
                    else {
                        if(operator == ComparisonOperator.in) {
                            Object lhs = cmp.getLHS();
                            Object rhs = cmp.getRHS();
                            if(rhs.equals(key) && !(lhs instanceof Path)) {
                                values.add(evaluatorHelper.evaluate(lhs, NO_OBJECT, timeRange));
                                it.remove();
                                found = true;
                            }
                            else {
                                continue;
                            }
                        }
                        else {
                            continue;
                        }
                    }
                    break;
                }
            }
            if(!found) {
                return values;
            }
            level++;
        }
        return values;
    }

     /**
      * No evaluator means there is no index condition, so every object passes. Evaluation errors
      * are logged and treated as a mismatch.
      */
     private boolean evaluate(@NotNull DataObject dataObject, @NotNull SpecificTimeRange timeRange) {
        try {
            return evaluator == null || evaluator.evaluate(dataObject, timeRange);
        }
        catch(DataSourceException e) {
            LOG.warn("Error evaluating condition", e);
            return false;
        }
    }

    /**
     * Leftover And built from the remaining terms. It equals any ConditionsAnd with an equal term
     * list and hashes by that list.
     */
    private static class ConditionsAndImpl implements ConditionsAnd {
        private List<Condition> conditions;

        public ConditionsAndImpl(@NotNull List<Condition> conditions) {
            this.conditions = conditions;
        }

        @NotNull
        public List<Condition> getConditions() {
            return conditions;
        }

        @Override
        public boolean equals(Object other) {
            if(this == other) {
                return true;
            }
            else if(other == null || !(other instanceof ConditionsAnd)) {
                return false;
            }
            else {
                ConditionsAnd that = (ConditionsAnd)other;
                return conditions.equals(that.getConditions());
            }
        }

        @Override
        public int hashCode() {
            return conditions.hashCode();
        }
    }
}
