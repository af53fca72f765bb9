/*
 * Holds the test cases of one function or query, in the order they were added, and maps them to an
 * XML element whose id and type attributes name the entity and whose children are test case
 * elements. ModuleSuiteImpl creates these suites and indexes them by id and type.
 */
package com.raldaro.wcf.core.module.test;

import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.Suite;
import com.raldaro.wcf.core.module.TestCase;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class SuiteImpl implements Suite, IUnmarshallable, IMarshallable {

    /**
     * LinkedHashSet keeps insertion order, which is both the order test cases are written and the
     * order getTestCase searches; a test case equal to one already present is not added again.
     */
    private final Set<TestCase> testCases = new LinkedHashSet<TestCase>();

    private String entityId;

    private ModuleItemType entityType;

    /**
     * Used by unmarshalling; entityId and entityType are then filled from the element's
     * attributes.
     */
    SuiteImpl() {
        this.entityId = null;
        this.entityType = null;
    }

    /**
     * Only function and query are accepted; any other type throws IllegalArgumentException, so no
     * suite is constructed.
     */
    public SuiteImpl(String entityId, ModuleItemType entityType) {
        this.entityId = entityId;
        if ((entityType != ModuleItemType.function)
                && (entityType != ModuleItemType.query)) {
            throw new IllegalArgumentException(
                    "only function and query item types supported. " + "Found: "
                            + entityType.name());
        }
        this.entityType = entityType;
    }

    public String getEntityId() {
        return entityId;
    }

    public ModuleItemType getEntityType() {
        return entityType;
    }

    /**
     * Read-only view of the live set; changes go through addTestCase, removeTestCase and
     * removeAllTests, and the view reflects them.
     */
    public Collection<TestCase> getTestCases() {
        return Collections.unmodifiableCollection(testCases);
    }

    public boolean isEmpty() {
        return testCases.isEmpty();
    }

    /**
     * Linear search that returns the first test case whose name matches, or null. The set is not
     * keyed by name, so several cases may share a name and only the earliest added is returned.
     */
    @Nullable
    public TestCase getTestCase(@NotNull String name) {
        for (TestCase testCase : testCases) {
            if (name.equals(testCase.getName())) {
                return testCase;
            }
        }
        return null;
    }

    public void addTestCase(@NotNull TestCase testCase) {
        testCases.add(testCase);
    }

    /**
     * Returns true only if the test case was present and removed.
     */
    public boolean removeTestCase(@NotNull TestCase testCase) {
        return testCases.remove(testCase);
    }

    public void removeAllTests() {
        testCases.clear();
    }

    private Iterator<TestCase> testCaseIterator() {
        return testCases.iterator();
    }

    /* JiBX Definitions */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.test.JiBX_moduleUnitTestsFactory|";

    public static SuiteImpl JiBX_moduleUnitTests_newinstance_1_0(SuiteImpl target,
            UnmarshallingContext ctx) throws JiBXException {
        if (target == null) {
            target = new SuiteImpl();
        }
        return target;
    }

    /**
     * The type text becomes an enum constant through ModuleItemType.valueOf, which throws
     * IllegalArgumentException for text that names no constant. Unlike the public constructor,
     * this path does not restrict the type to function or query.
     */
    public static SuiteImpl JiBX_moduleUnitTests_unmarshalAttr_1_0(SuiteImpl target,
            UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(target);
        // process attributes
        target.entityId = ctx.attributeText(null, "id");
        String type = ctx.attributeText(null, "type");
        target.entityType = (type == null) ? null : ModuleItemType.valueOf(type);

        ctx.popObject();
        return target;
    }

    /**
     * Reads consecutive test case elements into fresh TestCaseImpl instances until the next child
     * is not a test case element.
     */
    public static SuiteImpl JiBX_moduleUnitTests_unmarshal_1_0(SuiteImpl target,
            UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(target);
        // process content from nested elems
        while (ctx.getUnmarshaller("com.raldaro.wcf.core.module.test.TestCaseImpl").isPresent(
                ctx)) {
            target.addTestCase((TestCaseImpl)ctx.getUnmarshaller(
                    "com.raldaro.wcf.core.module.test.TestCaseImpl").unmarshal(
                    null, ctx));
        }
        ctx.popObject();
        return target;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.test.SuiteImpl";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.test.SuiteImpl").unmarshal(this, ctx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.test.SuiteImpl";
    }

    /**
     * Writes the type as text, which unmarshalling turns back into the enum with
     * ModuleItemType.valueOf.
     */
    public static void JiBX_moduleUnitTests_marshalAttr_1_0(SuiteImpl target,
            MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(target);
        // process attributes
        ctx.attribute(0, "id", target.entityId).attribute(0, "type",
                target.entityType.toString());

        ctx.popObject();
    }

    /**
     * Writes the test cases in insertion order; a suite with no test cases becomes an element with
     * no children.
     */
    public static void JiBX_moduleUnitTests_marshal_1_0(SuiteImpl target,
            MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(target);
        // process content from nested elems
        Iterator i = target.testCaseIterator();
        while (i.hasNext()) {
            TestCaseImpl o = (TestCaseImpl)i.next();
            ctx.getMarshaller("com.raldaro.wcf.core.module.test.TestCaseImpl").marshal(o,
                    ctx);
        }

        ctx.popObject();
    }

    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.module.test.SuiteImpl").marshal(this, ctx);
    }
}
