package com.raldaro.wcf.portal.validators.typemapping;

import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.mappings.TypeMappingImpl;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The context a type mapping's flows see: its data object under its default context key (any
 * case), a list of it for a list mapping, nothing under other keys.
 */
public class TypeFlowValidatorTest {

    @Test
    public void defaultContextKeyCarriesTheMappedType() {
        ValueMetaData single = TypeFlowValidator.getMetaDataFromTypeMapping(new TypeMappingImpl("wcf:Unit", false), "unit");
        assertEquals(TypeRegistry.WCF_UNIT, single.getDataObjectType());
        assertEquals(TriState.FALSE, single.getList());

        ValueMetaData list = TypeFlowValidator.getMetaDataFromTypeMapping(new TypeMappingImpl("wcf:Unit", true), "UnitList");
        assertEquals(TriState.TRUE, list.getList());

        assertNull(TypeFlowValidator.getMetaDataFromTypeMapping(new TypeMappingImpl("wcf:Unit", false), "host"));
    }
}
