package com.raldaro.wcf.components.portal.wizards.generators;

import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.components.portal.wizards.common.WizardContainer;
import com.raldaro.wcf.components.portal.wrapper.PortletWrapper;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.util.ComponentUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents the portlet dnd view generator.
 * The primary function is to create a view with the portlet configured.
 * All other properties of the view will be taken from the source view.
 */
public class ViewGenerator extends Generator {

    /**
     * getTypeInfo is static because it must run before the super constructor call.
     */
    public ViewGenerator(@NotNull View view, @NotNull TypeInfo typeInfo) {
        super(view, getTypeInfo(view, typeInfo));
    }

    /**
     * extraPath is set on the caller's runtime value itself, before createView uses it.
     */
    @Override
    @NotNull
    public View getView(@NotNull ConfigDataObject windowConfig, @NotNull WizardContainer container, @NotNull RuntimeValue runtimeValue, @Nullable String extraPath) {
        // Set the extra path on the data object runtime value
        if ((extraPath != null) && (runtimeValue instanceof DataObjectRuntimeValue)) {
            ((DataObjectRuntimeValue) runtimeValue).setExtraPath(extraPath);
        }

        // Create a new view with Portlet.wcf.viewer
        View view = createView(PortletWrapper.INFO, container, runtimeValue);
        // Update the context of the view
        updateContext(runtimeValue, view);
        // Get the configuration for the portlet viewer
        ConfigDataObject viewConfig = view.getConfiguration();
        // Get the referenced view mainly to get the decoration data object
        View referencedView = getReferencedView(viewConfig);
        // The window decoration changes only when the referenced view resolves and has an initial
        // decoration; otherwise it is left as it was.
        if (referencedView != null) {
            ConfigDataObject d = ComponentUtils.getInitialPortletDecoration(referencedView);
            if (d != null) {
                container.setWindowDecoration(windowConfig, d);
            }
        }
        return view;
    }

    /**
     * Uses the value type of the referenced view's primary context input and keeps the list flag
     * of the given type info. Falls back to the given type info when the reference is not found or
     * no input or type is available.
     */
    @NotNull
    private static TypeInfo getTypeInfo(@NotNull View view, @NotNull TypeInfo typeInfo) {
        // Get the configuration of the source view
        ConfigDataObject config = view.getConfiguration();
        // Get the referenced view to get the type of its primary context input
        View referencedView = getReferencedView(config);
        if (referencedView != null) {
            ContextInput input = referencedView.getPrimaryContextInput();
            if (input != null) {
                Type type = input.getValueType();
                if (type != null) {
                    return new TypeInfo(type, typeInfo.isList());
                }
            }
        }
        return typeInfo;
    }

    /**
     * Returns null when the referenced definition is not found. The assert only runs when
     * assertions are enabled; without it a missing "view" entry fails on getEntity instead.
     */
    private static View getReferencedView(ConfigDataObject config) {
        // Get the view reference from the configuration
        ViewReference ref = (ViewReference) config.get("view");
        assert ref != null : "The view reference must not be null";
        try {
            return ref.getEntity();
        } catch (DefinitionNotFoundException e) {
            // The referenced view could not be found
            return null;
        }
    }

}
