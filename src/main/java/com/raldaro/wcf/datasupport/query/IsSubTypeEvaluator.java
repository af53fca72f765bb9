package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.ConditionIsSubType;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import org.jetbrains.annotations.NotNull;

/**
 * Implements a 'is type' functional test. The test evaluates to true if the object is of
 * or derived from the specified type.
 * @see ConditionEvaluator
 */
public class IsSubTypeEvaluator extends BaseEvaluator<ConditionIsSubType>
{
    protected IsSubTypeEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionIsSubType condition)
    {
        super(helper, condition);
    }

    public boolean evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException
    {
        // This tests the object itself, not an expression. A non-DataObject never matches. The
        // type is looked up by name on every call.
        return (object instanceof DataObject)
            && TypeSupport.isInstance((DataObject)object, TypeRegistry.getType(condition.getTypeName()));
    }
}
