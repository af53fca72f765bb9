/*
 * Checks whether the object being filtered is a DataObject that passes TypeSupport.isInstance
 * against the type the registry returns for the condition's type name.
 */
package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.ConditionIsSubType;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import org.jetbrains.annotations.NotNull;

public class IsSubTypeEvaluator extends BaseEvaluator<ConditionIsSubType> {
    protected IsSubTypeEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionIsSubType condition) {
        super(helper, condition);
    }

    public boolean evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException {
        // Tests the object itself rather than a resolved operand and ignores the time range; a
        // non-DataObject gives false without consulting the registry.
        return object instanceof DataObject && TypeSupport.isInstance((DataObject) object, TypeRegistry.getType(condition.getTypeName()));
    }
}
