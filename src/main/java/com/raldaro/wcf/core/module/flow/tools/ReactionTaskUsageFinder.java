/*
 * Finds, and optionally rewrites, InvokeTaskReaction ids that equal the calling definition's fully
 * qualified id. Context maps are skipped, while the inherited traversal still walks into nested
 * reactions such as sequence members and choice cases.
 */
package com.raldaro.wcf.core.module.flow.tools;

import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.flow.InvokeTaskReaction;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.services.usage.Usage;

import java.io.IOException;
import java.util.Set;

public class ReactionTaskUsageFinder extends ReactionUsageFinder {
    public ReactionTaskUsageFinder(Entity callingDefinition, Entity replacementEntity, DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
        super(callingDefinition, replacementEntity, usageInfo, usageInfos);
    }

    @Override
    protected void processContext(Reaction reaction) {
        // noop
    }

    @Override
    public void visit(InvokeTaskReaction reaction) throws IOException {
        // When a replacement entity is given the id is rewritten as well as marked found, and the
        // base class then keeps walking so every match is reached.
        if(reaction.getId().equals(callingDefinition.getFullyQualifiedId())) {
            if(replacementEntity != null) {
                reaction.setId(replacementEntity.getFullyQualifiedId());
            }
            found = true;
        }
    }

}
