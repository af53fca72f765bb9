package com.raldaro.wcf.components.util;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ShowViewReaction;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ReactionUtils is a utilities class for Reaction data objects.
 */
public class ReactionUtils {
    private static final Log LOG = LogFactory.getLog(ReactionUtils.class);

    private ReactionUtils() {
    }

    /**
     * Ensures that a reaction and its associated default drilldown views is
     * valid given the information currently available in the chart's
     * context. If it is not, then it will return either:
     * - a reaction with a valid backup view or
     * - null, if no such view could be found.
     * <p/>
     * If the reaction is null or is not a ShowViewReaction with a view id,
     * then it returns null.
     *
     * @param reaction      the (possibly) ShowViewReaction reaction to validate
     * @param thisContext   the Context from which to glean currently
     *                      available inputs
     * @param backupViewId  the viewId of a default drilldown view to use if
     *                      the view specified by the reaction cannot be found.
     * @return null or a reaction with a valid view
     */
    public static Reaction validateContextForReaction(Reaction reaction,
                                                      Context thisContext, String backupViewId) {
        String reactionViewId = null;

        // Only validate for ShowViewReactions
        if (reaction instanceof ShowViewReaction)
            reactionViewId = ((ShowViewReaction) reaction).getViewId();

        if (reactionViewId == null)
            return null;

        // Determine if the default drilldown view is valid.
        View ddView = null;

        try {
            ddView = ModuleManager.getView(reactionViewId);
        } catch (DefinitionNotFoundException dnfe) {
            LOG.warn("Could not find default drilldown view " + reactionViewId);

            // fall back to the backup view, if there is one
            if (backupViewId != null) {
                ((ShowViewReaction) reaction).setViewId(backupViewId);

                try {
                    ddView = ModuleManager.getView(backupViewId);
                } catch (DefinitionNotFoundException dnfe2) {
                    LOG.warn("Could not find backup default drilldown view " + backupViewId);
                    // keep it null
                }
            }
        }

        if (ddView == null)
            return null;

        Map<String, ContextInput> ddViewInputs = ddView.getContextInputs();

        // Ensure that the required context inputs of the default drilldown view
        // match the compatible parts of the context inputs of the parent chart.
        for (String ciKey : ddViewInputs.keySet()) {
            ContextInput ci = ddViewInputs.get(ciKey);
            if (ci.getUsage() == TypedInput.Usage.required) {
                if (!thisContext.containsKey(ciKey)) {
                    LOG.warn("Context does not contain default drilldown required input " + ciKey);
                    // Do not display the drill-down if the required information can't be provided.
                    reaction = null;
                    break;
                } else {
                    Object contextEntry = thisContext.get(ciKey);
                    Type contextEntryType = null;

                    // A key present with a null value leaves contextEntryType null for the
                    // assignability check.
                    if (contextEntry instanceof DataObject)
                        contextEntryType = ((DataObject) contextEntry).getType();
                    else if (contextEntry instanceof List)
                        contextEntryType = TypeSupport.getCommonType((List<DataObject>) contextEntry);
                    else if (contextEntry != null)
                        contextEntryType = TypeRegistry.getWCFTypeForClassOrSuperclass(contextEntry.getClass());

                    Type contextInputType = ci.getValueType();

                    if (!TypeSupport.isAssignableFrom(contextInputType, contextEntryType)) {
                        LOG.info("Context key " + ciKey +
                                " represents object of type " + contextEntryType +
                                " but is required to be of type " + ci.getTypeName());
                        // Do not display the drill-down if the found value does not match the required value's type.
                        reaction = null;
                        break;
                    }
                }
            }
        }

        // Returns the same reaction object, possibly with its view id replaced, not a copy.
        return reaction;
    }
}
