package com.raldaro.wcf.components.portal.wizards.generators;

import com.raldaro.wcf.components.keyvalue.KeyValueComponent;
import com.raldaro.wcf.components.label.Label;
import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.components.portal.wizards.common.WizardContainer;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents the label and key value dnd view generator.
 * The primary function is to create a view with the label or key value component configured.
 * All other properties of the view will be taken from the source view.
 */
public class PropertyViewerGenerator extends Generator {
    /**
     * Taken from the source view at construction and reused for every generated view.
     */
    private String displayName;
    private ComponentInfo info;

    /**
     * The component type is chosen once from the copied configuration's namespace: names ending in
     * "wcf.label" give a label, all others a key value component.
     */
    public PropertyViewerGenerator(@NotNull View view, @NotNull TypeInfo typeInfo) {
        super(view, typeInfo);
        // Store the views original display name
        displayName = view.getDisplayName();
        // Use the label component for label views, otherwise the key value component
        info = config.getNamespace().endsWith("wcf.label") ? Label.INFO : KeyValueComponent.INFO;
    }

    /**
     * extraPath is set on the caller's runtime value itself, before createView reads it to find
     * the context input.
     */
    @Override
    @NotNull
    public View getView(@NotNull ConfigDataObject windowConfig, @NotNull WizardContainer container, @NotNull RuntimeValue runtimeValue, @Nullable String extraPath) {
        // Set the extra path on the data object runtime value
        if ((extraPath != null) && (runtimeValue instanceof DataObjectRuntimeValue)) {
            ((DataObjectRuntimeValue) runtimeValue).setExtraPath(extraPath);
        }
        // Create a new view of the chosen component type
        View view = createView(info, container, runtimeValue);
        // Add the runtime value to the context of the new view
        view.getContext().put("inputObject", runtimeValue);
        // Restores the source view's display name on every generated view.
        view.setDisplayName(displayName);
        return view;
    }
}
