/*
 * Entity filter that gives its base class the property name "dataTypeChildren" and a fixed is-many
 * level of 2.
 */
package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.data.wcfdo.Type;

public class TypedEntityFilter extends BaseTypedEntityFilter {
    public TypedEntityFilter() {
        super();
    }

    public TypedEntityFilter(Type entityType, boolean isEntityList) {
        super(entityType, isEntityList);
    }

    @Override
    public String getDataTypePropertyName() {
        return "dataTypeChildren";
    }

    @Override
    public int getIsManyLevel() {
        return 2;
    }
}
