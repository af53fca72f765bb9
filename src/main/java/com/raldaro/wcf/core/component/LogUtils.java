package com.raldaro.wcf.core.component;

import com.raldaro.wcf.core.module.View;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Log utility such as appending log messages with view and user info.
 *
 */
public class LogUtils
{
    private static final Log LOG = LogFactory.getLog(LogUtils.class);

    /** Declared private constructor */
    private LogUtils()
    {
    }

    /**
     * Add view and user information to the log message.
     *
     * @param message the message to append to.
     * @return the message with the view and user information appended.
     */
    public static String addViewAndUserToMessage(String message)
    {
        ComponentContext cc;
        try
        {
            // Throws when no context is bound to this thread, for example outside request
            // handling; that case is handled below.
            cc = ContextManager.getContext();
        }
        catch (IllegalStateException e)
        {
            // No context is available for this thread; fall back to returning the original message.
            LOG.warn("failed to add view/user info to message. " + e.getMessage(), e);
            // The message is returned unchanged, so the logging call itself never fails when there
            // is no context.
            return message;
        }

        // Get the current view.
        View currentView = cc.getView();
        // 256 is only the initial capacity; the builder grows as needed.
        StringBuilder sb = new StringBuilder(256);
        sb.append(message);
        if (currentView != null)
        {
            sb.append(" in view: '").append(currentView.getFullyQualifiedId()).append('\'');
        }

        // Get the top-level view.
        ViewComponent viewComponent = cc.getViewComponent();
        if ((viewComponent != null))
        {
            View topLevelView = viewComponent.getTopLevelView();
            String topLevelViewFqId = topLevelView.getFullyQualifiedId();
            // The top-level view is skipped when it equals the current view, so the same id is not
            // logged twice. For example, "x" in view 'a' whose top-level view is 'a' yields "x in
            // view: 'a' for user: 'u'".
            if ((topLevelViewFqId != null) && (!topLevelView.equals(currentView)))
            {
                sb.append(" in top-level view: '")
                  .append(topLevelViewFqId)
                  .append('\'');
            }
        }

        // Append the user.
        try
        {
            // If getUser throws, only the user suffix is dropped; the view details already
            // appended are kept.
            sb.append(" for user: '").append(cc.getUser()).append('\'');
        }
        catch (IllegalStateException e)
        {
            // Ignore it if the currently executing user could not be determined.
        }

        return sb.toString();
    }
}
