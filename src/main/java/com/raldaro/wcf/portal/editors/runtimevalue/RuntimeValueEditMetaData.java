package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.models.PropertyNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data structure holding various meta data settings that control the rendering of the RV editors.
 */
public class RuntimeValueEditMetaData {
    private final Module module;
    private final String scriptParams;
    private final boolean renderPONTree;

    /**
     * Unlike module and script params, the key provider can be replaced after construction.
     */
    private ContextKeyProvider contextKeyProvider;
    private PropertyNode propertyNode;
    private boolean rendererSelector;

    /**
     * @param module - if it's null, we assume user module,
     *               if it's not null, we call module.isUser() for this information each time the
     *               isUserModule() method is invoked.
     */
    public RuntimeValueEditMetaData(@NotNull ContextKeyProvider contextKeyProvider, @Nullable Module module) {
        // Public constructors always render the PON tree and start without a renderer selector.
        // The selector is set only by setPropertyNode or inherited by nested metadata.
        this(contextKeyProvider, module, null, true, false);
    }

    public RuntimeValueEditMetaData(@NotNull ContextKeyProvider contextKeyProvider, @Nullable Module module, boolean extraParams) {
        // With extraParams true the script params are "form.extraParams", and QueryRVEditor writes
        // them as the body of its script callback.
        this(contextKeyProvider, module, (extraParams) ? "form.extraParams" : null, true, false);
    }

    private RuntimeValueEditMetaData(@NotNull ContextKeyProvider contextKeyProvider, @Nullable Module module, @Nullable String scriptParams, boolean renderPONTree, final boolean rendererSelector) {
        this.contextKeyProvider = contextKeyProvider;
        this.module = module;
        this.scriptParams=scriptParams;
        this.renderPONTree = renderPONTree;
        this.rendererSelector = rendererSelector;
    }

    public void setContextKeyProvider(@NotNull final ContextKeyProvider contextKeyProvider) {
        this.contextKeyProvider = contextKeyProvider;
    }

    @Nullable
    public Module getModule() {
        return this.module;
    }

    public boolean isUserModule() {
        // A null module counts as a user module.
        return this.module == null || this.module.isUser();
    }

    @NotNull
    public ContextKeyProvider getContextKeyProvider() {
        return this.contextKeyProvider;
    }

    @Nullable
    public String getScriptParams() {
        return this.scriptParams;
    }

    public boolean renderPONTree() {
        return this.renderPONTree;
    }

    @Nullable
    public PropertyNode getPropertyNode() {
        return this.propertyNode;
    }

    public void setPropertyNode(@Nullable PropertyNode node) {
        this.propertyNode = node;
        // The flag is true only when the property's "for-rendering" option equals "true". A null
        // node resets it to false.
        this.rendererSelector = (node != null && "true".equals(node.getProperty().getEditorOption("for-rendering")));
    }

    public boolean needsRendererSelector() {
        return this.rendererSelector;
    }

    /**
     * Creates meta data for nested editors. The context key provider, module and renderer selector flag are
     * inherited, the script params are replaced and the PON tree is not rendered.
     *
     * @return a new RuntimeValueEditMetaData instance
     */
    public RuntimeValueEditMetaData createMetaDataForNestedEditors(@Nullable final String newScriptParams) {
        return new RuntimeValueEditMetaData(this.contextKeyProvider, this.module, newScriptParams, false, this.rendererSelector);
    }
}
