/*
 * Answers root data-source queries of depth zero from the best matching index when one exists, and
 * otherwise falls back to the inherited behaviour. applyPath records in usedIndex whether an index
 * served the query. findDataObjects and filter then pass the index result straight through, which
 * relies on applyPath having run first on the same executor.
 */
package com.raldaro.wcf.datasupport.index;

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
     * Once set to true it stays true for this executor, since nothing resets it.
     */
    boolean usedIndex;

    public IndexedQueryExecutor(@Nullable DataSourceType dataSourceType, @NotNull QueryInfo query, @NotNull IndexManager indexManager) {
        super(dataSourceType, query);
        this.indexManager = indexManager;
    }

    @Override
    protected Object applyPath(@NotNull Path path, @NotNull Type selectionType) throws DataSourceException {
        DataReference rootSelection = query.getRootSelection();
        if(rootSelection instanceof DataSourceRootReference) {
            if(query.getMaxDepth() == 0) {
                Condition condition = query.getCondition();
                // The executor itself serves as the EvaluatorHelper, and str is passed as the time
                // range.
                FilterInfo info = indexManager.findBestIndex(selectionType, path.getPath(), condition, this, str);
                if (info != null) {
                    usedIndex = true;
                    return info.getObjects(selectionType, this, str);
                }
            }
        }
        return super.applyPath(path, selectionType);
    }

    @Override
    @NotNull
    protected List<DataObject> findDataObjects(@Nullable Object queryRoot, @NotNull Type selectionType) {
        if(usedIndex) {
            assert queryRoot != null : "The query root should not be null";
            // queryRoot is the list that FilterInfo.getObjects returned in applyPath.
            return (List<DataObject>)queryRoot;
        }
        else return super.findDataObjects(queryRoot, selectionType);
    }

    @Override
    @NotNull
    protected List<DataObject> filter(@NotNull List<DataObject> dataObjects, @NotNull Condition condition) throws DataSourceException {
        // Index results were already narrowed by the leftover condition, so the condition is not
        // applied again.
        return usedIndex ? dataObjects : super.filter(dataObjects, condition);
    }
}
