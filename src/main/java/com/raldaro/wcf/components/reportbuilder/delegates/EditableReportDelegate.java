package com.raldaro.wcf.components.reportbuilder.delegates;

import com.raldaro.wcf.components.portal.data.CustomizablePortlet;
import com.raldaro.wcf.components.portal.data.DataPortletEditor;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A report builder delegate whose window control "Edit properties..." opens an editor of its own (the title page's,
 * a header's or a footer's): the editor is the child DataPortletEditor.ID, made on first use and dropped by
 * resetEditor. It has no outputs of its own to offer, no preview and no flow.
 */
public abstract class EditableReportDelegate<T extends ViewComponent> extends DefaultReportDelegate<T> implements CustomizablePortlet {
    private DataPortletEditor editor;

    protected EditableReportDelegate(@NotNull T viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }

    /** Makes this delegate's editor. */
    @NotNull
    protected abstract DataPortletEditor createEditor();

    @Override
    public Component getComponent(@NotNull String componentId) {
        if (DataPortletEditor.ID.equals(componentId)) {
            if (editor == null) {
                editor = createEditor();
            }
            return editor;
        }
        return super.getComponent(componentId);
    }

    @NotNull
    public Set<OutputType> getSupportedOutputTypes() {
        return EnumSet.noneOf(OutputType.class);
    }

    public boolean canEdit() {
        return true;
    }

    public boolean canPreview() {
        return false;
    }

    public boolean hasFlow() {
        return false;
    }

    public void resetEditor() {
        editor = null;
    }
}
