/*
 * Edits a Type value by delegating to one TypeSelector child component, which is created in init
 * under this editor's path. The body render, the inline editor, validation and getValue all read
 * or write that selector's selected type, so init must run before any of them. The inline editor
 * does not write HTML. It sends the selector table's path and filter form path as a JSON header
 * and writes a script call that starts the client-side combo box for the parent id.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;
import com.raldaro.wcf.portal.editors.util.TypeSelector;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * Type editor for Types themselves,
 * renders the type with a {@link TypeSelector}.
 */
public class DataObjectTypeEditor extends AbstractTypeEditor<Type> {
    /**
     * Created once by the first init call and reused after that. It is null until then.
     */
    private TypeSelector typeSelector;

    public DataObjectTypeEditor() {
        super("dataObjectType");
    }

    @Override
    public void init(@NotNull String parentPath, Type currentType, @NotNull TriState currentList) {
        super.init(parentPath, currentType, currentList);

        // The null check keeps one selector across repeated init calls, so its selection and table
        // state carry over. Its path is fixed by the first init, even if later calls pass another
        // parent path.
        if (typeSelector == null) {
            typeSelector = new TypeSelector(path, null);
        }
    }

    @Override
    public Component getComponent(@NotNull String componentId) {
        // Every component id resolves to the selector, whatever id is asked for. Before init this
        // returns null.
        return typeSelector;
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        // The current value is pushed into the selector before each render, so the widget shows
        // valueToRender and not a stale selection.
        typeSelector.setSelectedType(valueToRender, renderContext);
        typeSelector.render(renderContext);
    }

    @Override
    public void renderInlineEditor(@NotNull String parentId, @NotNull FragmentContext fragmentContext) throws IOException {
        typeSelector.setSelectedType(valueToRender, fragmentContext);

        // Builds, for example, {"options": { "tablePath": "<table path>", "filterPath": "<form
        // path>", "enableFiltering": true}}. The sequence of appends closes each string value
        // before the next key.
        StringBuilder sb = new StringBuilder(64);
        sb.append("{\"options\": {");
        sb.append(" \"tablePath\": \"").append(typeSelector.getTable().getPath());
        FilterForm form = typeSelector.getTable().getFilterForm();
        // The selector's table is expected to carry a filter form. With assertions disabled, a
        // null form fails on the next line instead.
        assert form != null;
        sb.append("\", \"filterPath\": \"").append(form.getPath());
        sb.append("\", \"enableFiltering\": true");
        sb.append("}}");

        fragmentContext.addHeader("X-JSON", sb.toString());

        Writer out = fragmentContext.getOut();
        // The script argument is the parent id given by the caller, not this editor's guid.
        out.append("DynamicComboxEditor.initialize('").append(parentId).append("');\n");
    }

    @Override
    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
        Type selectedType = typeSelector.getSelectedType();
        // A missing selection is the only condition reported. Any selected type passes.
        if (selectedType == null) {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "typeNotSelected"));
        }
    }

    @Override
    public Type getValue(@NotNull ComponentContext componentContext) {
        // Returns whatever the selector holds. This is null if nothing was selected and validate
        // was not run first.
        return typeSelector.getSelectedType();
    }

}
