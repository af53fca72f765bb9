/*
 * Shows and edits one unit mapping of a module, which ties a unit to a renderer id. Display mode
 * reads the original mapping and edit mode reads the working copy. Both start with the same
 * module, data source type, group and unit rows, and only the renderer id is editable. A new
 * mapping is built from the posted entityTypeId and bound to this editor's module. Validation logs
 * an error when the mapping is added twice, and saving trims the posted renderer id into the
 * working copy before the inherited save runs.
 */
package com.raldaro.wcf.portal.editors.moduleitem;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.UnitMapping;
import com.raldaro.wcf.core.module.mappings.UnitMappingImpl;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.validators.DefinitionValidator;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Editor for unit mappings: the renderer of a unit.
 */
public class UnitMappingEditor extends DefinitionEditor<UnitMapping> {

    public UnitMappingEditor(@NotNull String id, @NotNull ModuleItemEditorContainer container, @NotNull Module module) {
        super(id, container.getPath(), container, module, ModuleItemType.unitMapping);
    }

    /**
     * A new mapping of the unit posted under "entityTypeId" ("namespace:group|unit").
     */
    @Override
    @NotNull
    protected UnitMapping handleAddDefinition(@NotNull ActionContext actionContext) {
        UnitMapping unitMapping = new UnitMappingImpl(actionContext.getParameter("entityTypeId"));
        // Binds the new mapping to the module this editor was opened for.
        unitMapping.setModule(module);
        return unitMapping;
    }

    @Override
    protected DefinitionValidator<UnitMapping> getDefinitionValidator(@NotNull LogBuffer buffer) {
        return new DefinitionValidator<UnitMapping>(buffer) {
            @Override
            protected void validateDefinition(@NotNull UnitMapping mapping, @NotNull ComponentContext componentContext) {
                // The duplicate check is the only rule added here, and its message names the
                // mapping by display name.
                if (isAddedTwice(mapping)) {
                    log.error(Constants.I18N.getString(componentContext.getLocale(), "mappingExists", mapping.getDisplayName()));
                }
            }
        };
    }

    @Override
    protected String getScriptObjectName() {
        return "UnitMappingEditor";
    }

    /**
     * Shared by both modes, so the unit is always shown read-only and in the same order.
     */
    private void renderUnitRows(Writer out, Locale locale, UnitMapping unitMapping) throws IOException {
        renderModuleName(out, locale);
        ComponentUtils.renderRow(out, locale, "dataSourceType", unitMapping.getDatasourceTypeDisplayName(locale));
        ComponentUtils.renderRow(out, locale, "group", unitMapping.getGroupDisplayName(locale));
        ComponentUtils.renderRow(out, locale, "unit", unitMapping.getUnitDisplayName(locale));
    }

    @Override
    protected void renderDisplayMode(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        UnitMapping unitMapping = getOriginalDefinition();
        out.write("<table>");
        renderUnitRows(out, locale, unitMapping);
        // In display mode the renderer id is shown as stored, with no lookup of the renderer.
        ComponentUtils.renderRow(out, locale, "renderer", unitMapping.getRendererId());
        out.write("</table>");
    }

    @Override
    protected void renderEditMode(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        UnitMapping unitMapping = getWorkingCopy();
        out.append("<form id=\"general\" action=\"\" accept-charset=\"UTF-8\" style=\"padding: 6px;\" onsubmit=\"return false\"><table>");
        renderUnitRows(out, locale, unitMapping);
        // The hidden _action field sends save along with the form.
        RenderUtils.renderHidden(out, "_action", "save");
        // The field name rendererId is the parameter that handleSaveAction reads back.
        RenderUtils.renderTextField(out, Constants.I18N, locale, "renderer", "rendererId", "50", unitMapping.getRendererId(), false, true, null);
        out.write("</table></form>");
    }

    /**
     * Takes the posted renderer into the working copy, then saves it.
     */
    @Override
    protected void handleSaveAction(ActionContext actionContext) {
        // trimToEmpty turns a missing or blank value into an empty string, so the renderer id is
        // never null after a save. For example, " r1 " becomes "r1".
        getWorkingCopy().setRendererId(StringUtils.trimToEmpty(actionContext.getParameter("rendererId")));
        super.handleSaveAction(actionContext);
    }
}
