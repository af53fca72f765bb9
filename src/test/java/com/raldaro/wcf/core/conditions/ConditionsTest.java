/*
 * Tests the condition classes of this package. AND, OR and NOT trees of name comparisons become
 * evaluators through SimpleEvaluationHelper and are applied to standard type objects. A group is
 * also asked for the parameter names its children reference. The filter helper applies one
 * evaluator to each object in turn and keeps the matches in their given order.
 */
package com.raldaro.wcf.core.conditions;

import com.raldaro.wcf.core.module.query.ParameterReferenceImpl;
import com.raldaro.wcf.data.query.ComparisonOperator;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.query.ConditionEvaluator;
import com.raldaro.wcf.datasupport.query.SimpleEvaluationHelper;
import com.raldaro.wcf.datasupport.util.DataPath;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class ConditionsTest {

    /** Keeps the objects the condition holds for, as the module index filters its objects. */
    private static List<Object> filter(Condition condition, Object... objects) throws Exception {
        // One evaluator is built per condition and reused for every object.
        ConditionEvaluator evaluator = SimpleEvaluationHelper.INSTANCE.createEvaluator(condition);
        List<Object> kept = new ArrayList<Object>();
        for (Object object : objects) {
            // Every object is evaluated against the same SpecificTimeRange instance.
            if (evaluator.evaluate(object, SpecificTimeRange.getInstance())) {
                kept.add(object);
            }
        }
        return kept;
    }

    @Test
    public void aConditionFiltersDataObjects() throws Exception {
        // The standard types are data objects of the type "Type", with a name property.
        Type date = TypeRegistry.WCF_DATE;
        // Traced over the three types: Date starts with D and is not DataObject, so it is kept.
        // DataObject fails the NOT, and Number fails startsWith, so only Date remains.
        Condition startsWithDButNotDataObject = new ConditionsAndImpl(
                new ConditionComparisonImpl(new DataPath("name"), ComparisonOperator.startsWith, "D"),
                new ConditionNotImpl(new ConditionComparisonImpl(new DataPath("name"), ComparisonOperator.equals, "DataObject")));

        assertEquals(Arrays.<Object>asList(date),
                filter(startsWithDButNotDataObject, date, TypeRegistry.WCF_DATA_OBJECT, TypeRegistry.WCF_NUMBER));
        // The OR of the negation and name equals Number: Date fails both branches, DataObject
        // passes the negation, and Number passes both. The result keeps DataObject and Number in
        // input order.
        assertEquals(Arrays.<Object>asList(TypeRegistry.WCF_DATA_OBJECT, TypeRegistry.WCF_NUMBER),
                filter(new ConditionsOrImpl(new ConditionNotImpl(startsWithDButNotDataObject),
                        new ConditionComparisonImpl(new DataPath("name"), ComparisonOperator.equals, "Number")),
                        date, TypeRegistry.WCF_DATA_OBJECT, TypeRegistry.WCF_NUMBER));
    }

    @Test
    public void aGroupReportsEachParameterItsChildrenReferenceOnce() {
        // The name parameter appears in both conditions, and other appears only under the NOT. The
        // expected set holds each name once, so the group must collect names from nested children
        // without duplicates.
        Condition first = new ConditionComparisonImpl(new DataPath("name"), ComparisonOperator.equals,
                new ParameterReferenceImpl("name", null));
        Condition second = new ConditionNotImpl(new ConditionComparisonImpl(new ParameterReferenceImpl("name", null),
                ComparisonOperator.notEquals, new ParameterReferenceImpl("other", null)));

        assertEquals(new HashSet<String>(Arrays.asList("name", "other")),
                new ConditionsAndImpl(first, second).getReferencedParameterNames());
    }
}
