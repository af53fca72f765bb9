/*
 * Edits a type mapping, showing read-only rows in display mode and a three-tab form in edit mode.
 * The constructor creates a flow sub-editor and a property-mappings sub-editor and registers them
 * as child components. prepareToEdit loads the working copy's flows and its data type's properties
 * into their models. getUpdatedDefinition reads both models back into that same working copy.
 * handleSaveAction first copies the general tab's posted fields into the working copy and then
 * hands over to the inherited save.
 */
package com.raldaro.wcf.portal.editors.typemapping;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.TypeMapping;
import com.raldaro.wcf.core.module.mappings.TypeMappingImpl;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.moduleitem.DefinitionEditor;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.portal.editors.util.TabInfo;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.validators.DefinitionValidator;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Editor for type mappings: the renderer, icon and overview view of a data type, its flows and the renderers and
 * styles of its properties.
 */
public class TypeMappingEditor extends DefinitionEditor<TypeMapping> {
    /**
     * The first argument of each tab is the same as the id of the form or div that renderEditMode
     * writes for that tab.
     */
    private static final TabInfo GENERAL_TAB = new TabInfo("general", Constants.I18N, "general");
    private static final TabInfo FLOW_TAB = new TabInfo("flow", Constants.I18N, "flow");
    private static final TabInfo PROPERTIES_TAB = new TabInfo("properties", Constants.I18N, "properties");

    private final TypeMappingFlowEditor flowEditor;
    private final PropertyMappingsEditor propertyMappingsEditor;

    public TypeMappingEditor(@NotNull String id, @NotNull ModuleItemEditorContainer container, @NotNull Module module) {
        super(id, container.getPath(), container, module, ModuleItemType.typeMapping);
        // Both sub-editors are final and created once per editor. prepareToEdit refills their
        // models for each definition that is edited.
        flowEditor = new TypeMappingFlowEditor("flowEditor", this);
        addComponent(flowEditor);
        propertyMappingsEditor = new PropertyMappingsEditor(path, module);
        addComponent(propertyMappingsEditor);
    }

    /**
     * The working copy with the flows and property mappings of the sub-editors.
     */
    @Override
    public TypeMapping getUpdatedDefinition() {
        // The working copy is changed in place, not copied. The flow tree's getData also stores
        // each node's rebuilt reaction in its TypeFlow, and the property mappings come keyed by
        // property path. The cast expects the flow editor's model to be a TypeFlowTreeModel, the
        // same assumption prepareToEdit makes.
        TypeMapping typeMapping = getWorkingCopy();
        typeMapping.setFlows(((TypeFlowTreeModel) flowEditor.getModel()).getData());
        typeMapping.setPropertyMappings(propertyMappingsEditor.getPropertyMappings());
        return typeMapping;
    }

    /**
     * A new mapping of the type posted under "entityTypeId" (a list of it when "list" is posted).
     */
    @Override
    @NotNull
    protected TypeMapping handleAddDefinition(@NotNull ActionContext actionContext) {
        // "list" counts as true whenever the parameter is present, even with an empty value, and
        // as false only when it is absent. "entityTypeId" is passed on as posted, including null.
        TypeMapping typeMapping = new TypeMappingImpl(actionContext.getParameter("entityTypeId"), actionContext.getParameter("list") != null);
        typeMapping.setModule(module);
        return typeMapping;
    }

    @Override
    protected DefinitionValidator<TypeMapping> getDefinitionValidator(@NotNull LogBuffer buffer) {
        return new DefinitionValidator<TypeMapping>(buffer) {
            @Override
            protected void validateDefinition(@NotNull TypeMapping mapping, @NotNull ComponentContext componentContext) {
                // Only one rule is checked here: a mapping added twice is logged as an error,
                // using its display name in the localized "mappingExists" message.
                if (isAddedTwice(mapping)) {
                    log.error(Constants.I18N.getString(componentContext.getLocale(), "mappingExists", mapping.getDisplayName()));
                }
            }
        };
    }

    @Override
    protected void prepareToEdit(@NotNull ComponentContext componentContext) {
        // Setting the flows restarts the flow tree's node-id counter, so ids begin again at flow0.
        // The property tree is cleared and stays empty if the type registry has no such type.
        TypeMapping typeMapping = getWorkingCopy();
        ((TypeFlowTreeModel) flowEditor.getModel()).setTypeFlows(typeMapping.getFlows());
        propertyMappingsEditor.getModel().setTypeMapping(typeMapping, componentContext.getLocale());
    }

    @Override
    protected void cleanup() {
        // Only the property mappings editor is cleaned up. The flow tree's root nodes are replaced
        // the next time prepareToEdit runs.
        propertyMappingsEditor.cleanup();
    }

    @Override
    protected String getScriptObjectName() {
        return "TypeMappingEditor";
    }

    @Override
    protected void renderDisplayMode(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        // Display mode reads the original definition, so unsaved changes in the working copy are
        // not shown.
        TypeMapping typeMapping = getOriginalDefinition();
        out.write("<table>");
        renderModuleName(out, locale);
        ComponentUtils.renderRow(out, locale, "dataSourceType", typeMapping.getDatasourceTypeDisplayName(locale));
        ComponentUtils.renderRow(out, locale, "dataType", typeMapping.getDataTypeDisplayName(locale));
        ComponentUtils.renderRow(out, locale, "renderer", typeMapping.getRendererId());
        ComponentUtils.renderRow(out, locale, "icon", typeMapping.getIconId());
        ComponentUtils.renderRow(out, locale, "overviewView", typeMapping.getOverviewViewId());
        out.write("</table>");
    }

    @Override
    protected void renderEditMode(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        TypeMapping typeMapping = getWorkingCopy();
        EditorUtils.renderTabs(renderContext, "editorContents", Arrays.asList(GENERAL_TAB, FLOW_TAB, PROPERTIES_TAB));
        out.append("<div class=\"tabPanelContainer\" style=\"overflow: auto\">");
        // onsubmit returns false, so submitting the form, for example by pressing Enter in a
        // field, does not navigate the page.
        out.append("<form id=\"general\" action=\"\" accept-charset=\"UTF-8\" class=\"editorTab\"" +
                   " style=\"padding: 6px;\" onsubmit=\"return false\"><table>");
        renderModuleName(out, locale);
        ComponentUtils.renderRow(out, locale, "dataSourceType", typeMapping.getDatasourceTypeDisplayName(locale));
        ComponentUtils.renderRow(out, locale, "dataType", typeMapping.getDataTypeDisplayName(locale));
        // A hidden "_action" field with the value "save" is posted together with the general tab's
        // fields.
        RenderUtils.renderHidden(out, "_action", "save");
        // The parameter names "rendererId", "iconId" and "overviewViewId" must match the names
        // that handleSaveAction reads.
        RenderUtils.renderTextField(out, Constants.I18N, locale, "renderer", "rendererId", "50", typeMapping.getRendererId(), false, true, null);
        RenderUtils.renderTextField(out, Constants.I18N, locale, "icon", "iconId", "50", typeMapping.getIconId(), false, true, null);
        RenderUtils.renderTextField(out, Constants.I18N, locale, "overviewView", "overviewViewId", "50", typeMapping.getOverviewViewId(), false, true, null);
        out.write("</table></form>");
        // The flow and properties tabs start hidden, so the general form is the only tab visible
        // at first.
        out.append("<div id=\"flow\" class=\"editorTab\" style=\"display: none\">");
        flowEditor.render(renderContext);
        out.append("</div><div id=\"properties\" class=\"editorTab\" style=\"display: none\">");
        propertyMappingsEditor.render(renderContext);
        out.append("</div></div>");
    }

    /**
     * Takes the posted renderer, icon and overview view (blank: none) into the working copy, then saves it.
     */
    @Override
    protected void handleSaveAction(ActionContext actionContext) {
        TypeMapping typeMapping = getWorkingCopy();
        // trimToNull turns " abc " into "abc" and turns "   ", an empty string or a missing
        // parameter into null. These fields are set before the inherited save runs, so that save
        // sees them.
        typeMapping.setRendererId(StringUtils.trimToNull(actionContext.getParameter("rendererId")));
        typeMapping.setIconId(StringUtils.trimToNull(actionContext.getParameter("iconId")));
        typeMapping.setOverviewViewId(StringUtils.trimToNull(actionContext.getParameter("overviewViewId")));
        super.handleSaveAction(actionContext);
    }
}
