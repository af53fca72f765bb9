/*
 * Lets the user pick a view in a tree and keeps a preview in step with the choice. The first
 * initialize builds the selector and preselects its first node. Each later tree selection runs
 * processTreeSelect, which resolves the view id through selectView and refreshes the preview.
 * selectView sets currentView: the looked-up view itself when there is no type info, or else the
 * wrapper view, reconfigured to show the chosen view over inputRv. getView returns that same
 * choice when the wizard finishes, so a view must have been selected by then.
 */
package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.portal.components.TypeViewSelector;
import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.components.portal.wizards.common.WizardContainer;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.impl.ViewReferenceImpl;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.components.ProcessAction;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard panel that picks an existing view to add. Without type info (a data view) the chosen
 * view itself is added; for objects of a type, the preview view wraps the chosen view, which
 * takes the objects as its input.
 */
public class ExistingTemplatesPanel extends AbstractPreviewPanel {
    private static final Log LOG = LogFactory.getLog(ExistingTemplatesPanel.class);
    private static final String ID = "wcf.existingTemplates";
    private static final String SELECTOR_ID = "selector";

    private final WizardContainer container;
    private final ContextRuntimeValue inputRv;
    private final TypeInfo typeInfo;
    /**
     * This is the same object handed to the superclass as the panel's view. selectView replaces
     * its configuration on each choice rather than making a new view.
     */
    private final View wrapperView;
    private TypeViewSelector selector;
    private View selectedView;

    public ExistingTemplatesPanel(@NotNull String wizardPath, @NotNull View view, @NotNull WizardContainer container,
                                  @NotNull ContextRuntimeValue inputRv, @Nullable TypeInfo typeInfo) {
        super(ID, wizardPath, view, container.isForReport());
        this.container = container;
        this.inputRv = inputRv;
        this.typeInfo = typeInfo;
        this.wrapperView = view;
    }

    @Override
    public void initialize(@NotNull ComponentContext componentContext, @Nullable String key, @Nullable Object obj) {
        // The guard keeps one selector across repeated initialize calls, so the tree and its
        // selection survive re-initialization and the first node is preselected only once.
        if (selector == null) {
            selector = new TypeViewSelector(SELECTOR_ID, path, I18N, container.getFilter(), typeInfo,
                    componentContext.getUser(), componentContext.getUserModuleName(), componentContext.getLocale());
            selectView(selector.preSelectFirstNode(componentContext, null));
        }
        super.initialize(componentContext, key, obj);
    }

    @Override
    @Nullable
    public Component getComponent(@NotNull String componentId) {
        // Requests for the selector's id are answered directly from the field, before the
        // superclass lookup.
        if (SELECTOR_ID.equals(componentId)) {
            return selector;
        }
        return super.getComponent(componentId);
    }

    /** Finish is offered once a view is chosen. */
    public boolean enableFinish() {
        return selectedView != null;
    }

    /** The view to add: the chosen view for a data view, otherwise the preview view that wraps it. */
    @NotNull
    public View getView(@NotNull ConfigDataObject windowConfig) {
        assert selectedView != null : "a view must be chosen before the wizard finishes";
        return typeInfo == null ? selectedView : currentView;
    }

    @ProcessAction(TREE_ON_SELECT)
    public String processTreeSelect(@NotNull ActionContext actionContext) throws IOException {
        selectView(selector.getSelectedViewId());
        // The preview is pointed at the new currentView and its part is marked for re-rendering.
        // Returning path keeps the response on this panel.
        portletPreview.updateRootComponent(actionContext, currentView);
        actionContext.setPart(PREVIEW, new Object[0]);
        return path;
    }

    @Override
    public void renderLeftPanel(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<div class=\"west\" style=\"width: 35%\">");
        selector.render(renderContext);
        out.append("</div>");
    }

    @Override
    protected void processField(@NotNull ActionContext actionContext, @NotNull String fieldName, @Nullable String fieldValue) {
        // the chosen view is taken through the tree selection
    }

    private void selectView(@Nullable String viewId) {
        // No id, as when the tree has nothing to preselect, leaves the previous choice in place.
        if (viewId == null) {
            return;
        }
        try {
            selectedView = ModuleManager.getView(viewId);
        } catch (DefinitionNotFoundException e) {
            LOG.warn("The chosen view was not found: " + viewId);
            return;
        }
        if (typeInfo == null) {
            currentView = selectedView;
        } else {
            // A fresh configuration is built on every choice, so nothing from an earlier choice
            // carries over. For example, choosing view id V sets "view" to a reference to V and
            // "objects" to a one-element list holding the input value.
            ConfigDataObject config = ConfigDataUtils.createComponentConfig(wrapperView.getComponentId());
            assert config != null : "the wrapper's configuration type must be known";
            config.set("view", new ViewReferenceImpl(viewId));
            config.set("objects", Collections.singletonList(inputRv));
            wrapperView.setConfiguration(config);
            currentView = wrapperView;
        }
    }
}
