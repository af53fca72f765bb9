/*
 * Table model listing the test cases of one function or query entity, each paired with its own
 * RunStatus. setEntity loads the entity's suite from its module and must run before save or
 * removeTest, which use the suite and moduleSuite fields. save and removeTest change both the row
 * list and the suite, then store the module suite. Problems are reported to a LogBuffer rather
 * than thrown. Column 0 shows the test name and column 1 its run status.
 */
package com.raldaro.wcf.portal.editors.test;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleSuite;
import com.raldaro.wcf.core.module.Suite;
import com.raldaro.wcf.core.module.TestCase;
import com.raldaro.wcf.core.module.test.RunStatus;
import com.raldaro.wcf.core.module.test.TestCaseImpl;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;
import com.raldaro.wcf.portal.components.table.TableModelException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TestCasesModel extends SimplifiedAbstractTableModel {
    private static final Log LOG = LogFactory.getLog(TestCasesModel.class);
    private static final String[] COLUMNS = new String[] {"name", "results"};

    private final List<Entry> testCases = new ArrayList<Entry>();

    private ModuleSuite moduleSuite;
    private Suite suite;

    TestCasesModel() {
        super(COLUMNS, Constants.I18N);
    }

    /**
     * @param entity a function or query entity to test
     */
    void setEntity(@NotNull Entity entity) {
        ModuleItemType itemType = entity.getItemType();
        if (itemType != ModuleItemType.function && itemType != ModuleItemType.query) {
            throw new IllegalArgumentException("unsupported entity type: " + itemType.name());
        }
        // Earlier entries and their run statuses are dropped; each test of the new suite gets a
        // fresh RunStatus.
        testCases.clear();
        Module module = entity.getModule();
        moduleSuite = module.getSuite();
        suite = moduleSuite.getSuite(entity.getId(), itemType);
        for (TestCase testCase : suite.getTestCases()) {
            testCases.add(new Entry(testCase));
        }
    }

    /**
     * Names must be unique. A new test fails on any name match, and an existing test fails only
     * when the match is a different object. Only a new test is added to the list and the suite,
     * but the module suite is stored in both cases, so edits made directly on an existing TestCase
     * are persisted here. A store IOException is logged and reported, and the list and suite keep
     * the change.
     */
    void save(TestCase testCase, boolean isNew, LogBuffer log, ActionContext actionContext) {
        String newName = testCase.getName();
        for (Entry entry : testCases) {
            TestCase test = entry.getTestCase();
            String name = test.getName();
            if (newName.equals(name)) {
                if (isNew) {
                    log.error(Constants.I18N.getString(actionContext.getLocale(), "duplicateTestName")); // NON-NLS
                    return;
                }
                // The comparison is by identity, so a test may share a name only with itself.
                if (test != testCase) {
                    log.error(Constants.I18N.getString(actionContext.getLocale(), "duplicateTestName")); // NON-NLS
                    return;
                }
            }
        }
        if (isNew) {
            testCases.add(new Entry(testCase));
            suite.addTestCase(testCase);
        }
        try {
            moduleSuite.store();
        } catch (IOException e) {
            LOG.error("error storing test cases on save", e); //NON-NLS
            log.error(Constants.I18N.getString(actionContext.getLocale(), "errorSavingTest")); // NON-NLS
        }
    }

    TestCase getNewTestCase(Locale locale) {
        return new TestCaseImpl(getNewName(locale));
    }

    private String getNewName(Locale locale) {
        Map<String, TestCase> cases = getTestMap();
        String baseName = Constants.I18N.getString(locale, "test"); //NON-NLS
        String newName = baseName;
        // Tries the base name, then the base name plus " 1", " 2" and so on, until a name is free.
        // Example: with base "Test" and "Test" and "Test 1" taken, the result is "Test 2".
        for (int i = 1; cases.containsKey(newName); newName = baseName + " " + i++) { } // NON-NLS
        return newName;
    }

    private Map<String, TestCase> getTestMap() {
        // Only the keys are used, so a duplicate name simply overwrites an earlier entry.
        Map<String, TestCase> map = new HashMap<String, TestCase>(testCases.size());
        for (Entry entry : testCases) {
            TestCase testCase = entry.getTestCase();
            map.put(testCase.getName(), testCase);
        }
        return map;
    }

    /**
     * Steps stop at the first failure. The list removal is not undone if the suite removal or the
     * store fails; each failure reports its own reason.
     */
    void removeTest(@NotNull Entry entry, LogBuffer log, Locale locale) {
        if (!testCases.remove(entry)) {
            log.error(Constants.I18N.getString(locale, "errorRemovingTest", new Object[]{Constants.I18N.getString(locale, "testNotFoundInModel")})); // NON-NLS
            return;
        }
        if (!suite.removeTestCase(entry.getTestCase())) {
            log.error(Constants.I18N.getString(locale, "errorRemovingTest", new Object[]{Constants.I18N.getString(locale, "testNotFoundInModule")})); // NON-NLS
            return;
        }
        try {
            moduleSuite.store();
        } catch (IOException e) {
            LOG.error("error storing test cases on remove", e); // NON-NLS
            log.error(Constants.I18N.getString(locale, "errorRemovingTest", new Object[]{Constants.I18N.getString(locale, "checkApplicationLogs")})); // NON-NLS
        }
    }

    @Override
    public String getEmptyMessage(@NotNull ComponentContext componentContext) {
        return Constants.I18N.getString(componentContext.getLocale(), "unitTestEmpty");
    }

    @Override
    @Nullable
    public Entry getRowAt(int row) {
        // Rows outside 0 to size-1 throw IndexOutOfBoundsException from the list.
        return testCases.get(row);
    }


    @Override
    public int getRowIndexOf(@NotNull Object rowObject) {
        // Returns -1 when the object is not a row of this model.
        return testCases.indexOf(rowObject);
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext) throws TableModelException {/*noop*/}

    @Override
    public int getRowCount(@NotNull ComponentContext componentContext) {
        return testCases.size();
    }

    @Override
    public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
        Entry entry = testCases.get(row);
        assert entry != null;
        // Any column other than 0 or 1 yields null.
        switch(column) {
            case 0: return entry.getTestCase().getName();
            case 1: return entry.getRunStatus();
            default: break;
        }
        return null;
    }

    @Override
    public Object getTooltip(@NotNull ComponentContext componentContext, int row, int column) {
        return null;
    }

    // a TestCase and its RunStatus
    static class Entry extends Pair<TestCase, RunStatus> {
        /**
         * Only this model creates entries, and each one starts with a new RunStatus that a test
         * run later updates.
         */
        private Entry(@NotNull TestCase testCase) {
            super(testCase, new RunStatus());
        }
        @NotNull TestCase getTestCase() { return getFirst(); }
        @NotNull RunStatus getRunStatus() {return getSecond(); }
    }
}
