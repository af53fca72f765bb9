/*
 * Preview panel in which a TypeViewSelector tree, built on the first initialize call from the
 * filter, the type info and the user, offers candidate views; the chosen view is loaded into
 * currentView and shown in the inherited preview. initialize preselects a view from the initial
 * id. A tree selection action reloads currentView and re-renders the preview part. processInput
 * accepts the step once a view is loaded. The custom key starts as the filter's key, is offered in
 * a text field only while it is non-null, and is replaced by any non-blank, trimmed value that
 * arrives through form input or field processing.
 */
package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.portal.components.TypeViewSelector;
import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.components.ProcessAction;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard panel that picks the view an action's reaction shows, among the views that take the
 * action's output, and the context key under which the view receives it.
 */
public class SelectTypeViewPanel extends AbstractPreviewPanel {
    private static final Log LOG = LogFactory.getLog(SelectTypeViewPanel.class);
    private static final String ID = "wcf.selectTypeView";
    private static final String SELECTOR_ID = "selector";

    /**
     * Id passed to the selector for preselection; it is used only when the selector is created.
     */
    private final String initialViewId;
    private final SelectReactionContextPanel.ViewFilter filter;
    private final TypeInfo typeInfo;
    private final boolean toggleNext;
    private final boolean checkListness;
    private TypeViewSelector selector;
    /**
     * Starts as the filter's key; while it is null, renderLeftPanel shows no key field.
     */
    private String customKey;

    public SelectTypeViewPanel(@NotNull String wizardPath, @Nullable String viewId,
                               @NotNull SelectReactionContextPanel.ViewFilter filter, @Nullable TypeInfo typeInfo,
                               boolean toggleNext, boolean checkListness) {
        super(ID, wizardPath, null, false);
        this.initialViewId = viewId;
        this.filter = filter;
        this.typeInfo = typeInfo;
        this.toggleNext = toggleNext;
        this.checkListness = checkListness;
        this.customKey = filter.getKey();
    }

    @Override
    public void initialize(@NotNull ComponentContext componentContext, @Nullable String key, @Nullable Object obj) {
        // The selector needs the user, the user module name and the locale from a component
        // context, so it is created here, only on the first call, not in the constructor.
        if (selector == null) {
            selector = new TypeViewSelector(SELECTOR_ID, path, I18N, filter, typeInfo, toggleNext, checkListness,
                    componentContext.getUser(), componentContext.getUserModuleName(), componentContext.getLocale());
            // The returned view id may be null or unknown; selectView then leaves currentView
            // unchanged.
            selectView(selector.preSelectFirstNode(componentContext, initialViewId));
        }
        // super.initialize is skipped until a view has been loaded.
        if (currentView != null) {
            super.initialize(componentContext, key, obj);
        }
    }

    @Override
    @Nullable
    public Component getComponent(@NotNull String componentId) {
        // The selector is matched by its own id before the superclass is asked for the component.
        if (SELECTOR_ID.equals(componentId)) {
            return selector;
        }
        return super.getComponent(componentId);
    }

    /** The key the chosen view receives the action's output under, as the user named it. */
    @Nullable
    public String getCustomKey() {
        return customKey;
    }

    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
        // A blank or missing parameter keeps the previous key.
        String key = StringUtils.trimToNull(componentContext.getParameter("customKey"));
        if (key != null) {
            customKey = key;
        }
        // The key is optional here; only a loaded view is required to move on.
        return currentView != null;
    }

    @ProcessAction(TREE_ON_SELECT)
    public String processTreeSelect(@NotNull ActionContext actionContext) throws IOException {
        // If the selected id is null or its view is not found, currentView keeps the earlier view
        // and the preview is updated with that view again.
        selectView(selector.getSelectedViewId());
        if (currentView != null) {
            portletPreview.updateRootComponent(actionContext, currentView);
        }
        // The preview part is set on every tree selection, whether or not a view is loaded.
        actionContext.setPart(PREVIEW, new Object[0]);
        return path;
    }

    @Override
    public void renderLeftPanel(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<div class=\"west\" style=\"width: 35%\"><table>");
        // No key field is rendered while customKey is null.
        if (customKey != null) {
            RenderUtils.renderTextField(out, I18N, renderContext.getLocale(), "customKey", "customKey", "20", customKey,
                    false, true, null);
        }
        out.append("</table>");
        selector.render(renderContext);
        out.append("</div>");
    }

    @Override
    protected void processField(@NotNull ActionContext actionContext, @NotNull String fieldName, @Nullable String fieldValue) {
        // Same rule as in processInput: only a non-blank value replaces the key, and it is stored
        // trimmed.
        if ("customKey".equals(fieldName) && StringUtils.isNotBlank(fieldValue)) {
            customKey = fieldValue.trim();
        }
    }

    private void selectView(@Nullable String viewId) {
        if (viewId == null) {
            return;
        }
        try {
            // When the definition is not found, the warning is logged and currentView keeps its
            // previous value.
            currentView = ModuleManager.getView(viewId);
        } catch (DefinitionNotFoundException e) {
            LOG.warn("The chosen view was not found: " + viewId);
        }
    }
}
