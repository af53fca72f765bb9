/*
 * Holds the task identifier for one progress run and evaluates the configured properties against
 * it. The identifier is read once from the context key named by the taskId runtime value, then
 * cleared from the context. Each evaluating getter puts it back under that key, evaluates its
 * property, and clears the key again, so property expressions see the task only during evaluation.
 * isCompleted records any non-Boolean result in lastError, and handleAction publishes it for the
 * error actions.
 */
package com.raldaro.wcf.components.progress;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;
import com.raldaro.wcf.services.PerformanceService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Progress bar with complete button.
 *
 */
public class ProgressViewComponent extends AtomicViewComponent {

    private static final Log LOG = LogFactory.getLog(ProgressViewComponent.class);
    static final String ERROR_CLICK = "errorClick";
    static final String ERROR_DWELL = "errorDwell";
    private static final PerformanceService PERFORMANCE_SERVICE = Registry.getInstance(PerformanceService.class);

    /**
     * Set by initComponentContext when the context holds a value under taskIdKey, and set to null
     * by every handled action.
     */
    private Object taskIdentifier;
    private final String taskIdKey;

    /**
     * The latest non-Boolean result of isCompleted, or null after a Boolean one.
     */
    private Object lastError;

    public ProgressViewComponent(BaseViewComponent.Builder builder) {
        super(builder);
        Object object = getConfiguration().get("taskId");
        // The taskId input key is fixed at construction; a configuration without a
        // ContextRuntimeValue cannot build the component.
        if (object instanceof ContextRuntimeValue) {
            taskIdKey = ((ContextRuntimeValue) object).getInputKey();
        } else {
            throw new IllegalStateException("taskId should be ContextRuntimeValue");
        }
    }

    @Override
    protected void initComponentContext(@NotNull ComponentContext componentContext) {
        super.initComponentContext(componentContext);
        Object o = componentContext.getContext().get(taskIdKey);
        // A null value leaves any identifier already held unchanged.
        if (o != null) {
            taskIdentifier = o;
            removeTaskIdFromContext(componentContext);
        }
    }

    @Override
    @Nullable
    public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        // Any action, including refresh and the error actions, ends the current task, so
        // AjaxProgress stays in notActive until a new identifier arrives.
        taskIdentifier = null;
        assert action != null;
        //map internal refresh action reaction to complete.
        if ("refresh".equals(action)) {
            // The internal refresh action maps to the complete reaction, which is what
            // AjaxProgress triggers when a task finishes without a completedMessage.
            action = "complete";
        } else if (ERROR_CLICK.equals(action) || ERROR_DWELL.equals(action)) {
            // The stored error is placed under a generated context key for the error action, so
            // the reaction can read the message.
            String key = ContextUtils.getKeyForGeneratedContext(getView(), action, "errorMessage");
            actionContext.getContext().put(key, lastError);
        }
        return getReaction(action);
    }

    public int getInterval(@NotNull ComponentContext componentContext) {
        putTaskIdToContext(componentContext);
        // The value 5 is used when evaluation fails; whatever the result, it is raised to the
        // performance service minimum, for example a configured 1 with a minimum of 3 gives 3.
        int result = 5;
        try {
            result = PropertyAccessor.getInt(componentContext, getConfiguration(), "refreshInterval");
        } catch (RuntimeValueException e) {
            LOG.error("error evaluating 'refreshInterval' property", e);
        }
        int min = PERFORMANCE_SERVICE.getMinimumInformationRefreshInterval();
        if (result < min) {
            result = min;
        }
        removeTaskIdFromContext(componentContext);
        return result;
    }

    public int getTotalCount(@NotNull ComponentContext componentContext) {
        ConfigDataObject configuration = getConfiguration();
        // -1 signals "not configured", and it is also returned when evaluation fails.
        if (!configuration.isSet("totalCount")) {
            return -1;
        }
        putTaskIdToContext(componentContext);
        int result = -1;
        try {
            result = PropertyAccessor.getInt(componentContext, getConfiguration(), "totalCount");
        } catch (RuntimeValueException e) {
            LOG.error("error evaluating 'totalCount' property", e);
        }
        removeTaskIdFromContext(componentContext);
        return result;
    }

    public int getCompletedCount(@NotNull ComponentContext componentContext) {
        ConfigDataObject configuration = getConfiguration();
        if (!configuration.isSet("completedCount")) {
            return -1;
        }
        int result = -1;
        putTaskIdToContext(componentContext);
        try {
            result = PropertyAccessor.getInt(componentContext, configuration, "completedCount");
        } catch (RuntimeValueException e) {
            LOG.error("error evaluating 'completedCount' property", e);
        }
        removeTaskIdFromContext(componentContext);
        return result;
    }

    @Nullable
    public Object isCompleted(@NotNull ComponentContext componentContext) {
        putTaskIdToContext(componentContext);
        Object result;
        try {
            result = PropertyAccessor.get(componentContext, getConfiguration(), "completed");
        } catch (RuntimeValueException e) {
            LOG.error("error evaluating 'completed' property", e);
            // The exception text becomes the result, so it is not a Boolean; AjaxProgress then
            // enters broken and lastError holds the text.
            result = e.toString();
        }
        removeTaskIdFromContext(componentContext);
        if (!(result instanceof Boolean)) {
            lastError = result;
        } else {
            lastError = null;
        }
        return result;
    }

    @Nullable
    public Object getTaskIdentifier() {
        return taskIdentifier;
    }

    @NotNull
    public DataPoint getCompleteMessage(@NotNull ComponentContext componentContext) {
        putTaskIdToContext(componentContext);
        // Unlike the count getters, no exception is caught here; any failure is carried in the
        // DataPoint, which the finished phase checks.
        DataPoint result = PropertyAccessor.getDataPoint(componentContext, getConfiguration(), "completedMessage");
        removeTaskIdFromContext(componentContext);
        return result;
    }

    /**
     * The finished phase is offered only when completedMessage evaluates to something non-null.
     */
    public boolean hasFinishedState(@NotNull ComponentContext componentContext) {
        DataPoint message = getCompleteMessage(componentContext);
        return !message.isNull();
    }

    @NotNull
    public String getCompleteButtonText(@NotNull ComponentContext componentContext) {
        // The button text is the exception text if evaluation failed, otherwise the localized
        // "complete" when the value is null, otherwise the rendered value.
        DataPoint dp = PropertyAccessor.getDataPoint(componentContext, getConfiguration(), "completeButtonText");
        RuntimeValueException e = dp.getException();
        if (e != null) {
            return e.toString();
        } else if (dp.isNull()) {
            return getI18n().getString(componentContext.getLocale(), "complete");
        } else {
            return dp.getRenderedText(componentContext);
        }
    }

    private void putTaskIdToContext(@NotNull ComponentContext componentContext) {
        componentContext.getContext().put(taskIdKey, taskIdentifier);
    }

    private void removeTaskIdFromContext(@NotNull ComponentContext componentContext) {
        // The key is cleared by storing null rather than removing it, so the context keeps an
        // entry under taskIdKey.
        componentContext.getContext().put(taskIdKey, null);
    }

}
