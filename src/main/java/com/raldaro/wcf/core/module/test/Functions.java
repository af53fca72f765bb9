package com.raldaro.wcf.core.module.test;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleSuite;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.Suite;
import com.raldaro.wcf.core.module.TestCase;
import com.raldaro.wcf.data.RequestCancelled;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.publicapi.code.AssertionFailedError;
import com.raldaro.wcf.publicapi.code.FunctionHelper;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.ScriptService;
import com.raldaro.wcf.services.script.ScriptInfo;
import com.raldaro.wcf.services.script.ScriptOrigin;
import com.raldaro.wcf.services.script.ScriptType;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.script.Bindings;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class containing the module unit test library functions.
 */
public class Functions {

    /**
     * Type to use for the result state.
     */
    private static final Type RESULT_STATE_TYPE =
        TypeRegistry.getType("wcf_unit20tests:ResultState");

    /**
     * The script service used to compile and run unit test scripts.
     */
    private static final ScriptService SCRIPT_SERVICE =
        Registry.getInstance(ScriptService.class);

    /**
     * Private constructor.
     */
    private Functions() {
    }

    /**
     * Runs the specified module unit test.
     * <p>
     * Signature: UnitTestResult run(fqId:string, isFunction:boolean, testName:string)
     * </p>
     *
     * @param functionHelper The function helper for the function that was invoked.
     * @return The unit test result.
     * @throws com.raldaro.wcf.core.module.DefinitionNotFoundException if the test
     *         cannot be found.
     */
    public static DataObject run(final FunctionHelper functionHelper)
        throws DefinitionNotFoundException {

        // Keys match the signature above. If isFunction is missing, unboxing the null Boolean
        // throws NullPointerException before any lookup.
        final Map<String, ?> args = functionHelper.getArguments();
        return run(
            (String)args.get("fqId"),
            (Boolean)args.get("isFunction"),
            (String)args.get("testName"));
    }

    /**
     * Runs the specified module unit test.
     *
     * @param fqId The fully qualified id of the entity to run the test for.
     * @param isFunction Flag indicating whether the entity is a function. If
     *        false then it is assumed to be a query.
     * @param testName The name of the test to run.
     * @return The unit test result.
     * @throws com.raldaro.wcf.core.module.DefinitionNotFoundException if the test
     *         cannot be found.
     */
    @NotNull
    private static DataObject run(
        @NotNull final String fqId,
        final boolean isFunction,
        @NotNull final String testName)

        throws DefinitionNotFoundException {

        // These are explicit checks because the values come from an untyped argument map.
        if (fqId == null) {
            throw new IllegalArgumentException("fqId may not be null");
        }
        if (testName == null) {
            throw new IllegalArgumentException("testName may not be null");
        }

        final Entity entity;
        final Module module;

        // The flag chooses both which lookup is used and, below, which item type the suite is
        // looked up under.
        if (isFunction) {
            entity = ModuleManager.getFunction(fqId);
            module = entity.getModule();
        } else {
            entity = ModuleManager.getQuery(fqId);
            module = entity.getModule();
        }

        final ModuleSuite moduleSuite = module.getSuite();
        final Suite suite =
            moduleSuite.getSuite(
                entity.getId(),
                isFunction ? ModuleItemType.function : ModuleItemType.query);
        final TestCase testCase = suite.getTestCase(testName);
        // An unknown test name is reported as DefinitionNotFoundException rather than returned as
        // a null result.
        if (testCase == null) {
            throw new DefinitionNotFoundException("no test found with name: " 
                + testName  + " for "
                + (isFunction ? "function" : "query") 
                + " id=" + fqId);
        }

        final RunStatus runStatus = new RunStatus();
        // Runs against the caller's current context, which the inner run restores afterwards.
        run(testCase, entity, runStatus, ContextManager.getContext());
        return processRunStatus(runStatus);
    }

    /**
     * Processes the given run status result.
     *
     * @param runStatus The run status.
     * @return The processed unit test result.
     */
    @NotNull
    private static DataObject processRunStatus(final RunStatus runStatus) {

        // Defaults apply to ERROR and to every state that is not mapped below. Only PASS records a
        // duration, so all other results report -1.
        DataObject resultState = RESULT_STATE_TYPE.getInstance("error");
        int duration = -1;
        final Throwable throwable;
        final RunStatus.State state = runStatus.getState();

        // A null, RUNNING or STOPPED state is put into the result as an IllegalStateException
        // rather than thrown. A cancelled test therefore shows as an error carrying that
        // exception, not the cancellation.
        if (state == null) {
            throwable =
                new IllegalStateException(
                    "unexpected null RunStatus state found");
        } else {
            switch (state) {
                case PASS:
                    resultState = RESULT_STATE_TYPE.getInstance("pass");
                    duration = runStatus.getDuration();
                    throwable = null;
                    break;
                case FAIL:
                    resultState = RESULT_STATE_TYPE.getInstance("fail");
                    throwable = runStatus.getThrowable();
                    break;
                case ERROR:
                    throwable = runStatus.getThrowable();
                    break;
                // Any throwable recorded for the timeout is dropped; only the state is reported.
                case TIMEOUT:
                    resultState = RESULT_STATE_TYPE.getInstance("timeout");
                    throwable = null;
                    break;
                case RUNNING:
                    throwable =
                        new IllegalStateException(
                            "unexpected running RunStatus state found");
                    break;
                case STOPPED:
                    throwable =
                        new IllegalStateException(
                            "unexpected stopped RunStatus state found");
                    break;
                default:
                    throwable = null;
            }
        }

        assert resultState != null;
        return new UnitTestResult(resultState, duration, throwable);
    }

    /**
     * Runs the specified test case for an entity.
     *
     * @param testCase The test to run.
     * @param entity   The entity. This must be an instance of
     *                 {@link Function} or {@link QueryEntity}, else
     *                 an exception will be thrown.
     * @param runStatus Container for the test result.
     * @param componentContext Current container context for running test.
     */
    public static void run(
        @NotNull final TestCase testCase,
        @NotNull final Entity entity,
        @NotNull final RunStatus runStatus,
        @NotNull final ComponentContext componentContext) {

        // Only these four exception types become a state. Anything else, such as the
        // IllegalArgumentException for an unsupported entity type, propagates and leaves runStatus
        // unchanged.
        try {
            final int duration = run(testCase, entity, componentContext);
            runStatus.setState(RunStatus.State.PASS);
            runStatus.setDuration(duration);
        } catch (final AssertionFailedError e) {
            runStatus.setState(RunStatus.State.FAIL);
            runStatus.setThrowable(e);
        } catch (final ScriptException e) {
            analyzeScriptException(e, runStatus);
        } catch (final TestTimedOut e) {
            runStatus.setState(RunStatus.State.TIMEOUT);
            runStatus.setThrowable(e);
        } catch (final RequestCancelled e) {
            runStatus.setState(RunStatus.State.STOPPED);
            runStatus.setThrowable(e);
        }
    }

    /**
     * Work through exception and causes to find actual assertion-type of
     * failure, timeout or cancellation.
     *
     * @param e The script execution exception.
     * @param runStatus The run state.
     */
    private static void analyzeScriptException(
        final ScriptException e,
        final RunStatus runStatus) {

        // The script engine wraps exceptions thrown inside the script, so the cause chain is
        // searched. The first matching cause wins, and that cause is stored instead of the
        // wrapper.
        Throwable cause = e.getCause();

        while (cause != null) {

            if (cause instanceof AssertionFailedError) {

                runStatus.setState(RunStatus.State.FAIL);
                runStatus.setThrowable(cause);
                return;

            } else if (cause instanceof TestTimedOut) {

                runStatus.setState(RunStatus.State.TIMEOUT);
                runStatus.setThrowable(cause);
                return;

            } else if (cause instanceof RequestCancelled) {

                runStatus.setState(RunStatus.State.STOPPED);
                runStatus.setThrowable(cause);
                return;
            }

            cause = cause.getCause();
        }

        // If no cause is recognised, the whole ScriptException is kept as an ERROR.
        runStatus.setState(RunStatus.State.ERROR);
        runStatus.setThrowable(e);
    }

    /**
     * Runs the specified test case for an entity.
     *
     * @param testCase The test to run.
     * @param entity   The entity. This must be an instance of
     *                 {@link Function} or {@link QueryEntity}, else
     *                 an exception will be thrown.
     * @param componentContext Current container context for running test.
     * @return Number of milliseconds to complete.
     * @throws ScriptException          If the script being executed
     *                                  throws an exception.
     * @throws AssertionFailedError     If an assertion fails.
     */
    private static int run(
        @NotNull final TestCase testCase,
        @NotNull final Entity entity,
        @NotNull final ComponentContext componentContext)

        throws AssertionFailedError, ScriptException {

        final UnitTestHelperImpl helper;
        final Bindings bindings = new SimpleBindings();
        // The helper type follows the entity's item type. The script reaches it through the
        // binding name "testHelper".
        switch (entity.getItemType()) {
            case function:
                helper =
                    new FunctionUnitTestHelperImpl(
                        testCase, (Function)entity, componentContext);
                break;
            case query:
                helper =
                    new QueryUnitTestHelperImpl(
                        testCase, (QueryEntity)entity, componentContext);
                break;
            default:
                throw new IllegalArgumentException(
                    "only function and query entities supported");
        }
        bindings.put("testHelper", helper);

        final Module module = entity.getModule();

        assert module != null
            : "entity is unexpectedly new and does not have module set yet";

        // The helper's context stays in place only while the script runs. The finally block puts
        // the caller's context back even when the script throws.
        ContextManager.setContext(helper.getComponentContext());
        final long startTime = System.currentTimeMillis();
        // The timeout is given in seconds and passed in milliseconds, for example 30 becomes
        // 30000.
        helper.setTestStart(startTime, testCase.getTimeout() * 1000);
        try {

            final ScriptInfo info =
                new ScriptInfo(
                    module.getFullyQualifiedId(),
                    entity.getId(),
                    ScriptOrigin.testCase,
                    ScriptType.groovy);

            SCRIPT_SERVICE.eval(
                testCase.getScript(),
                info,
                bindings);

            // Done inside the try block, so the context is still restored if this check throws.
            helper.checkIfCancelled();

        } finally {
            ContextManager.setContext(componentContext);
        }

        // Wall-clock time from just before evaluation. Narrowing to int holds for runs shorter
        // than about 24.8 days.
        return (int)(System.currentTimeMillis() - startTime);
    }

    /**
     * Data object representing the results from running a single unit
     * test on a module. This is returned from the "run" library
     * function.
     */
    private static class UnitTestResult
        extends BaseDataObject {

        private static final Type UNIT_TEST_RESULT_TYPE =
            TypeRegistry.getType("wcf_unit20tests:UnitTestResult");

        /**
         * A fresh random id is made for each result and served as its unique id.
         */
        private final String id = UUID.randomUUID().toString();
        private final DataObject state;
        private final int duration;
        private final Throwable throwable;

        private UnitTestResult(
            @NotNull final DataObject state,
            final int duration,
            @Nullable final Throwable throwable) {

            super(UNIT_TEST_RESULT_TYPE);

            this.state = state;
            this.duration = duration;
            this.throwable = throwable;
        }

        /**
         * Only state, duration and throwable are known; any other property name throws. Locale and
         * time range are ignored.
         */
        protected Object get(
            @NotNull final Property property,
            @Nullable final Locale locale,
            @SuppressWarnings({"UnusedParameters"}) final SpecificTimeRange timeRange) {

            final String name = property.getName();

            if ("state".equals(name)) {
                return this.state;
            } else if ("duration".equals(name)) {
                // This is -1 unless the test passed.
                return this.duration;
            } else if ("throwable".equals(name)) {
                return this.throwable;
            }

            throw new IllegalArgumentException("unknown property: " + name);
        }

        @NotNull
        @Override
        public String getUniqueId() {
            return this.id;
        }
    }
}
