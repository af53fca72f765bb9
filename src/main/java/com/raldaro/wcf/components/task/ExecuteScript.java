/*
 * Runs the task's configured script through the registry's script service and turns the outcome
 * into a flow action name. handleAction builds fresh bindings holding a TaskScriptHelperImpl under
 * the task-helper variable name, plus each context entry whose key the task's key provider lists
 * and that isn't reserved. It then evaluates the script and checks the helper. A thrown
 * ScriptException, or a script that called fail on the helper, goes through fail. Otherwise the
 * result is "success" when the flow defines that action, else "*breakFlow*".
 */
package com.raldaro.wcf.components.task;

import com.raldaro.wcf.core.component.AbstractTaskComponent;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.ScriptHelperType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.KeyProviderFromContext;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.ScriptService;
import com.raldaro.wcf.services.script.ScriptInfo;
import com.raldaro.wcf.services.script.ScriptOrigin;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task that will execute the configured script.  The script has access to the context entries and to a
 * task helper.
 */
public class ExecuteScript  extends AbstractTaskComponent
{
    private static final Log LOG = LogFactory.getLog(ExecuteScript.class);

    private static final ScriptService SCRIPT_SERVICE = Registry.getInstance(ScriptService.class);

    private static final String SCRIPT_PROPERTY_NAME = "script";

    private static final String ACTION_SUCCESS = "success";
    private static final String ACTION_FAILURE = "failure";
    private static final String CONTEXT_KEY_FAILURE_MESSAGE = "failureMessage";

    private static final String TASK_HELPER_BINDING = ScriptHelperType.TASK_SCRIPT_HELPER.getHelperVariableName();

    /**
     * Holds only the helper variable name, so a context entry with that key is skipped instead of
     * replacing the helper in the bindings.
     */
    private static final Set<String> RESERVED_BINDINGS = new HashSet<String>(1);

    static
    {
        RESERVED_BINDINGS.add(TASK_HELPER_BINDING);
    }

    /**
     * @param actionContext
     * @return the success action or *breakFlow* on success, else the failure action or *redraw*.
     */
    public String handleAction(ActionContext actionContext) throws IOException
    {
        Bindings bindings = new SimpleBindings();
        TaskScriptHelperImpl taskScriptHelper = new TaskScriptHelperImpl(task, actionContext.getTimeRange(), actionContext);
        // The helper is bound before the context entries, and addContextBindings skips the
        // reserved name, so the helper binding always survives.
        bindings.put(TASK_HELPER_BINDING, taskScriptHelper);
        addContextBindings(bindings, actionContext);

        ConfigDataObject configuration = task.getConfiguration();
        String script = (String) configuration.get(SCRIPT_PROPERTY_NAME);
        try
        {
            // Tags the evaluation with the module's fully qualified id, the task id, the task
            // origin and the service's default script type.
            ScriptInfo scriptInfo = new ScriptInfo(task.getModule().getFullyQualifiedId(), task.getId(), ScriptOrigin.task, SCRIPT_SERVICE.getDefaultType());
            SCRIPT_SERVICE.eval(script, scriptInfo , bindings );
        }
        catch (ScriptException e)
        {
            Locale locale = actionContext.getLocale();
            LOG.error("Script execution for task \"" + task.getFullyQualifiedName(locale) + "\" id=" + task.getFullyQualifiedId() + " threw an exception", e);
            return fail( getI18n().getString(locale, "exceptionFailureMessage", new Object[]{e.getMessage()}), actionContext);
        }

        // A script can finish without throwing yet still ask the task to fail; after the
        // no-argument fail() the message passed on is null.
        if ( taskScriptHelper.failed())
        {
            return fail( taskScriptHelper.getFailMessage(), actionContext);
        }

        Flow flow = task.getFlow();
        if ( flow != null )
        {
            Action successAction = flow.getAction(ACTION_SUCCESS);
            if (successAction != null)
                return ACTION_SUCCESS;
        }
        return "*breakFlow*";
    }

    private void addContextBindings(Bindings bindings, ComponentContext actionContext)
    {
        Context context = actionContext.getContext();
        ContextKeyProvider keyProvider = KeyProviderFromContext.getKeyProvider(task);
        // Only keys the task's key provider returns are bound, not every entry in the context.
        for (String contextKey : keyProvider.getContextKeys(actionContext, false))
        {
            if (!RESERVED_BINDINGS.contains(contextKey))
            {
                bindings.put(contextKey, context.get(contextKey));
            }
            else
            {
                Locale locale = actionContext.getLocale();
                LOG.warn("For task \"" + task.getFullyQualifiedName(locale) + "\" id=" + task.getFullyQualifiedId() + " context entry " +
                                "with key=" + contextKey + " was not made available to the script " +
                                "because it is a reserved name.");
            }
        }
    }

    /**
     * Same routing as DownloadFile: a flow with a "failure" action gets the message in the context
     * and that action, otherwise the message becomes a component error and the page redraws.
     */
    private String fail(String message, ComponentContext componentContext)
    {
        Flow flow = task.getFlow();
        if ( flow != null )
        {
            Action failureAction = flow.getAction(ACTION_FAILURE);
            if (failureAction != null)
            {
                // The key is derived from the task, the failure action name and "failureMessage",
                // so a later component on the failure path can read the message.
                String contextKey = ContextUtils.getKeyForGeneratedContext(task, ACTION_FAILURE, CONTEXT_KEY_FAILURE_MESSAGE);
                componentContext.getContext().put(contextKey, message);
                return ACTION_FAILURE;
            }
        }
        componentContext.getErrors().add(message);
        return "*redraw*";
    }


}
