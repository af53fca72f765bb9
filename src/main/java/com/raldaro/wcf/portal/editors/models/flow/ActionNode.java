package com.raldaro.wcf.portal.editors.models.flow;

import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.module.flow.Action;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A component action in the flow tree, with the reaction the action runs and the keys its
 * generated context is put under.
 */
public class ActionNode extends ReactionNode {
    private final Action action;
    @Nullable
    private final ComponentInfo componentInfo;
    private Map<String, String> customGCMappings = Collections.emptyMap();

    public ActionNode(@NotNull String uniqueId, @NotNull Action action, @Nullable ComponentInfo componentInfo) {
        super(uniqueId, action.getId(), action.getReaction());
        this.action = action;
        this.componentInfo = componentInfo;
    }

    @NotNull
    public Action getAction() {
        return action;
    }

    /** The generated context mappings that apply to the action: the component's, overlaid with its own. */
    @NotNull
    public Map<String, String> getCustomGCMappings() {
        return customGCMappings;
    }

    public void setCustomGCMappings(@NotNull Map<String, String> customGCMappings) {
        this.customGCMappings = customGCMappings;
    }

    @Override
    @NotNull
    public String getText(@NotNull Locale locale) {
        return componentInfo == null ? action.getId() : componentInfo.getActionName(locale, action.getId());
    }
}
