/*
 * Builds the body of the new-unit-mapping dialog: a hidden "add" action and one select of units.
 * The units come from every registered namespace that is a Units namespace, walking its types as
 * unit groups and each group's instances as units. Units that isMapped already reports are left
 * out, so the select offers only units still free to map, and it is empty when all are mapped.
 */
package com.raldaro.wcf.portal.editors.dialogs;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasource.units.Units;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.Constants;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog that starts a new unit mapping: as {@link NewTypeMapping}, with the units of the unit namespaces, each by the
 * id "namespace:group|unit" that a unit mapping takes.
 */
public class NewUnitMapping extends NewTypeMapping {

    public NewUnitMapping(@NotNull String parentPath) {
        super(parentPath, "newUnitMapping");
    }

    @Override
    protected ModuleItemType getItemType() {
        return ModuleItemType.unitMapping;
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        RenderUtils.renderHidden(out, "_action", "add");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "unit", "entityTypeId");
        out.write(" <select name=\"entityTypeId\">");
        for (Namespace namespace : TypeRegistry.getNamespaces()) {
            if (namespace instanceof Units) {
                for (Type group : namespace.getTypes()) {
                    for (DataObject unit : group.getInstances()) {
                        // The label is read for the request's locale and is also used to build the
                        // option value, so the id follows whatever getLabel returns for that
                        // locale.
                        String label = unit.getLabel(locale, null);
                        // For example, a group qualified as "units:length" and a unit labelled
                        // "km" give the value "units:length|km".
                        String id = group.getQualifiedName() + '|' + label;
                        if (!isMapped(id)) {
                            // The visible text uses the group's simple name, so the example above
                            // reads "length: km".
                            renderOption(out, id, group.getName() + ": " + label);
                        }
                    }
                }
            }
        }
        out.write("</select>");
    }
}
