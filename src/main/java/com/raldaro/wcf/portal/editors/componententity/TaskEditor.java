/*
 * Edits task definitions through the component entity editor, adding task-specific creation,
 * display, edit tabs and saving. A new task is built from the entityTypeId request parameter, gets
 * a root configuration when one is registered for its component, and starts with a timeRange
 * context input. Display mode renders the original definition read-only. Edit mode renders the
 * working copy in tabs, adding the configuration tab only when the task has a configuration and
 * the flow tab only when its component has actions. Saving copies the edited context,
 * configuration, global generated context mappings and flow onto the working copy, then lets the
 * parent finish.
 */
package com.raldaro.wcf.portal.editors.componententity;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.task.TaskImpl;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.portal.editors.util.TabInfo;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.DefinitionUtils;
import com.raldaro.wcf.portal.validators.DefinitionValidator;
import com.raldaro.wcf.portal.validators.task.TaskValidator;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor for tasks. Modifying a task is just like modifying a component entity, but with the added context editor.
 */
public class TaskEditor extends ComponentEntityEditor<Task> {

    public TaskEditor(@NotNull String id, @NotNull ModuleItemEditorContainer container, @NotNull Module module) {
        // The container's path is used as this editor's parent path, with the item type fixed to
        // task.
        super(id, container.getPath(), container, module, ModuleItemType.task, false);
    }

    @Override
    public Task getUpdatedDefinition() {
        final Task task = super.getUpdatedDefinition();

        // Here the edited flow is always set, whereas handleSaveAction sets it only when the
        // component has actions.
        task.setFlow(getEditedFlow());

        return task;
    }

    @Override
    @Nullable
    public ComponentInfo getComponentInfo() {
        // Resolved from the current definition's component id on every call; nullable, so callers
        // check before use.
        return ComponentManager.getTaskComponentInfo(getCurrentDefinition().getComponentId());
    }

    @Override
    public boolean checkCopy(Task task, ComponentContext componentContext) {
        if (!super.checkCopy(task, componentContext)) {
            return false;
        }

        // The flow is checked only after the parent's checks have passed.
        return checkFlowForCopy(task.getFlow(), task, module, componentContext);
    }

    @Override
    @NotNull
    protected Task handleAddDefinition(@NotNull ActionContext actionContext) {
        final String componentId = actionContext.getParameter("entityTypeId");
        // Checked only when assertions are enabled; otherwise a null id reaches TaskImpl.
        assert componentId != null : "invalid assumption that entityTypeId parameter is not null";
        final Task task = new TaskImpl(componentId);
        task.setModule(module);

        // The type name is "task." plus the component id, e.g. "report" gives "task.report". With
        // no root type the task gets no configuration, which later hides the config tab and skips
        // saving configuration.
        final ConfigType rootType = ConfigTypeRegistry.getType("task." + componentId, "Root");
        if (rootType != null) {
            task.setConfiguration(new ConfigDataObjectImpl(rootType));
        }

        final Map<String, ContextInput> contextInputs = task.getContextInputs();
        // Every new task starts with the default timeRange context input.
        contextInputs.put("timeRange", ContextInputImpl.createDefaultTimeRangeInput());
        return task;
    }

    @Override
    protected String getScriptObjectName() {
        // Name of the client-side script object created for this editor.
        return "TaskEditor";
    }

    @Override
    protected DefinitionValidator<Task> getDefinitionValidator(@NotNull LogBuffer buffer) {
        return new TaskValidator(buffer);
    }

    @Override
    protected void renderDisplayMode(RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();
        final String actionPath = this.container.getPath();
        // Uses the original definition, so unsaved edits in the working copy are not shown.
        final Task task = getOriginalDefinition();
        out.write("<table>");

        // Looked up from this task's own component id, and may be null; the component row then
        // shows the localized "unknown".
        final ComponentInfo componentInfo = ComponentManager.getTaskComponentInfo(task.getComponentId());
        renderModuleName(out, locale);
        renderDefinitionName(out, locale);
        ComponentUtils.renderRow(out, locale, "component", componentInfo == null ? Constants.I18N.getString(locale,
                "unknown") : componentInfo.getDisplayName(locale));
        DefinitionUtils.renderFullyQualifiedId(renderContext, task);
        DefinitionUtils.renderLastModifiedTime(renderContext, task);
        renderIsPublic(out, locale);
        renderIsDeprecated(out, locale);
        renderEntityComments(out, locale);
        renderEntityContextHelp(out, locale);
        DefinitionUtils.renderContextInputsAsHTML(task.getContextInputs(), renderContext, module, actionPath);
        DefinitionUtils.renderContextInRowAsHTML(task.getContext(), module, actionPath, renderContext);
        out.write("</table>");

        // Generated context, configuration and flow sections are written after the table closes.
        DefinitionUtils.renderGlobalGCMappings(renderContext, task.getGlobalGeneratedContextMappings(), componentInfo);
        final ConfigDataObject config = task.getConfiguration();
        if (config != null) {
            DefinitionUtils.renderConfiguredPropertiesAsHTML(config, false, renderContext, module, actionPath);
        }
        DefinitionUtils.renderFlowAsHTML(renderContext, task, componentInfo, actionPath);
    }

    @Override
    protected void renderEditMode(RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();
        final Task task = getWorkingCopy();

        final ConfigDataObject config = task.getConfiguration();
        // Tabs are listed as general, context, config, flow; the panels below are rendered in the
        // same order.
        final List<TabInfo> tabs = new ArrayList<TabInfo>();
        tabs.add(GENERAL_TAB);
        tabs.add(CONTEXT_TAB);
        if (config != null) {
            tabs.add(CONFIG_TAB);
        }

        final ComponentInfo componentInfo = getComponentInfo();
        // The flow tab needs known component info that declares at least one action.
        final boolean hasActions = componentInfo != null && !componentInfo.getActions().isEmpty();
        if (hasActions) {
            tabs.add(FLOW_TAB);
        }

        EditorUtils.renderTabs(renderContext, "editorContents", tabs);// render tabs
        out.append("<div class=\"tabPanelContainer\" style=\"overflow: auto\">");
        renderGeneralForm(out, locale, task, componentInfo);
        renderContextTab(renderContext);
        if (config != null) {
            // The configuration is set before rendering so the editor shows the working copy's
            // data.
            this.configurationEditor.setConfig(config);
            this.configurationEditor.render(renderContext);
        }
        if (hasActions) {
            out.append("<div id=\"flow\" class=\"editorTab\" style=\"display: none\">");
            // Flow data is set from the working copy's flow before the flow editor renders.
            setFlowData(task.getFlow(), componentInfo);
            this.flowEditor.render(renderContext);
            out.write("</div>");
        }
        out.append("</div>");
    }

    /**
     * Renders the editable form when editing
     *
     * @param out           the writer
     * @param locale        the locale to use
     * @param task          the task being edited
     * @param componentInfo the component info that specifies the component used by the task
     * @throws IOException if unable to write output
     */
    private void renderGeneralForm(Writer out, Locale locale, Task task, @Nullable ComponentInfo componentInfo) throws IOException {
        final String displayName = task.getDisplayName();
        final String comments = task.getComments();
        final String contextHelp = task.getContextHelp();
        final boolean isPublic = task.isPublic();
        final boolean deprecated = task.isDeprecated();

        out.append("<form id=\"general\" action=\"\" accept-charset=\"UTF-8\" class=\"editorTab\"" +
                " style=\"padding: 6px;\" onsubmit=\"return false\"><table>");
        renderModuleName(out, locale);
        out.append("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "component");
        out.append("</td><td>");
        final String componentDisplayName;
        if (componentInfo == null) {
            componentDisplayName = Constants.I18N.getString(locale, "unknown");
        } else {
            componentDisplayName = componentInfo.getDisplayName(locale);
        }
        out.write(StringEscapeUtils.escapeHtml(componentDisplayName));
        // Hidden field making save the form's default action.
        RenderUtils.renderHidden(out, "_action", "save"); // set default action to save
        out.write("</td></tr>");
        RenderUtils.renderTextField(out, Constants.I18N, locale, "name", "name", "50", displayName, false, true,
                (String[][]) null);
        renderId(out, locale);
        renderCommonFieldsForEdit(out, locale, isPublic, deprecated, comments, contextHelp);
        out.write("</table></form>");
    }

    @Override
    protected void handleSaveAction(ActionContext actionContext) {
        final Task task = getWorkingCopy();
        updateCommonFields(actionContext, task);

        // context
        final Map<String, ContextInput> contextInputs = this.contextInputsEditor.getContextInputs();
        // The context inputs collected by the editor replace the task's own.
        task.setContextInputs(contextInputs);

        task.setContextEntries(this.contextEditor.getContextEntries());

        // config
        if (task.getConfiguration() != null) {
            // Configuration is saved only for a task that already has one; a task created without
            // a root type never gains one here.
            final ConfigDataObject config = this.configurationEditor.getConfiguration();
            task.setConfiguration(config);
        }

        // generated context
        task.setGlobalGeneratedContextMappings(this.globalGeneratedContextMappings);

        // flow
        final ComponentInfo componentInfo = getComponentInfo();
        // Same condition as the flow tab, so a flow is saved only when that tab was shown.
        if (componentInfo != null && !componentInfo.getActions().isEmpty()) {
            task.setFlow(getEditedFlow());
        }

        // The parent's save runs last, after every field has been copied onto the working copy.
        super.handleSaveAction(actionContext);
    }
}
