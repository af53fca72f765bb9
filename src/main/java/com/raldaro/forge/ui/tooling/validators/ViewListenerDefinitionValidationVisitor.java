/*
 * Validates the tracker listeners of a custom view. Each visit collects its findings in a private
 * temporary log and then hands them to the shared log in one step, where they can be merged under
 * the listener's summary. The locale, path, imports and flags come from the parent visitor, and
 * every path built here extends the current path. A plain tracker listener has its script checked
 * only after its tracker name and child property both resolve. A tracker-failed listener has its
 * script checked whatever the name check found.
 */
package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.ui.core.module.listeners.TrackerFailedListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.TrackerListenerDefinition;
import com.raldaro.forge.ui.core.module.trackers.TrackerDefinition;
import com.raldaro.forge.ui.core.module.viewdefinitions.CustomViewDefinition;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ViewListenerDefinitionValidationVisitor extends ListenerDefinitionValidationVisitor
{
    public ViewListenerDefinitionValidationVisitor(@NotNull CustomViewDefinition customViewDefinition,
                                                   @NotNull Locale locale,
                                                   @NotNull ValidationLog log,
                                                   boolean showAggregatedMessage,
                                                   boolean showSummary,
                                                   @NotNull Map<String, Resolvable> resolvedImports)
    {
        super(customViewDefinition, locale, log, showAggregatedMessage, showSummary, resolvedImports);
    }


    @Override
    public Void visit(@NotNull TrackerListenerDefinition listenerDefinition)
    {
        String name = listenerDefinition.getName();

        // A per-listener log, so logMessages can decide how these findings appear in the shared
        // log, for example combined under the summary.
        ValidationLog tempLog = new ValidationLog(Constants.I18N);
        // The summary is localized in the visitor's locale and is passed as the argument of every
        // error logged here.
        String summary = listenerDefinition.getSummary(locale);

        // verify name is not blank
        if (StringUtils.isBlank(name))
        {
            tempLog.error(Message.pushPathItem("name", currentPath), "trackerListenerBlankName", summary);
        }
        else
        {
            // verify tracker name actually exists
            validateTrackerExists(name, summary, tempLog);
        }

        // verify the listener's child name refers to a valid property in the view
        // first, do we have a child path?
        String childName = listenerDefinition.getChildName();
        // Three outcomes are possible: a blank child name, a child name that the view does not
        // have as a property, or a valid child. Only the valid case reaches script validation.
        if (StringUtils.isBlank(childName))
        {
            tempLog.error(Message.pushPathItem("childName", currentPath), "trackerListenerBlankChildName", summary);
        }
        else if (entityDefinition.getProperty(childName) == null)
        {
            tempLog.error(Message.pushPathItem("childName", currentPath), "listenerUnknownChild", summary);
        }
        else
        {
            // at this point, we have a value childName that refers to a valid property
            // validate the script itself
            Map<String, Resolvable> resolvedImports = this.resolvedImports;
            // Runs only when the child name resolves to a property of the view. The final argument
            // is false here, while the failed-listener visit passes true.
            validateListenerScript(entityDefinition,
                                   (String) listenerDefinition.get("script"),
                                   listenerDefinition,
                                   showSummary,
                                   resolvedImports,
                                   locale,
                                   tempLog,
                                   currentPath,
                                   false);
        }

        // aggregate messages
        EntityDefinitionValidator.logMessages(log, tempLog, summary, currentPath, showAggregatedMessage);


        return null;
    }


    @Override
    public Void visit(@NotNull TrackerFailedListenerDefinition listenerDefinition)
    {
        String name = listenerDefinition.getName();

        ValidationLog tempLog = new ValidationLog(Constants.I18N);
        String summary = listenerDefinition.getSummary(locale);

        // verify name is not blank
        if (StringUtils.isBlank(name))
        {
            tempLog.error(Message.pushPathItem("name", currentPath), "trackerListenerBlankName", summary);
        }
        else
        {
            // verify tracker name refers to a valid tracker

            validateTrackerExists(name, summary, tempLog);

        }

        // validate the script itself
        Map<String, Resolvable> resolvedImports = this.resolvedImports;
        // The script is checked even if the tracker name is blank or unknown, so one listener can
        // report name and script errors together.
        validateListenerScript(entityDefinition, (String) listenerDefinition.get("script"),
                               listenerDefinition, showSummary, resolvedImports, locale, tempLog, currentPath, true);

        // aggregate messages
        EntityDefinitionValidator.logMessages(log, tempLog, summary, currentPath, showAggregatedMessage);

        return null;
    }


    /**
     * A linear scan over the view's trackers that stops at the first exact name match. If none
     * matches, a "trackerListenerNameNotFound" error is logged under "name". The return value is
     * always null.
     */
    private Void validateTrackerExists(@NotNull String name, @NotNull String summary, @NotNull ValidationLog targetLog)
    {
        Collection<? extends TrackerDefinition> trackers = ((CustomViewDefinition)entityDefinition).getTrackerDefinitions();
        for (TrackerDefinition tracker : trackers)
        {
            if (name.equals(tracker.getName()))
            {
                return null;
            }
        }

        // fallthrough; 'name' doesn't refer to a valid tracker name
        targetLog.error(Message.pushPathItem("name", currentPath), "trackerListenerNameNotFound", summary);
        return null;
    }
}
