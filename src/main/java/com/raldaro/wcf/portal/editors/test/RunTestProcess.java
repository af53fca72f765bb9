/*
 * Runs one test case in the background for an entity, writing progress into the entry's shared
 * RunStatus. The UnitTestManager is notified when the run ends, even after an exception. execute
 * records the test case it runs, and stopRun only acts once that record exists.
 */
package com.raldaro.wcf.portal.editors.test;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.TestCase;
import com.raldaro.wcf.core.module.test.Functions;
import com.raldaro.wcf.core.module.test.RunStatus;
import com.raldaro.wcf.core.util.component.DerivedComponentContext;
import com.raldaro.wcf.portal.async.AsyncProcess;

import org.jetbrains.annotations.NotNull;

class RunTestProcess extends AsyncProcess {

    private final TestCasesModel.Entry entry;
    private final Entity entity;
    private final UnitTestManager manager;
    private TestCase testCase;

    RunTestProcess(TestCasesModel.Entry entry, Entity entity, UnitTestManager manager, @NotNull ComponentContext componentContext) {
        super(componentContext);
        this.entry = entry;
        this.entity = entity;
        this.manager = manager;
    }

    @Override
    protected void execute(@NotNull ComponentContext componentContext) {
        RunStatus runStatus = entry.getRunStatus();
        // Stored so stopRun can tell a run has begun; before execute it is null and stopRun does
        // nothing.
        testCase = entry.getTestCase();
        try {
            Functions.run(testCase, entity, runStatus, componentContext);
        }
        finally { // manager must be called back even if there was an unexpected exception
            manager.processDone();
        }
    }

    void stopRun() {
        if (testCase != null) {
            // Stops the context ContextManager returns to the caller, not the one passed to
            // execute, and only when it is a DerivedComponentContext; the status is marked STOPPED
            // either way.
            ComponentContext context = ContextManager.getContext();
            if (context instanceof DerivedComponentContext) {
                ((DerivedComponentContext) context).stop();
            }
            entry.getRunStatus().setState(RunStatus.State.STOPPED);
        }
    }
}
