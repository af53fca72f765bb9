/*
 * Wraps a view-properties editor in a dialog whose submit is handled by Portal.saveViewProperties.
 * The editor is created with this dialog's path, and both rendering and child-component lookup go
 * to it. updateView passes the submitted view straight to the editor and returns its result.
 */
package com.raldaro.wcf.portal.dialogs;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditViewPropertiesDialog extends Dialog implements Container {
    private static final String[][] ATTRS = new String[][] { { "onsubmit", "return Portal.saveViewProperties(this)" } };
    private final ViewPropertiesEditor editor;

    public EditViewPropertiesDialog(@Nullable String parentPath, @Nullable String id, @Nullable I18n i18n, @Nullable String titleKey, @NotNull View componentView) {
        // The fifth argument is the parent path prefixed with "/fragment".
        super(parentPath, id, i18n, titleKey, "/fragment" + parentPath, ATTRS);

        editor = new ViewPropertiesEditor(path, componentView, titleKey);
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        editor.render(renderContext);
    }

    @Override
    public @Nullable Component getComponent(@NotNull String componentId) {
        // Only the editor's own id resolves; any other id yields null.
        if (editor.getId().equals(componentId))
            return editor;

        return null;
    }

    public boolean updateView(@NotNull ComponentContext componentContext, @NotNull View inputView) {
        return editor.updateView(componentContext, inputView);
    }
}
