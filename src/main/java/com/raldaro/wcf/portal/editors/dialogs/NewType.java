/*
 * Builds the dialog for a new module type, with a text field for the name and a type selector for
 * the super type that accepts only StdType instances. The dialog is a container for the selector,
 * so component lookups under it resolve to the selector. The handler reads the choice back through
 * getSelectedType. Switching to a different module clears the selection.
 */
package com.raldaro.wcf.portal.editors.dialogs;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.datasupport.wcfdo.StdType;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.editors.util.TypeSelector;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog that starts a new type of the module: its name is posted under "name" with the "add" action to the type
 * handler, which reads the chosen super type from here.
 */
public class NewType extends Dialog implements Container {
    private final TypeSelector typeSelector;
    @Nullable
    private Module module;

    public NewType(@NotNull String parentPath) {
        super(parentPath, "newType", Constants.I18N, "newType", null,
              new String[][]{{"onsubmit", "return DefinitionsTab.submitAndRefresh(this, '" + parentPath + "')"}});
        typeSelector = new TypeSelector(path, new Filter<Type>() {
            public boolean accept(Type type) {
                return type instanceof StdType;
            }
        });
    }

    /**
     * A new module starts with no super type chosen.
     */
    public void setModule(@Nullable Module module) {
        // This is an identity comparison: setting the same module again keeps the current choice,
        // while any other module, including null, clears it.
        if (module != this.module) {
            typeSelector.setSelectedType(null, null);
        }
        this.module = module;
    }

    @Nullable
    public Type getSelectedType() {
        return typeSelector.getSelectedType();
    }

    /**
     * Every component id resolves to the selector, whatever its value, because the selector is the
     * dialog's only child.
     */
    public Component getComponent(@NotNull String componentId) {
        return typeSelector;
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        // The handler reads the field named "name" and the action "add"; the label is bound to
        // that same field name.
        RenderUtils.renderHidden(out, "_action", "add");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "name", "name");
        out.write(" <input type=\"text\" name=\"name\"/>");
        typeSelector.render(renderContext);
    }
}
