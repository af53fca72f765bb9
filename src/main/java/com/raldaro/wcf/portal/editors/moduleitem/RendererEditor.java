/*
 * Shows and edits one renderer definition of a module. Display mode reads the original definition
 * into a two-column table, adding its configured properties only when it has a configuration. Edit
 * mode renders the working copy as a general form and, when a configuration exists, a second tab
 * filled by the configuration editor. Saving copies the common fields and that editor's result
 * into the working copy before the inherited save runs, and asking this editor to add a new
 * renderer throws. The configuration editor is created once, registered as a child component, and
 * cleaned up together with this editor.
 */
package com.raldaro.wcf.portal.editors.moduleitem;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.DefaultKeyProvider;
import com.raldaro.wcf.portal.editors.configuration.ConfigurationEditor;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.portal.editors.util.TabInfo;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.DefinitionUtils;
import com.raldaro.wcf.portal.validators.DefinitionValidator;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * The editor of renderer definitions: their general fields and their configuration, whose flows the configuration
 * editors show with a {@link com.raldaro.wcf.portal.editors.flow.RendererFlowEditor}. Renderers are opened from the
 * definitions frame; a new one is not made here.
 */
public class RendererEditor extends EntityEditor<RendererEntity> {
    /**
     * One instance serves every render: renderEditMode hands it the working copy's configuration
     * before each render, and handleSaveAction reads the result back.
     */
    private final ConfigurationEditor configurationEditor;

    public RendererEditor(@NotNull String id, @NotNull ModuleItemEditorContainer container, @NotNull Module module) {
        super(id, container.getPath(), container, module, ModuleItemType.renderer);
        // It is built on this editor's path with initiallyHide set, and registering it lets
        // getComponent find it among this editor's children.
        configurationEditor = new ConfigurationEditor.Builder(this, DefaultKeyProvider.INSTANCE, path).initiallyHide(true).build();
        addComponent(configurationEditor);
    }

    @Override
    @NotNull
    protected RendererEntity handleAddDefinition(@NotNull ActionContext actionContext) {
        // Any add request reaches this throw, so renderers can be edited here but never created.
        throw new UnsupportedOperationException("New renderers are not made in the editor");
    }

    @Override
    protected DefinitionValidator<RendererEntity> getDefinitionValidator(@NotNull LogBuffer buffer) {
        // The anonymous subclass overrides nothing, so renderers get only the base validator's
        // checks.
        return new DefinitionValidator<RendererEntity>(buffer) {
        };
    }

    @Override
    protected String getScriptObjectName() {
        return "RendererEditor";
    }

    @Override
    protected void renderDisplayMode(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        RendererEntity renderer = getOriginalDefinition();
        out.write("<table>");
        renderModuleName(out, locale);
        renderDefinitionName(out, locale);
        DefinitionUtils.renderFullyQualifiedId(renderContext, renderer);
        ComponentUtils.renderRow(out, locale, "handler", renderer.getHandler());
        DefinitionUtils.renderLastModifiedTime(renderContext, renderer);
        renderIsPublic(out, locale);
        renderIsDeprecated(out, locale);
        renderEntityComments(out, locale);
        renderEntityContextHelp(out, locale);
        ConfigDataObject config = renderer.getConfiguration();
        // A renderer with no configuration gets no configuration row at all.
        if (config != null) {
            out.write("<tr><td colspan=\"2\">");
            DefinitionUtils.renderConfiguredPropertiesAsHTML(config, false, renderContext, module, container.getPath());
            out.write("</td></tr>");
        }
        out.write("</table>");
    }

    @Override
    protected void renderEditMode(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        RendererEntity renderer = getWorkingCopy();
        ConfigDataObject config = renderer.getConfiguration();
        TabInfo general = new TabInfo("general", Constants.I18N, "general");
        // The tab list follows the configuration: with none only general is shown, otherwise
        // general and configuration, in that order.
        EditorUtils.renderTabs(renderContext, "editorContents", config == null ? Arrays.asList(general)
                : Arrays.asList(general, new TabInfo("configuration", Constants.I18N, "configuration")));
        out.append("<div class=\"tabPanelContainer\" style=\"overflow: auto\">");
        out.append("<form id=\"general\" action=\"\" accept-charset=\"UTF-8\" class=\"editorTab\" style=\"padding: 6px;\" onsubmit=\"return false\"><table>");
        renderModuleName(out, locale);
        out.write("<tr><td>");
        // The hidden _action field sends save along with the general form.
        RenderUtils.renderHidden(out, "_action", "save");
        out.write("</td></tr>");
        RenderUtils.renderTextField(out, Constants.I18N, locale, "name", "name", "50", renderer.getDisplayName(), false, true, (String[][]) null);
        renderId(out, locale);
        renderCommonFieldsForEdit(out, locale, renderer.isPublic(), renderer.isDeprecated(), renderer.getComments(), renderer.getContextHelp());
        out.write("</table></form>");
        if (config != null) {
            // setConfig must come before render, or the editor would show a configuration left
            // over from an earlier render.
            configurationEditor.setConfig(config);
            configurationEditor.render(renderContext);
        }
        out.append("</div>");
    }

    @Override
    protected void handleSaveAction(ActionContext actionContext) {
        RendererEntity renderer = getWorkingCopy();
        updateCommonFields(actionContext, renderer);
        // Only a renderer that already has a configuration takes the editor's result. One without
        // keeps none, which matches edit mode, where no configuration tab was shown.
        if (renderer.getConfiguration() != null) {
            renderer.setConfiguration(configurationEditor.getConfiguration());
        }
        // The inherited save runs only after the working copy holds the posted fields and
        // configuration.
        super.handleSaveAction(actionContext);
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        // The child configuration editor is cleaned up after the base cleanup, since this editor
        // created it and owns it.
        configurationEditor.cleanup();
    }
}
