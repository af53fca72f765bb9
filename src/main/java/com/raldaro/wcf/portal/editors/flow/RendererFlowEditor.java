/*
 * Widens the context keys of a single-reaction flow editor for a reaction held in a renderer's
 * configuration. It adds the keys of the renderer definition's global generated context mappings
 * to the keys SingleFlowEditor gives, which are the provider's keys plus the keys added from the
 * parent reactions.
 */
package com.raldaro.wcf.portal.editors.flow;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.models.flow.SingleReactionModel;
import com.raldaro.wcf.portal.editors.moduleitem.RendererEditor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The flow editor of a reaction in a renderer's configuration: beside the provider's keys, the keys of the context the
 * renderer generates.
 */
public class RendererFlowEditor extends SingleFlowEditor {
    /**
     * The definition is asked for on every getContextKeys call, so the keys follow the renderer
     * editor's current definition.
     */
    private final RendererEditor rendererEditor;

    public RendererFlowEditor(@NotNull String id, @NotNull String parentPath, @NotNull RendererEditor rendererEditor,
                              @NotNull ContextKeyProvider provider, @NotNull SingleReactionModel model, @NotNull Module module,
                              @NotNull ReactionOptions options) {
        super(id, parentPath, provider, model, module, options);
        this.rendererEditor = rendererEditor;
    }

    @Override
    @NotNull
    public Set<String> getContextKeys(@NotNull ComponentContext componentContext, boolean canUseCurrentParameter) {
        Set<String> keys = super.getContextKeys(componentContext, canUseCurrentParameter);
        // The set is written into in place, and duplicates of the inherited keys collapse.
        keys.addAll(rendererEditor.getCurrentDefinition().getGlobalGeneratedContextMappings().keySet());
        return keys;
    }
}
