/*
 * Runs the definition checks on inputs built by hand and judges them only through
 * LogBuffer.hasErrors. QueryValidator gets a query whose display name is blank and then filled in,
 * and ValidatorUtils.validateContext gets a context with a null-valued key and then a key
 * containing a space. TestHome.start runs once, before any test.
 */
package com.raldaro.wcf.portal.validators;

import com.raldaro.wcf.core.TestHome;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.query.NormalQueryEntityImpl;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.portal.util.MinimumComponentContext;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The check that an editor runs before it saves a definition: a definition without a name is
 * refused, and context keys must be names.
 */
public class DefinitionValidatorTest {
    /** The check reads only the locale, so no time range is needed. */
    private static final MinimumComponentContext CONTEXT = new MinimumComponentContext(null);

    @BeforeClass
    public static void startHome() throws IOException {
        TestHome.start();
    }

    @Test
    public void emptyNameIsReported() {
        QueryEntity query = new NormalQueryEntityImpl(true);
        // Whitespace only counts as no name, so an error is logged.
        query.setDisplayName("  ");
        LogBuffer log = new LogBuffer();
        new QueryValidator(log).validate(query, CONTEXT);
        assertTrue(log.hasErrors());

        query.setDisplayName("Hosts");
        // A fresh buffer, so the error from the blank-name run cannot make this assertion fail.
        LogBuffer named = new LogBuffer();
        new QueryValidator(named).validate(query, CONTEXT);
        assertFalse(named.hasErrors());
    }

    @Test
    public void contextKeysMustBeNamesAndMayNeedValues() {
        Map<String, Object> context = new LinkedHashMap<String, Object>();
        context.put("host", null);
        LogBuffer log = new LogBuffer();
        // With the flag false, a key whose value is null passes; with it true, the same map gives
        // an error, so the flag decides whether values are required.
        ValidatorUtils.validateContext(context, false, log, Locale.ENGLISH);
        assertFalse(log.hasErrors());
        // The buffer is reused, but it held no errors after the first call, so any error now comes
        // from the required-value run.
        ValidatorUtils.validateContext(context, true, log, Locale.ENGLISH);
        assertTrue(log.hasErrors());

        context.clear();
        // The key has a value and the flag is false, so only the space in the key can cause the
        // error.
        context.put("two words", "x");
        LogBuffer badKey = new LogBuffer();
        ValidatorUtils.validateContext(context, false, badKey, Locale.ENGLISH);
        assertTrue(badKey.hasErrors());
    }
}
