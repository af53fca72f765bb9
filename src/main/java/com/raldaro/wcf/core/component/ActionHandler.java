package com.raldaro.wcf.core.component;

import com.raldaro.wcf.core.module.flow.Reaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handler for an action request.
 */
public interface ActionHandler
{

    /**
     * Set's up any files needed to handle the requested action
     * @param context the context
     * @return Reaction to perform once the action has been setup properly, or null if no further action needed
     */
    @Nullable
    Reaction setup(@NotNull ActionContext context);
}
