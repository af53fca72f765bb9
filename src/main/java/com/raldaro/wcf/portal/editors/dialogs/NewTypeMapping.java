/*
 * Builds the dialog for a new type mapping. filterByModule first records the ids of the module's
 * existing definitions of the item type. Rendering then offers each type of each TypeRegistry
 * namespace as a select option, skipping taken ones, and adds a list checkbox. The protected
 * constructor, getItemType, isMapped and renderOption let a subclass supply another id and item
 * type.
 */
package com.raldaro.wcf.portal.editors.dialogs;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog that starts a new type mapping: the data type (its qualified name) is chosen under "entityTypeId", "list"
 * maps a list of it, and both are posted with the "add" action to the handler. Types the module maps already are left out.
 */
public class NewTypeMapping extends Dialog {
    /**
     * Holds the ids of the definitions already present. It is refilled on each filterByModule call
     * and read only while rendering.
     */
    private final Set<String> mappedIds = new HashSet<String>();

    public NewTypeMapping(@NotNull String parentPath) {
        this(parentPath, "newTypeMapping");
    }

    protected NewTypeMapping(@NotNull String parentPath, @NotNull String id) {
        super(parentPath, id, Constants.I18N, id, null,
              new String[][]{{"onsubmit", "return DefinitionsTab.submitAndRefresh(this, '" + parentPath + "')"}});
    }

    /**
     * Leaves out what the module maps already (null: nothing).
     */
    public void filterByModule(@Nullable Module module) {
        // The set is cleared first so that ids from a previously filtered module do not linger.
        // With null, the set stays empty and every type is offered.
        mappedIds.clear();
        if (module != null) {
            Collection<Definition> mappings = module.getDefinitions(getItemType());
            for (Definition mapping : mappings) {
                mappedIds.add(mapping.getId());
            }
        }
    }

    protected ModuleItemType getItemType() {
        return ModuleItemType.typeMapping;
    }

    protected boolean isMapped(@NotNull String id) {
        return mappedIds.contains(id);
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        RenderUtils.renderHidden(out, "_action", "add");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "dataType", "entityTypeId");
        out.write(" <select name=\"entityTypeId\">");
        for (Namespace namespace : TypeRegistry.getNamespaces()) {
            for (Type type : namespace.getTypes()) {
                String id = type.getQualifiedName();
                // A type is left out only when both its qualified name and that name with '*'
                // appended are mapped. For example, if only "T" is mapped, "T" is still offered
                // because "T*" is not mapped.
                if (!isMapped(id) || !isMapped(id + '*')) {
                    renderOption(out, id, TypeUtils.getTypeDisplayName(type, locale));
                }
            }
        }
        out.write("</select> <input type=\"checkbox\" name=\"list\"/>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "list", "list");
    }

    /**
     * Both the value and the label are HTML-escaped, so any special characters in a qualified name
     * or display name appear literally in the option.
     */
    protected static void renderOption(@NotNull Writer out, @NotNull String id, @NotNull String label) throws IOException {
        out.append("<option value=\"").append(StringEscapeUtils.escapeHtml(id)).append("\">")
           .append(StringEscapeUtils.escapeHtml(label)).append("</option>");
    }
}
