package com.raldaro.wcf.core.module.index;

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

/**
 * Indexes data objects of one type at one path in a tree of maps, with one level per key path. The
 * last level maps a key value to the set of objects with that key. Each map and set is guarded by
 * its own monitor, and this class never holds two of them at once.
 */
public class Index<T extends DataObject> {
	private static final Log LOG = LogFactory.getLog(Index.class);

	/**
	 * Shared empty key list, used when no key value can be bound.
	 */
	private static final Object[] NO_VALUES = new Object[0];

	/**
	 * Evaluation root passed when the constant side of a comparison is evaluated; no data object
	 * is involved.
	 */
	private static final Object NO_OBJECT = new Object();

	protected final String id;

	private final Type type;

	private final String path;

	private final Condition condition;

	private final DuplicateKeyHandler duplicateKeyHandler;

	/**
	 * Created on the first matchesConditions call from the helper given then. It stays null when
	 * there is no condition, which evaluate treats as matching everything.
	 */
	private ConditionEvaluator evaluator;

	/**
	 * The paths that form the index keys
	 */
	protected final Path[] keys;

	/**
	 * For each of the {@link #keys}, indicates whether it represents a list, so
	 * that different instances will be added under each key
	 */
	protected final boolean[] keyIsList;

	/**
	 * Items in this index, organized as a hierarchical map in which keys at each
	 * level correspond to the key element corresponding to the level
	 */
	protected final Map<Object, Object> items = new HashMap<Object, Object>();

	/**
	 * @param id
	 *            an identifier that uniquely identifies the index
	 * @param type
	 *            the type of the data objects being indexed
	 * @param path
	 *            the path in which the objects are put in the index
	 * @param keys
	 *            the keys for the index, represented as paths on the data
	 *            objects
	 */
	public Index(final @NotNull String id, final @NotNull Type type, final @NotNull String path, final @NotNull String ... keys) {
		this(id, type, path, null, null, keys);
	}

	/**
	 * @param id
	 *            an identifier that uniquely identifies the index
	 * @param type
	 *            the type of the data objects being indexed
	 * @param path
	 *            the path in which the objects are put in the index
	 * @param condition
	 *            the conditions that decide whether an object is to be added
	 *            into this index or not
	 * @param keys
	 *            the keys for the index, represented as paths on the data
	 *            objects
	 */
	public Index(final @NotNull String id, final @NotNull Type type, final @NotNull String path, final @NotNull Condition condition, final @NotNull String ... keys) {
		this(id, type, path, condition, null, keys);
	}

	/**
	 * @param id
	 *            an identifier that uniquely identifies the index
	 * @param type
	 *            the type of the data objects being indexed
	 * @param path
	 *            the path in which the objects are put in the index
	 * @param condition
	 *            the conditions that decide whether an object is to be added
	 *            into this index or not (may be {@code null})
	 * @param duplicateKeyHandler
	 *            the handler of duplicate keys, or {@code null} if duplicate
	 *            entries are allowed
	 * @param keys
	 *            the keys for the index, represented as paths on the data
	 *            objects
	 */
	public Index(final @NotNull String id, final @NotNull Type type, final @NotNull String path, final @Nullable Condition condition, final @Nullable DuplicateKeyHandler duplicateKeyHandler, final @NotNull String ... keys) {
		this.id = id;
		final int length = keys.length;
		assert length != 0 : "There must be at least one key";
		this.type = type;
		this.path = path;
		this.condition = condition;
		this.duplicateKeyHandler = duplicateKeyHandler;

		// Parse keys
		this.keys = new Path[length];
		keyIsList = new boolean[length];
		for (int i = 0; i < length; i++) {
			final Path k = new DataPath(keys[i]);
			// Each key path must resolve on the indexed type. With assertions off, a missing path
			// fails with a NullPointerException at info.isList().
			Path.Info info = k.getInfo(type);
			assert info != null : "Path not found: " + keys[i];
			this.keys[i] = k;
			// Decides fan-out on add, and whether a search must use equals or in for this key.
			keyIsList[i] = info.isList();
		}
	}

	public @NotNull String getId() {
		return id;
	}

	public @NotNull Type getType() {
		return type;
	}

	public @NotNull String getPath() {
		return path;
	}

	public @Nullable Condition getCondition() {
		return condition;
	}

	/**
	 * Returns whether the data object with the path and other information
	 * passed as an argument should be added into this index
	 * 
	 * @param dataObjectPath
	 *            the path of the data object
	 * @param dataObject
	 *            the data object
	 * @param helper
	 *            the helper used to create the condition evaluator
	 * @param liveTimeRange
	 *            the time range to pass to the conditions
	 * @return whether the data object with the path and other information
	 *         passed as an argument should be added into this index
	 */
	public boolean matchesConditions(@NotNull final String dataObjectPath, final @NotNull DataObject dataObject, final @NotNull EvaluatorHelper helper,
	                                 final @NotNull SpecificTimeRange liveTimeRange) {
		if (evaluator == null) {
			if (condition != null) {
				evaluator = helper.createEvaluator(condition);
			}
		}
		// Type and path are checked first, so the condition only runs for objects this index could
		// hold.
		return TypeSupport.isAssignableFrom(type, dataObject.getType()) && dataObjectPath.equals(path) && evaluate(dataObject, liveTimeRange);
	}

	/**
	 * Puts the object into every set its key values select. With a duplicate-key handler each set
	 * holds at most one object. A non-empty set is replaced only when the handler returns true for
	 * (existing, new).
	 */
	public void add(final @NotNull DataObject dataObject, final @NotNull SpecificTimeRange liveTimeRange) {
		for (final Set<DataObject> set : getSets(dataObject, liveTimeRange)) {
			synchronized (set) {
				if (duplicateKeyHandler != null && !set.isEmpty()) {
					if (duplicateKeyHandler.handleDuplicateKey(set.iterator().next(), dataObject)) {
						set.clear();
						set.add(dataObject);
					}
				} else {
					set.add(dataObject);
				}
			}
		}
	}

	/**
	 * Sets are found from the object's current key values. Those must equal the values it had when
	 * added, or it stays in the old sets.
	 */
	public void remove(final @NotNull DataObject dataObject, final @NotNull SpecificTimeRange liveTimeRange) {
		for (final Set<DataObject> set : getSets(dataObject, liveTimeRange)) {
			synchronized (set) {
				set.remove(dataObject);
			}
		}
	}

	/**
	 * Returns whether this index understands the condition being given as
	 * parameter, extracting from it the key values to use in the index
	 * 
	 * @param searchCondition
	 *            the condition used in the search, this will be partially
	 *            understood by this index (i.e. it will probably have higher
	 *            specificity than the index condition)
	 * @return whether this index is able to understand the search condition
	 *         being given
	 */
	public boolean compatible(final @Nullable Condition searchCondition) {
		// True when there is no index condition, or it equals the search, or it is one operand of
		// a search AND, or all its own AND operands appear in the search AND. Operands are
		// compared with equals, so their order does not matter in the last case.
		return (condition == null || condition.equals(searchCondition) || (searchCondition != null && searchCondition instanceof ConditionsAnd && (((ConditionsAnd)searchCondition)
		                                                                                                                                                 .getConditions().contains(condition) || condition instanceof ConditionsAnd
		    && ((ConditionsAnd)searchCondition).getConditions().containsAll(((ConditionsAnd)condition).getConditions()))));
	}

	public @NotNull Set<T> find(final @NotNull Object ... values) {
		return findWithFilter(null, values);
	}

	/**
	 * Always returns a fresh set, so callers may modify it.
	 */
	@SuppressWarnings("unchecked")
	public @NotNull Set<T> findWithFilter(final @Nullable Filter<DataObject> filter, final @NotNull Object ... values) {
		// Values bind keys in order. Fewer values than keys return everything under the bound
		// prefix, and extra values are ignored. E.g. with three keys, one value walks one level
		// and then collects all below. Three values walk two levels and read the set under
		// values[2]. No values return the whole index.
		final int last = Math.min(values.length, keys.length - 1);
		Map<Object, Object> map = items;
		// Find the level at which we end up
		int level = 0;
		while (level < last) {
			final Object key = values[level];
			synchronized (map) {
				final Map<Object, Object> value = (Map<Object, Object>)map.get(key);
				if (value != null) {
					map = value;
				} else {
					return new HashSet<T>();
				}
				level++;
			}
		}
		if (values.length >= keys.length) {
			// Exact value for the last key
			final Set<T> set;
			synchronized (map) {
				set = (Set<T>)map.get(values[last]);
			}
			if (set == null) {
				return new HashSet<T>();
			} else {
				// Apply filter
				if (filter != null) {
					return filterSet(filter, set, new HashSet<T>(set.size()));
				} else {
					synchronized (set) {
						// Avoid leaking internal state
						return new HashSet<T>(set);
					}
				}
			}
		} else {
			// No exact value means to collect all children
			final Set<T> set = new HashSet<T>();
			collectEntries(level, filter, map, set);
			return set;
		}
	}

	/**
	 * Returns the sets into which the data object is to be put, one for each
	 * combination of its key values
	 * 
	 * @param dataObject
	 *            the data object
	 * @param liveTimeRange
	 *            the time range used to evaluate the key paths
	 * @return the sets for the data object
	 */
	@SuppressWarnings("unchecked")
	protected @NotNull List<Set<DataObject>> getSets(final @NotNull DataObject dataObject, final @NotNull SpecificTimeRange liveTimeRange) {
		// Builds the cross product of key values, where a list at any level fans out to one branch
		// per element. E.g. keys (a, b) with a = [x, y] and b = z give items[x][z] and
		// items[y][z]. Lists of sizes 2 and 3 give 6 sets. An empty list yields no branch, so the
		// object is stored nowhere. A null value is used as a null map key.
		List<Map<Object, Object>> maps = Collections.singletonList(items);
		// Extract the intermediate maps to access
		final int last = keys.length - 1;
		for (int level = 0; level < last; level++) {
			final Object key = evaluatePath(level, dataObject, liveTimeRange);
			final List<Map<Object, Object>> tmp = new ArrayList<Map<Object, Object>>();
			if (key instanceof List) {
				final List<Object> values = (List<Object>)key;
				for (final Object val : values) {
					addMapsForKey(val, maps, tmp);
				}
			} else {
				addMapsForKey(key, maps, tmp);
			}
			maps = tmp;
		}
		// Store the item under the last keys
		final List<Set<DataObject>> sets = new ArrayList<Set<DataObject>>();
		final Object key = evaluatePath(last, dataObject, liveTimeRange);
		if (key instanceof List) {
			final List<Object> values = (List<Object>)key;
			for (final Object val : values) {
				addSetsForKey(val, maps, sets);
			}
		} else {
			addSetsForKey(key, maps, sets);
		}
		return sets;
	}

	private static void addMapsForKey(final @Nullable Object key, final @NotNull List<Map<Object, Object>> maps, final @NotNull List<Map<Object, Object>> result) {
		for (final Map<Object, Object> value : maps) {
			result.add(getMapForKey(key, value));
		}
	}

	@SuppressWarnings("unchecked")
	protected static @NotNull Map<Object, Object> getMapForKey(final @Nullable Object key, final @NotNull Map<Object, Object> map) {
		// Just do put and reuse the value that has been returned in case
		// concurrent threads are operating on the structures at the same time
		synchronized (map) {
			Map<Object, Object> value = (Map<Object, Object>)map.get(key);
			if (value == null) {
				value = new HashMap<Object, Object>();
				map.put(key, value);
			}
			return value;
		}
	}

	private static void addSetsForKey(final @Nullable Object key, final @NotNull List<Map<Object, Object>> maps, final @NotNull List<Set<DataObject>> sets) {
		for (final Map<Object, Object> value : maps) {
			sets.add(getSetForKey(key, value));
		}
	}

	@SuppressWarnings("unchecked")
	protected static @NotNull Set<DataObject> getSetForKey(final @Nullable Object key, final @NotNull Map<Object, Object> map) {
		// Just do put and reuse the value that has been returned in case
		// concurrent threads are operating on the structures at the same time
		synchronized (map) {
			Set<DataObject> value = (Set<DataObject>)map.get(key);
			if (value == null) {
				value = new HashSet<DataObject>();
				map.put(key, value);
			}
			return value;
		}
	}

	/**
	 * getSets finishes before add or remove touch any set, so a failing key path leaves every set
	 * unchanged.
	 */
	protected @Nullable
	Object evaluatePath(final int level, final @NotNull DataObject dataObject, final @NotNull SpecificTimeRange liveTimeRange) {
		try {
			return keys[level].evaluate(dataObject, liveTimeRange);
		} catch (final DataSourceException e) {
			throw new IllegalStateException("Error evaluating path", e);
		}
	}

	/**
	 * Depth-first walk below map. At level keys.length - 1 the values are sets; above it they are
	 * maps.
	 */
	@SuppressWarnings("unchecked")
	private void collectEntries(final int level, final @Nullable Filter<DataObject> filter, final @NotNull Map<Object, Object> map, final @NotNull Set<T> set) {
		final Collection<Object> values;
		// Get entries of the map to avoid problems when we remove items
		synchronized (map) {
			values = new ArrayList<Object>(map.values());
		}
		// After having taken the values, we can unlock the map
		for (final Object value : values) {
			if (level == keys.length - 1) {
				// Now the entries contain Sets
				final Set<T> tmp = (Set<T>)value;
				if (filter == null) {
					synchronized (tmp) {
						// Avoid leaking internal state
						set.addAll(tmp);
					}
				} else {
					filterSet(filter, tmp, set);
				}
			} else {
				// Move down one level
				final Map<Object, Object> tmp = (Map<Object, Object>)value;
				collectEntries(level + 1, filter, tmp, set);
			}
		}
	}

	/**
	 * Copies the members of source accepted by filter into target, holding source's lock while
	 * iterating, and returns target.
	 */
	private @NotNull Set<T> filterSet(final @NotNull Filter<DataObject> filter, final @NotNull Set<T> source, final @NotNull Set<T> target) {
		synchronized (source) {
			for (final T o : source) {
				if (filter.accept(o)) {
					target.add(o);
				}
			}
		}
		return target;
	}

	/**
	 * Extracts from the search condition the information that the index
	 * understands
	 * 
	 * @param helper
	 *            the evaluator helper to use
	 * @param searchCondition
	 *            the condition being evaluated
	 * @param liveTimeRange
	 *            the time range used to evaluate the expressions
	 * @return an object containing the filter condition to apply to the rows
	 *         returned by {@link #find(Object...)}, and the keys that were used
	 *         to filter the objects
	 * @throws DataSourceException
	 *             if there is any problem evaluating the expressions
	 */
	@NotNull
	FilterInfo extractConditionAndValues(final @NotNull EvaluatorHelper helper, final @Nullable Condition searchCondition, final @NotNull SpecificTimeRange liveTimeRange)
	throws DataSourceException {
		// Note that the searchCondition has higher specificity than the index
		// condition.
		assert compatible(searchCondition) : "The index condition must be compatible with the search condition";
		// A null search, or one equal to the index condition, yields no values and no remaining
		// condition.
		if (searchCondition != null && !searchCondition.equals(condition)) {
			if (searchCondition instanceof ConditionsAnd) {
				final List<Condition> conditions = ((ConditionsAnd)searchCondition).getConditions();
				// Locate the index condition
				final int i = conditions.indexOf(condition);
				final List<Condition> copy;
				// Remove the condition if it is in the list
				if (i != -1) {
					final int count = conditions.size();
					switch (count) {
					// The search is just the index condition.
					case 1:
						return new FilterInfo(this, null, NO_VALUES);
					// With two operands, the one that is not the index condition is at 1 - i. E.g.
					// the index condition at 0 leaves the operand at 1.
					case 2:
						return extractConditionAndValuesFromNonAnd(helper, conditions.get(1 - i), liveTimeRange);
					default:
						copy = new ArrayList<Condition>(conditions);
						copy.remove(i);
						break;
					}
				} else {
					// Initialize with a copy of the list, without removing the
					// index condition
					if (condition instanceof ConditionsAnd) {
						// The index condition is itself an AND whose operands sit inside the
						// search, so all of them are stripped.
						copy = new ArrayList<Condition>(conditions);
						// Remove the components of the condition
						copy.removeAll(((ConditionsAnd)condition).getConditions());
						// One remaining operand is handled like a plain condition. If none remain,
						// the copy is empty and the result has no values.
						if (copy.size() == 1) {
							return extractConditionAndValuesFromNonAnd(helper, copy.get(0), liveTimeRange);
						}
					} else {
						copy = new ArrayList<Condition>(conditions);
					}
				}
				// Extract values
				final List<Object> values = extractValues(helper, copy, liveTimeRange);
				final Object[] va = values.isEmpty() ? NO_VALUES : values.toArray();
				// Create the actual and of conditions
				final int count = copy.size();
				// extractValues removes every operand it turns into a key value from copy, so this
				// size counts only what is left to filter.
				switch (count) {
				case 0:
					return new FilterInfo(this, null, va);
				case 1:
					return new FilterInfo(this, copy.get(0), va);
				default:
					return new FilterInfo(this, new ConditionsAndImpl(copy), va);
				}

			} else {
				// The condition is not an "and"
				return extractConditionAndValuesFromNonAnd(helper, searchCondition, liveTimeRange);
			}
		} else {
			// Index condition is exactly equal to search condition, so take it
			return new FilterInfo(this, null, NO_VALUES);
		}
	}

	/**
	 * Binds at most the first key. A scalar key needs an equals between keys[0] and a non-path
	 * operand; a list key needs "operand in keys[0]". Anything else becomes the remaining
	 * condition with no values.
	 */
	@NotNull
	private FilterInfo extractConditionAndValuesFromNonAnd(final @NotNull EvaluatorHelper helper, final @Nullable Condition searchCondition, final @NotNull SpecificTimeRange liveTimeRange)
	throws DataSourceException {
		assert !(searchCondition instanceof ConditionsAnd) : "The condition should not be an instance of ConditionsAnd";
		// A single comparison can only bind the first key
		if (searchCondition instanceof ConditionComparison) {
			final ConditionComparison cmp = (ConditionComparison)searchCondition;
			final ComparisonOperator operator = cmp.getOperator();
			if (!keyIsList[0]) {
				if (operator == ComparisonOperator.equals) {
					final Object lhs = cmp.getLHS();
					final Object rhs = cmp.getRHS();
					// The constant may be on either side of equals. A path on both sides binds
					// nothing.
					if (lhs.equals(keys[0]) && !(rhs instanceof Path)) {
						return new FilterInfo(this, null, helper.evaluate(rhs, NO_OBJECT, liveTimeRange));
					} else if (rhs.equals(keys[0]) && !(lhs instanceof Path)) {
						return new FilterInfo(this, null, helper.evaluate(lhs, NO_OBJECT, liveTimeRange));
					}
				}
			} else {
				// If a key path is a list, accept the "in" condition
				if (operator == ComparisonOperator.in) {
					final Object lhs = cmp.getLHS();
					final Object rhs = cmp.getRHS();
					// For a list key, only the form with the key on the right side is accepted.
					if (rhs.equals(keys[0]) && !(lhs instanceof Path)) {
						return new FilterInfo(this, null, helper.evaluate(lhs, NO_OBJECT, liveTimeRange));
					}
				}
			}
		}
		return new FilterInfo(this, searchCondition, NO_VALUES);
	}

	/**
	 * Binds keys in order, consuming matching comparisons from conditions. It stops at the first
	 * key with no match. E.g. for keys (a, b, c) and a = 1 AND c = 3, only [1] is returned and c =
	 * 3 stays in conditions.
	 */
	@NotNull
	private List<Object> extractValues(final @NotNull EvaluatorHelper helper, final @NotNull List<Condition> conditions, final @NotNull SpecificTimeRange liveTimeRange)
	throws DataSourceException {
		// A condition may bind only a prefix of the keys; the remaining keys
		// are left unbound
		final List<Object> values = new ArrayList<Object>(keys.length);
		// Keys must be bound in order
		int level = 0;
		for (final Path key : keys) {
			boolean list = keyIsList[level];
			boolean found = false;
			// Search the condition for the key
			for (final Iterator<Condition> it = conditions.iterator(); it.hasNext();) {
				final Condition c = it.next();
				if (!(c instanceof ConditionComparison)) {
					continue;
				}
				final ConditionComparison cmp = (ConditionComparison)c;
				final ComparisonOperator operator = cmp.getOperator();
				if (!list) {
					// For non-list keys, the "equals" operator is required
					if (operator != ComparisonOperator.equals) {
						continue;
					}
					final Object lhs = cmp.getLHS();
					final Object rhs = cmp.getRHS();
					if (lhs.equals(key) && !(rhs instanceof Path)) {
						// Found, remove it, we'll search for the next key
						values.add(helper.evaluate(rhs, NO_OBJECT, liveTimeRange));
						// The consumed operand leaves the caller's list, so it is not applied
						// again as a filter. Only the first match per key is taken; a second
						// comparison on the same key stays.
						it.remove();
						found = true;
					} else if (rhs.equals(key) && !(lhs instanceof Path)) {
						values.add(helper.evaluate(lhs, NO_OBJECT, liveTimeRange));
						it.remove();
						found = true;
					} else {
						// Keep looking for elements
						continue;
					}
				} else {
					// For lists, the "in" operator is required
					if (operator != ComparisonOperator.in) {
						continue;
					}
					final Object lhs = cmp.getLHS();
					final Object rhs = cmp.getRHS();
					if (rhs.equals(key) && !(lhs instanceof Path)) {
						values.add(helper.evaluate(lhs, NO_OBJECT, liveTimeRange));
						it.remove();
						found = true;
					} else {
						// Keep looking for elements
						continue;
					}
				}
				// A condition for this key was found
				break;
			}
			if (!found) {
				// The key is unspecified, so no further keys can be bound
				return values;
			}
			// Go next element
			level++;
		}
		// Return the values for which there was a condition
		return values;
	}

	private boolean evaluate(final @NotNull DataObject dataObject, final @NotNull SpecificTimeRange liveTimeRange) {
		try {
			// No evaluator means no index condition, so every object matches.
			return evaluator == null || evaluator.evaluate(dataObject, liveTimeRange);
		} catch (final DataSourceException e) {
			// If we get an error we exclude the object from the index
			LOG.warn("Error evaluating condition", e);
			return false;
		}
	}

	/**
	 * AND over the operands left after key extraction. It keeps the given list itself.
	 */
	private static class ConditionsAndImpl implements ConditionsAnd {
		private List<Condition> conditions;

		public ConditionsAndImpl(final @NotNull List<Condition> conditions) {
			this.conditions = conditions;
		}

		@Override
		public @NotNull List<Condition> getConditions() {
			return conditions;
		}

		/**
		 * Equal to any ConditionsAnd with an equal operand list in the same order.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o != null && o instanceof ConditionsAnd) {
				final ConditionsAnd that = (ConditionsAnd)o;
				return conditions.equals(that.getConditions());
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return conditions.hashCode();
		}
	}
}
