package com.raldaro.wcf.core.module.index;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.query.EvaluatorHelper;
import com.raldaro.wcf.datasupport.query.SimpleEvaluationHelper;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the registered indexes and routes object updates and queries to them. The monitor of
 * indexes guards both collections.
 */
public class IndexManager {
	private final EvaluatorHelper helper;

	private final List<Index<? extends DataObject>> indexes = new ArrayList<Index<? extends DataObject>>();

	private final Set<String> indexIds = new HashSet<String>();

	public IndexManager() {
		this(SimpleEvaluationHelper.INSTANCE);
	}

	public IndexManager(final @NotNull EvaluatorHelper helper) {
		this.helper = helper;
	}

	/**
	 * Index IDs must be unique; only an assertion checks this.
	 */
	public void addIndex(final @NotNull Index<? extends DataObject> index) {
		synchronized (indexes) {
			final String id = index.getId();
			assert !indexIds.contains(id) : "Duplicated index ID " + id;
			indexes.add(index);
			indexIds.add(id);
		}
	}

	/**
	 * Every matching index receives the object, so one object may sit in several indexes. Index
	 * updates run while the indexes lock is held.
	 */
	public void addObject(final @NotNull String path, final @NotNull DataObject dataObject, final @NotNull SpecificTimeRange liveTimeRange) {
		synchronized (indexes) {
			for (final Index<? extends DataObject> index : indexes) {
				if (index.matchesConditions(path, dataObject, helper, liveTimeRange)) {
					index.add(dataObject, liveTimeRange);
				}
			}
		}
	}

	/**
	 * An index is skipped unless the object still matches its type, path and condition at removal
	 * time.
	 */
	public void removeObject(final @NotNull String path, final @NotNull DataObject dataObject, final @NotNull SpecificTimeRange liveTimeRange) {
		synchronized (indexes) {
			for (final Index<? extends DataObject> index : indexes) {
				if (index.matchesConditions(path, dataObject, helper, liveTimeRange)) {
					index.remove(dataObject, liveTimeRange);
				}
			}
		}
	}

	/**
	 * Find the best index for the query being given, and returns information
	 * from it. The best index is chosen by comparing the extracted
	 * {@link FilterInfo} objects with {@link FilterInfo#better(FilterInfo)}.
	 * 
	 * @param selectionType
	 *            the type of the objects to return
	 * @param selectionPath
	 *            the path of the objects to return
	 * @param searchCondition
	 *            the search condition
	 * @param evaluatorHelper
	 *            the evaluator helper to use for evaluating the extracted key
	 *            values
	 * @param liveTimeRange
	 *            the time range used to evaluate the expressions
	 * @return the {@link FilterInfo} object for the best index based on the
	 *         query, or {@code null} if no index matches the conditions
	 * @throws DataSourceException
	 *             if some error occurs
	 */
	@Nullable
	public FilterInfo findBestIndex(@NotNull final Type selectionType, @NotNull final String selectionPath, @Nullable final Condition searchCondition,
	                                final @NotNull EvaluatorHelper evaluatorHelper, final @NotNull SpecificTimeRange liveTimeRange)
	throws DataSourceException {
		// Select best index
		final List<Index<? extends DataObject>> indexes = getCompatibleIndexes(selectionType, selectionPath, searchCondition);
		final int count = indexes.size();
		if (count == 0) {
			return null;
		} else {
			// best is replaced only when better returns true. The earliest registered index is
			// kept unless a later one is reported better.
			FilterInfo best = indexes.get(0).extractConditionAndValues(evaluatorHelper, searchCondition, liveTimeRange);
			switch (count) {
			case 1:
				return best;
			default:
				for (int i = 1; i < count; i++) {
					final FilterInfo info = indexes.get(i).extractConditionAndValues(evaluatorHelper, searchCondition, liveTimeRange);
					if (info.better(best)) {
						best = info;
					}
				}
				return best;
			}
		}
	}

	/**
	 * Returns all the indexes that are compatible with the type and path being
	 * passed
	 * 
	 * @param type
	 *            the type of the objects to return
	 * @param path
	 *            the path of the objects to return
	 * @param searchCondition
	 *            the search condition
	 * @return the indexes compatible with the type and path being passed
	 */
	@NotNull
	List<Index<? extends DataObject>> getCompatibleIndexes(@NotNull final Type type, @NotNull final String path,
	                                                       @Nullable final Condition searchCondition) {
		final ArrayList<Index<? extends DataObject>> compatible = new ArrayList<Index<? extends DataObject>>();
		synchronized (indexes) {
			for (final Index<? extends DataObject> index : indexes) {
				// An index on a supertype serves queries on its subtypes, and the path must be
				// equal exactly. The result is a new list, so callers iterate it without the lock.
				if (TypeSupport.isAssignableFrom(index.getType(), type) && path.equals(index.getPath()) && index.compatible(searchCondition)) {
					compatible.add(index);
				}
			}
		}
		return compatible;
	}

}
