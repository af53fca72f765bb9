/*
 * Pairs an index with an optional condition and the key values for looking it up, lets callers
 * rank candidates with better, and runs the lookup with getObjects. getObjects builds a filter
 * chain: a ConditionFilter when a condition exists, wrapped in a TypeFilter when the requested
 * type differs from the index's type. It then passes that filter, which may be null, and the
 * values to index.findWithFilter.
 */
package com.raldaro.wcf.core.module.index;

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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilterInfo {
	private static final Log LOG = LogFactory.getLog(FilterInfo.class);
	private final Index<? extends DataObject> index;
	private final Condition condition;
	/**
	 * Varargs array stored as passed, not copied.
	 */
	private final Object[] values;

	public FilterInfo(@NotNull Index<? extends DataObject> index, @Nullable Condition condition, @Nullable Object... values) {
		this.index = index;
		this.condition = condition;
		this.values = values;
	}

	/**
	 * @return the condition, null if match all
	 */
	@Nullable
	public Condition getCondition() {
		return condition;
	}

	@NotNull
	public Object[] getValues() {
		return values;
	}

	@NotNull
	public String getIndexId() {
		return index.getId();
	}

	/**
	 * No condition beats any condition, and a single condition beats an AND; otherwise fewer
	 * values wins, and between two ANDs fewer sub-conditions also wins. For example, an AND with 2
	 * sub-conditions and 3 values beats an AND with 3 sub-conditions and 1 value, because 2 < 3.
	 */
	public boolean better(@NotNull FilterInfo other) {
		if (condition == null) {
			return other.condition != null || values.length < other.values.length;
		}
		if (condition instanceof ConditionsAnd) {
			return other.condition instanceof ConditionsAnd && (((ConditionsAnd) condition).getConditions().size() < ((ConditionsAnd) other.condition).getConditions().size() || values.length < other.values.length);
		}
		return other.condition != null && (other.condition instanceof ConditionsAnd || values.length < other.values.length);
	}

	@NotNull
	public List<DataObject> getObjects(@NotNull Type selectionType, @NotNull EvaluatorHelper helper, @NotNull SpecificTimeRange timeRange) throws DataSourceException {
		// With no condition the filter stays null, so only the values narrow the lookup unless the
		// type check below adds a filter.
		Filter<DataObject> filter = condition == null ? null : new ConditionFilter(helper.createEvaluator(condition), timeRange);
		if (!selectionType.equals(index.getType())) {
			filter = new TypeFilter(selectionType, filter);
		}
		// The result is copied into a new ArrayList, so the caller owns the list it gets.
		return new ArrayList<DataObject>(index.findWithFilter(filter, values));
	}

	private static class ConditionFilter implements Filter<DataObject> {
		private final ConditionEvaluator evaluator;
		private final SpecificTimeRange timeRange;

		public ConditionFilter(@NotNull ConditionEvaluator evaluator, @NotNull SpecificTimeRange timeRange) {
			this.evaluator = evaluator;
			this.timeRange = timeRange;
		}

		/**
		 * An evaluation error is logged and the object rejected, so one failing object does not
		 * abort the whole lookup.
		 */
		public boolean accept(DataObject dataObject) {
			try {
				return evaluator.evaluate(dataObject, timeRange);
			}
			catch (DataSourceException e) {
				LOG.warn("Error evaluating condition", e);
				return false;
			}
		}
	}

	private static class TypeFilter implements Filter<DataObject> {
		private final Type selectionType;
		private final Filter<DataObject> filter;

		public TypeFilter(@NotNull Type selectionType, @Nullable Filter<DataObject> filter) {
			this.selectionType = selectionType;
			this.filter = filter;
		}

		public boolean accept(DataObject dataObject) {
			// The type check runs first, so the condition is only evaluated for objects of the
			// requested type; a null inner filter accepts every such object.
			return TypeSupport.isInstance(dataObject, selectionType) && (filter == null || filter.accept(dataObject));
		}
	}
}
