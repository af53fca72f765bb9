package com.raldaro.wcf.portal.editors.moduleitem;

import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.RendererEntity;

import org.jetbrains.annotations.NotNull;

/**
 * The editor type of renderer definitions, whose flows the configuration editors show with a
 * {@link com.raldaro.wcf.portal.editors.flow.RendererFlowEditor}. No handler of this program opens renderers, so it has no
 * concrete editor here.
 */
public abstract class RendererEditor extends EntityEditor<RendererEntity> {

    protected RendererEditor(@NotNull String id, @NotNull ModuleItemEditorContainer container, @NotNull Module module) {
        super(id, container.getPath(), container, module, ModuleItemType.renderer);
    }
}
