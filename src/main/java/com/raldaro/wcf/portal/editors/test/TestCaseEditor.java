/*
 * Dialog for editing a test case's name, timeout and script. setTestCase must be called before
 * rendering, because the title and body read the test case and entity. The rendered form posts the
 * "saveTest" action, plus "isNew" when creating. updateTestCase reads the same field names back,
 * checks them and writes them into the test case, reporting problems to a LogBuffer.
 */
package com.raldaro.wcf.portal.editors.test;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.TestCase;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.publicapi.code.FunctionUnitTestHelper;
import com.raldaro.wcf.publicapi.code.QueryUnitTestHelper;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TestCaseEditor extends Dialog {
    static final String SAVE_TEST = "saveTest";
    static final String IS_NEW_NAME = "isNew";
    private static final String NAME = "name";
    private static final String TIMEOUT = "timeout";
    private static final String SCRIPT = "script";

    private TestCase testCase;
    private Entity entity;
    private boolean isNew;

    /** @noinspection SameParameterValue*/
    TestCaseEditor(@Nullable String parentPath) {
        super(parentPath, "unitTestEditor", null, null, null, NO_SUBMIT_ATTRS);
    }

    TestCase getTestCase() {
        return testCase;
    }

    void setTestCase(TestCase testCase, Entity entity, boolean isNew) {
        this.testCase = testCase;
        this.entity = entity;
        this.isNew = isNew;
    }

    @Override
    protected void renderTitle(@NotNull RenderContext renderContext) throws IOException {
        // The name is HTML-escaped before it is placed into the localized title.
        renderContext.getOut().write(Constants.I18N.getString(
                renderContext.getLocale(), "editTitle", new Object[]{StringEscapeUtils.escapeHtml(testCase.getName())}
        ));
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        out.write("<table>");
        RenderUtils.renderTextField(out, Constants.I18N, locale, "name",
                NAME, "50", testCase.getName(), false, true, (String[][]) null);
        RenderUtils.renderTextField(out, Constants.I18N, locale, "timeoutInSec",
                TIMEOUT, "15", String.valueOf(testCase.getTimeout()), false, true, (String[][]) null);

        out.write("<tr><td colspan=\"2\"><div>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "script", SCRIPT);
        EditorUtils.renderScriptHelp(renderContext);
        out.write("</div><div>");
        String scriptText = testCase.getScript();
        // A blank script is replaced by a localized template filled with the helper class name,
        // the item type name and the id accessor. For a query, these are QueryUnitTestHelper,
        // "query" and "getQueryId()".
        if (StringUtils.isBlank(scriptText)) {
            ModuleItemType itemType = entity.getItemType();
            String helperInstanceName;
            String idMethodCall;
            if (itemType == ModuleItemType.function) {
                helperInstanceName = FunctionUnitTestHelper.class.getSimpleName();
                idMethodCall = "getFunctionId()";
            }
            else if (itemType == ModuleItemType.query) {
                helperInstanceName = QueryUnitTestHelper.class.getSimpleName();
                idMethodCall = "getQueryId()";
            }
            else {
                // Only function and query entities have a template; any other type fails here, but
                // only when the script is blank.
                throw new IllegalStateException("unsupported type of entity: " + itemType.name());
            }
            scriptText = Constants.I18N.getString(locale, "defaultUnitTestScriptText",
                    new Object[]{helperInstanceName, itemType.name(), idMethodCall});
        }
        RenderUtils.renderTextArea(out, SCRIPT, "100", "20", scriptText, false);
        RenderUtils.renderHidden(out, "_action", SAVE_TEST);
        // The isNew field appears in the form only for new test cases; for existing ones no such
        // parameter is sent.
        if (isNew) {
            RenderUtils.renderHidden(out, IS_NEW_NAME, "true");
        }
        out.write("</div></td></tr></table><div class=\"error\" style=\"display:none\" id=\"errorBox\"></div>");
    }

    /**
     * Checks run in order: name, then timeout, then script, and each failure logs a message and
     * stops. Each value is written only after its own check passes, so a failed script check
     * leaves the new name and timeout already applied. Example: name " A " trims to "A", then
     * timeout "0" fails with timeoutInvalid, and nothing is written.
     */
    void updateTestCase(ActionContext actionContext, LogBuffer log) {
        String name = StringUtils.trimToNull(actionContext.getParameter(NAME));
        if (name == null) {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "nameRequired"));
            return;
        }
        String timeoutStr = StringUtils.trimToNull(actionContext.getParameter(TIMEOUT));
        // A blank or missing timeout keeps the current value. Non-numeric text such as "abc" is
        // caught as NumberFormatException and logged as timeoutInvalid.
        if (timeoutStr != null) {
            try {
                Integer timeout = Integer.valueOf(timeoutStr);
                if (timeout < 1) {
                    log.error(Constants.I18N.getString(actionContext.getLocale(), "timeoutInvalid"));
                    return;
                }
                testCase.setTimeout(timeout);
            }
            catch (NumberFormatException e) {
                log.error(Constants.I18N.getString(actionContext.getLocale(), "timeoutInvalid"));
                return;
            }
        }
        testCase.setName(name);
        String script = StringUtils.trimToNull(actionContext.getParameter(SCRIPT));
        if (script == null) {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "scriptTextBlank"));
            return;
        }
        testCase.setScript(script);
    }
}
