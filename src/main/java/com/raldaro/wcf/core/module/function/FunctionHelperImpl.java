package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.datasource.query.QueryManager;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.notification.NotificationManager;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Query;
import com.raldaro.wcf.datasupport.progress.ProgressTrackerWithDataSupport;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;
import com.raldaro.wcf.publicapi.code.ProgressTrackerInfo;
import com.raldaro.wcf.servicelayer.ExpirationMode;
import com.raldaro.wcf.servicelayer.RecipientType;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.TaskManagerService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Concrete implementation of {@link com.raldaro.wcf.publicapi.code.FunctionHelper}
 */
public class FunctionHelperImpl extends FunctionHelper {
    /**
     * Looked up once when the class is initialised, so the registry must already hold a
     * TaskManagerService by the time this class is first loaded.
     */
    private static final TaskManagerService TASK_MANAGER_SERVICE = Registry.getInstance(TaskManagerService.class);

    private final Function function;
    /**
     * Read-only view over the caller's map. Callers of getArguments cannot modify it, but later
     * changes the caller makes to the original map still show through.
     */
    private final Map<String,?> args;

    /**
     * Ctor
     */
    FunctionHelperImpl(
        @NotNull final Function function, 
        @NotNull final Map<String, ?> arguments,
        @NotNull final TimeRange timeRange,
        @Nullable final ResourceBundle resourceBundle,
        @NotNull final ComponentContext componentContext)
    {
        // The module is taken from the function itself, so this helper is bound to the module that
        // defines the function being run.
        super(
            function.getModule(),
            timeRange,
            componentContext
        );
        
        this.function = function;
        this.resourceBundle = resourceBundle;

        // Expose the arguments to the function as a read-only map
        this.args = Collections.unmodifiableMap(arguments);
    }


    
    
    /**
     * Get the fully-qualified function ID
     */
    public String getFunctionId() {
        return function.getFullyQualifiedId();
    }

    /**
     * Get the arguments that were provided to this function.
     */
    @Override
    @NotNull
    public Map<String,?> getArguments() {
        return args;
    }
    
    /**
     * Get the fully-qualified ID of the view from which this function was
     * launched (if any)
     */
    @Nullable
    public String getViewId() {
        // Null when the function was not launched from a view.
        View view = componentContext.getView();
        if (view == null) {
            return null;
        }
        return view.getFullyQualifiedId();
    }

    /**
     * Get the theme name
     */
    @NotNull
    public String getThemeName() {
        return componentContext.getTheme().getName();
    }

    /**
     * Get the theme size
     */
    @NotNull
    public String getThemeSize() {
        // Returns the enum constant name of the size, not a display label.
        return componentContext.getTheme().getSize().name();
    }

    /**
     * Update progress bar to indicate progress on this function invocation
     * @param value a value between 0 (nothing done) and 100 (all done)
     */
    public void setProgress(final int value) {
        // Both ends are accepted, so 0 and 100 are valid. For example, -1 or 101 throws.
        if (value < 0 || value > 100) {
            throw new IllegalArgumentException("Value passed as the argument '" + value + "' is not a " +
                    "valid value. It should not " +
                    "be less than 0 or more than 100");
        }
    }

    /**
     * Update progress bar to indicate progress on 
     * this function invocation
     *  
     * @param text text string reflecting the progress
     */
    public void setMessage(@Nullable final String text) {
     // This operation is not supported
    }    

    /**
     * This is the implementation for the script function call helper, which allows
     * script functions to call other script functions. Notice this method asynchronously
     * launches the invocation and returns a progress tracker.
     *
     * @param fqId fully-qualified function ID to be invoked
     * @param progressTrackerInfo information about progress tracker
     * @param arguments arguments to be passed to the function
     * @return data support object for the implementation
     * @throws FunctionInvocationException if the function is not found or the queue settings are invalid
     */
    @NotNull
    public ProgressTrackerWithDataSupport invokeFunctionInBackground(
            @NotNull final String fqId,
            @Nullable final ProgressTrackerInfo progressTrackerInfo,
            final Object... arguments) throws FunctionInvocationException
    {
        // Check if function fully-qualified ID is provided
        if (fqId == null) {
            // The annotation does not stop a null at runtime, so the check is done explicitly.
            throw new IllegalArgumentException("fully qualified ID may not be null");
        }
        
        // Try to retrieve this function in the given module
        final Function requestedFunction;
        // A missing definition is wrapped so callers only have to handle
        // FunctionInvocationException. The original exception is kept as the cause.
        try {
            requestedFunction = ModuleManager.getFunction(fqId);
        } catch (DefinitionNotFoundException e) {
            throw new FunctionInvocationException("Function not found: " + fqId, e);
        }

        // Create the list of arguments for the function
        final List<?> argsList = createArgsList(arguments, true, fqId);
        
        // A null info falls back to defaults. A supplied info object is used as it is, not copied,
        // so its queue settings and wait limit apply directly.
        final ProgressTrackerInfo trackerInfo;
        // Create or reuse ProgressTrackerInfo
        if (progressTrackerInfo == null) {
            trackerInfo = new ProgressTrackerInfo();
        } else {
            trackerInfo = progressTrackerInfo;
        }

        final String queueName;
        com.raldaro.wcf.services.task.QueueType svcQueueType;

        // Get queue type and check if queue name is specified
        com.raldaro.wcf.publicapi.code.QueueType queueType = trackerInfo.getQueueType();
        // Session and subSession both use the service's session queue type and differ only in
        // queue name, which is either the session ID or the sub-session ID. Only named uses the
        // caller's queue name. Any other value, including null, is rejected below.
        if (queueType == com.raldaro.wcf.publicapi.code.QueueType.session) {
            queueName = componentContext.getSession().getId();
            svcQueueType = com.raldaro.wcf.services.task.QueueType.session;
        } else if (queueType == com.raldaro.wcf.publicapi.code.QueueType.subSession) {
            queueName = componentContext.getSubSessionId();
            svcQueueType = com.raldaro.wcf.services.task.QueueType.session;
        } else if (queueType == com.raldaro.wcf.publicapi.code.QueueType.named) {
            queueName = trackerInfo.getQueueName();
            svcQueueType = com.raldaro.wcf.services.task.QueueType.named;
            // Only null is rejected here, so an empty queue name is passed on to the task manager.
            if (queueName == null) {
                throw new FunctionInvocationException("For named QueueType queueName should be specified");                
            }
        } else {
            // A null queue type also ends up here, and the message then shows "null".
            throw new FunctionInvocationException("Unknown queueType specified in ProgressTrackerInfo: " + queueType);
        }
        
        // Create the progress tracker
        final AsyncFunctionProgressTracker tracker = AsyncFunctionProgressTracker.createProgressTracker(
                componentContext,
                trackerInfo,
                requestedFunction,
                argsList,
                this.timeRange
                );
        
        // Start invocation in background thread
        TASK_MANAGER_SERVICE.start(tracker, queueName, svcQueueType, trackerInfo.getWaitForCompleteUpTo());

        // This is the same tracker object handed to the task manager, so the caller can follow the
        // background run through it.
        return tracker;
    }

    /**
     * This is the implementation for the script function call helper, which allows
     * script functions to call queries. Notice this method asynchronously
     * launches the invocation and returns a progress tracker.
     *
     * @param fqId fully-qualified query ID to be invoked
     * @param progressTrackerInfo information about progress tracker
     * @param arguments arguments to be passed to the query
     * @return data support object for the implementation
     * @throws DataSourceException if the invocation fails
     */
    @NotNull
    public ProgressTrackerWithDataSupport invokeQueryInBackground(
            @NotNull final String fqId,
            @Nullable final ProgressTrackerInfo progressTrackerInfo,
            final Object... arguments) throws DataSourceException
    {
        // Check if query fully-qualified ID is provided
        if (fqId == null) {
            // Same explicit null check as for functions. A lookup failure from QueryManager
            // propagates unwrapped as DataSourceException.
            throw new IllegalArgumentException("fully qualified ID may not be null");
        }
        
        // Try to retrieve this query in the given module
        final Query query = QueryManager.getQuery(fqId);

        // Create the list of arguments for the query
        final List<?> argsList = createArgsList(arguments, false, fqId);

        final ProgressTrackerInfo trackerInfo;
        // Create or reuse ProgressTrackerInfo
        if (progressTrackerInfo == null) {
            trackerInfo = new ProgressTrackerInfo();
        } else {
            trackerInfo = progressTrackerInfo;
        }

        final String queueName;
        com.raldaro.wcf.services.task.QueueType svcQueueType;

        // Get queue type and check if queue name is specified
        com.raldaro.wcf.publicapi.code.QueueType queueType = trackerInfo.getQueueType();
        // The queue selection rules match invokeFunctionInBackground. The only difference is that
        // failures are reported as DataSourceException.
        if (queueType == com.raldaro.wcf.publicapi.code.QueueType.session) {
            queueName = componentContext.getSession().getId();
            svcQueueType = com.raldaro.wcf.services.task.QueueType.session;
        } else if (queueType == com.raldaro.wcf.publicapi.code.QueueType.subSession) {
            queueName = componentContext.getSubSessionId();
            svcQueueType = com.raldaro.wcf.services.task.QueueType.session;
        } else if (queueType == com.raldaro.wcf.publicapi.code.QueueType.named) {
            queueName = trackerInfo.getQueueName();
            svcQueueType = com.raldaro.wcf.services.task.QueueType.named;
            if (queueName == null) {
                throw new DataSourceException("For named QueueType queueName should be specified");
            }
        } else {
            throw new DataSourceException("Unknown queueType specified in ProgressTrackerInfo: " + queueType);
        }
        
        // Create the progress tracker
        final AsyncQueryProgressTracker tracker = AsyncQueryProgressTracker.createProgressTracker(
                componentContext,
                trackerInfo,
                query,
                argsList,
                this.getSpecificTimeRange()
                );
        
        // Start invocation in background thread
        TASK_MANAGER_SERVICE.start(tracker, queueName, svcQueueType, trackerInfo.getWaitForCompleteUpTo());

        return tracker;
    }
    
    /**
     * Send a message.
     */
    public void sendMessage(@NotNull final String messageId, @NotNull final String recipientType, @Nullable final String recipient, @NotNull final String expirationMode, final long expirationTime, @Nullable final Map<String, Object> messageContext) 
    {
        // Only the message ID is checked. recipientType and expirationMode are converted by name
        // through valueOf, so they must match a defined name exactly.
        if (messageId == null) {
            throw new IllegalArgumentException("The message ID can not be null");
        }

        NotificationManager.sendMessage(
                RecipientType.valueOf(recipientType),
                recipient,
                messageId,
                ExpirationMode.valueOf(expirationMode),
                expirationTime,
                messageContext);
    }
}
