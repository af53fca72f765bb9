/*
 * Adds unit-test support to an entity. Its test suite is found in its module's suite by id and
 * item type, its test cases can be copied into another suite, and a "testCases" property exposes
 * them. An entity without a module has no suite.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.Suite;
import com.raldaro.wcf.core.module.TestCase;
import com.raldaro.wcf.core.module.UnitTestableEntity;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

public class BaseUnitTestableEntity extends BaseEntity implements UnitTestableEntity {

    private static final Log LOG = LogFactory.getLog(BaseUnitTestableEntity.class);

    protected BaseUnitTestableEntity(@NotNull final ModuleItemType itemType, @NotNull final Type type,
                                     final boolean setUuid) {
        super(itemType, type, setUuid);
    }

    protected BaseUnitTestableEntity(@NotNull final ModuleItemType itemType, @NotNull final Type type,
                                     final String id, final boolean setUuid) {
        super(itemType, type, id, setUuid);
    }

    /**
     * Returns true if at least one test case was copied. A test case whose copy fails is logged
     * and skipped, so the rest are still copied. With no suite, or an empty one, it returns false
     * and leaves the target untouched.
     */
    @Override
    public boolean copyUnitTests(@NotNull final Suite targetSuite) {
        final Suite srcSuite = getSuite();
        if (srcSuite == null || srcSuite.isEmpty()) {
            return false;
        }
        boolean rc = false;
        srcSuite.getTestCases();
        for (final TestCase testCase : srcSuite.getTestCases()) {
            try {
                final TestCase copy = testCase.createCopy();
                targetSuite.addTestCase(copy);
                rc = true;
            } catch (JiBXException e) {
                LOG.error("for " + itemType.name() + " id= " + getFullyQualifiedId() + " failed to copy test case: "
                        + testCase.getName(), e);
            }
        }
        return rc;
    }

    @Nullable
    public Suite getSuite() {
        // When a module is set, its suite is dereferenced directly, so it must not be null. The
        // lookup key is this entity's own id together with its item type.
        return module == null ? null : module.getSuite().getSuite(id, itemType);
    }

    @Override
    protected Object get(@NotNull final Property property, @Nullable final Locale locale,
                         final SpecificTimeRange timeRange) {
        final String propertyName = property.getName();
        if ( "testCases".equals( propertyName ) ) {
            final Suite suite = getSuite();
            // Returns a new list, so callers can't change the suite's own collection through this
            // property. With no suite it returns null rather than an empty list.
            return suite == null ? null : new ArrayList<TestCase>( suite.getTestCases() );
        } else {
            // Any other property goes up the chain, which ends in an exception for unknown names.
            return super.get(property, locale, timeRange);
        }
    }
}
