/*
 * Window properties dialog for the complex layout editors; it adds nothing to
 * AbstractWindowProperties and hands the layout editor on as the composite view editor whose
 * working copy supplies the window.
 */
package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.portal.editors.configuration.ConfigurationEditor;
import com.raldaro.wcf.portal.editors.context.ContextEditor;

import org.jetbrains.annotations.NotNull;

/**
 * The window properties dialog of the complex layout editors.
 */
public class WindowProperties extends AbstractWindowProperties {

    public WindowProperties(@NotNull ComplexLayoutEditor layoutEditor, @NotNull ContextEditor contextEditor,
                            @NotNull ConfigurationEditor configurationEditor) {
        super(layoutEditor, contextEditor, configurationEditor);
    }
}
