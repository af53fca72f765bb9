/*
 * Lets a test case's script run one module query and get its result rows, with cancellation
 * checks, argument conversion and the time range provided by UnitTestHelperImpl.
 */
package com.raldaro.wcf.core.module.test;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.datasource.query.QueryManager;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.TestCase;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.publicapi.code.QueryUnitTestHelper;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class QueryUnitTestHelperImpl extends UnitTestHelperImpl
    implements QueryUnitTestHelper {

    private final QueryEntity query;

    /**
     * The module passed to the base helper is taken from the query itself.
     */
    QueryUnitTestHelperImpl(@NotNull TestCase testCase, @NotNull QueryEntity query,
            @NotNull ComponentContext componentContext) {
        super(testCase, query.getModule(), componentContext);
        this.query = query;
    }

    @NotNull
    public String getQueryId() {
        return query.getFullyQualifiedId();
    }

    /**
     * Checks for cancellation before converting arguments, so a cancelled test stops before the
     * query runs. The results come from QueryManager, using the helper's specific time range.
     */
    public List<?> invoke(Object... arguments) throws DataSourceException {
        checkIfCancelled();
        List<?> argsList = createArgsList(arguments, false, query.getFullyQualifiedId());
        return QueryManager.getResults(componentContext, query, getSpecificTimeRange(), argsList);
    }
}
