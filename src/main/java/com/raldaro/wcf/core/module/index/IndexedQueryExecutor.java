/*
 * Serves top-level queries from an IndexManager when a compatible index exists, otherwise
 * deferring to QueryExecutor. applyPath sets usedIndex when an index supplies the objects;
 * findDataObjects then takes the returned root as the object list, and filter returns its input
 * without reapplying the condition.
 */
package com.raldaro.wcf.core.module.index;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.DataReference;
import com.raldaro.wcf.data.query.DataSourceRootReference;
import com.raldaro.wcf.data.query.QueryInfo;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.query.QueryExecutor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IndexedQueryExecutor extends QueryExecutor {
	private final IndexManager indexManager;

	/**
	 * Set only by applyPath; read by findDataObjects and filter.
	 */
	boolean usedIndex;

	public IndexedQueryExecutor(final @Nullable DataSourceType dataSourceType, final @NotNull QueryInfo queryInfo, final @NotNull IndexManager indexManager) {
		super(dataSourceType, queryInfo);
		this.indexManager = indexManager;
	}

	@Override
	protected Object applyPath(@NotNull final Path path, @NotNull final Type selectionType)
	throws DataSourceException {
		final DataReference rootSelection = query.getRootSelection();
		// Only root-of-data-source selections with a maximum depth of zero try an index; others go
		// to the superclass.
		if (rootSelection instanceof DataSourceRootReference && query.getMaxDepth() == 0) {
			// Only apply for top-level selections
			final Condition condition = query.getCondition();
			// This executor serves as the evaluator helper for extracted key values; null means no
			// index fits the type, path and condition.
			final FilterInfo filterInfo = indexManager.findBestIndex(selectionType, path.getPath(), condition, this, str);
			if (filterInfo != null) {
				if (queryInfo.isTraceEnabled()) {
					queryInfo.trace("Used Query Index: " + filterInfo.getIndexId());
				}
				usedIndex = true;
				return filterInfo.getObjects(selectionType, this, str);
			}
		}
		return super.applyPath(path, selectionType);
	}

	@Override
	protected @NotNull List<DataObject> findDataObjects(@Nullable final Object queryRoot, @NotNull final Type selectionType) {
		if (usedIndex) {
			// Under usedIndex, the root is the list returned by getObjects in applyPath.
			assert queryRoot != null : "The query root should not be null";
			@SuppressWarnings("unchecked")
			final List<DataObject> tmp = (List<DataObject>)queryRoot;
			return tmp;
		} else {
			return super.findDataObjects(queryRoot, selectionType);
		}
	}

	@Override
	protected @NotNull List<DataObject> filter(@NotNull final List<DataObject> dataObjects, @NotNull final Condition condition)
	throws DataSourceException {
		return usedIndex ? dataObjects : super.filter(dataObjects, condition);
	}
}
