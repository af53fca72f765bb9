package com.raldaro.wcf.components.portal.wizards.generators;

import com.raldaro.wcf.components.portal.components.PortletUtils;
import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.components.portal.wizards.common.WizardContainer;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents the table dnd view generator.
 * The primary function is to create a view with the table rows configured.
 * All other properties of the view will be taken from the source view.
 */
public class TableGenerator extends Generator {
    /**
     * Taken from the source view at construction and reused for every generated view.
     */
    private String displayName;

    public TableGenerator(@NotNull View view, @NotNull TypeInfo typeInfo) {
        super(view, typeInfo);
        // Store the views original display name
        displayName = view.getDisplayName();
    }

    /**
     * Only the "rows" property is replaced; the inputObject copied by createView is left as it is.
     * An empty "rows" list throws in updateValueProperty.
     */
    @Override
    @NotNull
    public View getView(@NotNull ConfigDataObject windowConfig, @NotNull WizardContainer container, @NotNull RuntimeValue runtimeValue, @Nullable String extraPath) {
        // Create a new view with the row table component
        View view = createView(PortletUtils.ROW_TABLE_COMPONENT_INFO, container, runtimeValue);
        // Get the configuration for the table viewer
        ConfigDataObject viewConfig = view.getConfiguration();
        // Update the value property to handle the type of the runtime value. For a list this updates the first value.
        updateValueProperty(viewConfig, "rows", runtimeValue);
        // Set the views original display name
        view.setDisplayName(displayName);
        return view;
    }
}
