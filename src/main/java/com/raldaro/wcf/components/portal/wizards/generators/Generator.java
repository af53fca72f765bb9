package com.raldaro.wcf.components.portal.wizards.generators;

import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.components.portal.wizards.common.WizardContainer;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.EmbeddedQueryRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue;
import com.raldaro.wcf.core.module.view.impl.ViewImpl;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.portal.util.DefinitionUtils;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

/**
 * This abstract super class represents a common class for the generation of
 * views from source objects. This will create a new view by copying over the
 * objects of the existing view and then updating only the data object.
 */
public abstract class Generator {
    /**
     * Shared by every generator and used only to take deep copies of runtime values, so a
     * generated view never receives the instance held by this generator.
     */
    protected static final JiBXSerializer SERIALIZER = new JiBXSerializer("module", BaseRuntimeValue.class);
    protected final ConfigDataObject config;
    protected final TypeInfo typeInfo;
    /**
     * Stays null when the source view's context has no RuntimeValue under "inputObject";
     * createView then adds no DnD input to the views it builds.
     */
    protected RuntimeValue inputObjectRV = null;

    /**
     * Create a new generator object which contains the view and type information.
     * @param view The view to create the generator for.
     * @param typeInfo The type information for the dnd input.
     */
    protected Generator(@NotNull View view, @NotNull TypeInfo typeInfo) {
        this.typeInfo = typeInfo;
        // Get the configuration
        try {
            // The configuration is copied once here, so later changes to the source view are not
            // seen by this generator; createView copies it again for every view it builds.
            config = DefinitionUtils.deepCopy(view.getConfiguration());
        } catch (JiBXException e) {
            throw new IllegalStateException("Error creating deep copy of the configuration", e);
        }
        // Get the top level data object input object on which DND was initiated
        Object o = view.getContext().get("inputObject");
        // A missing value or a value of any other type is ignored rather than treated as an error.
        if (o instanceof RuntimeValue) {
            try {
                inputObjectRV = SERIALIZER.deepCopy((RuntimeValue) o);
            } catch (JiBXException e) {
                throw new IllegalStateException("Error creating deep copy of the configuration", e);
            }
        }
    }

    /**
     * <p>Returns the view based on the generators information. The parameters define:</p>
     * <ul>
     *     <li>The window level configuration</li>
     *     <li>The wizard container</li>
     *     <li>The runtime value representing the data to be set on the wizard's view.</li>
     *     <li>The optional path which relative to the view runtime value or null.</li>
     * </ul>
     * @param windowConfig The window level configuration.
     * @param container The container of the wizard view configuration.
     * @param runtimeValue The runtime value to be set on the wizard's view.
     * @param extraPath The optional correspond path which may be null.
     * @return Returns a view for the wizard to display.
     */
    @NotNull
    public abstract View getView(@NotNull ConfigDataObject windowConfig, @NotNull WizardContainer container, @NotNull RuntimeValue runtimeValue, @Nullable String extraPath);

    /**
     * This method will create a new view of the type defined by the component info
     * and then will populate this new view with the same configuration information as the
     * original view. In addition to this it will also copy the input context objects
     * and the DnD input object.
     * @param info The view info object representing the type of view to create.
     * @param container The wizard container providing the source view's context inputs.
     * @param runtimeValue The runtime value object used to determine the context input to copy.
     * @return A new view setup to display the expected runtime value.
     */
    protected View createView(@NotNull ComponentInfo info, @NotNull WizardContainer container, @NotNull RuntimeValue runtimeValue) {
        // Create a new view of the defined type
        View view = new ViewImpl(info.getId(), "nested", false);
        // Add the default time range input on the view
        view.addContextInput(ContextInputImpl.createDefaultTimeRangeInput());
        // Set the configuration from the source this permits additional settings such as units to be retained
        try {
            // Copied per view because subclasses change the view's configuration afterwards (for
            // example the "rows" or "metrics" property), and those changes must not reach config
            // or views built later.
            view.setConfiguration(DefinitionUtils.deepCopy(config));
        } catch (JiBXException e) {
            throw new IllegalStateException("Error creating deep copy of the configuration", e);
        }

        // Stays null when the runtime value is neither kind, when a query selection has no
        // parameters, or when its first parameter is not a context value; then only the default
        // time range input is added.
        ContextRuntimeValue crv = null;

        // Check if the DND object is a query selection when it is have to get the
        // embedded object query context runtime value and not the query runtime value
        if (runtimeValue instanceof QuerySelectionRuntimeValue) {
            List<?> parameters = runtimeValue.getParameters();
            if (!parameters.isEmpty()) {
                // Only the first parameter is considered; any others are ignored.
                Object rv = parameters.get(0);
                if (rv instanceof ContextRuntimeValue) {
                    crv = (ContextRuntimeValue) rv;
                }
            }
        } else if (runtimeValue instanceof ContextRuntimeValue) {
            crv = (ContextRuntimeValue) runtimeValue;
        }

        if (crv != null) {
            // Add the input based on the source view input
            ContextInput input = container.getView().getContextInputs().get(crv.getInputKey());
            // No input is added when the source view has no input under this key.
            if (input != null) {
                // The copied input keeps the source's value type and list flag but is always
                // marked required.
                view.addContextInput(new ContextInputImpl(crv.getInputKey(), input.getValueType(), input.getList(), TypedInput.Usage.required, false));
            }
        }

        // Add the dnd input property
        if (inputObjectRV != null) {
            try {
                // Copied again for each view because updateContext may change this object's
                // parameters, and that change must stay with the one view.
                view.getContext().put("inputObject", SERIALIZER.deepCopy(inputObjectRV));
            } catch (JiBXException e) {
                throw new IllegalStateException("Error creating deep copy of the dnd input", e);
            }
        }

        return view;
    }

    /**
     * Updates the property value on the viewConfig with the provided runtimeValue.
     * An embedded query value gets the runtime value as its parameter, otherwise the value is replaced.
     * @param viewConfig The view configuration object.
     * @param propertyName The property name.
     * @param runtimeValue The new runtime value for the property.
     */
    @SuppressWarnings("unchecked")
    protected static void updateValueProperty(@NotNull ConfigDataObject viewConfig, @NotNull String propertyName, @NotNull RuntimeValue runtimeValue) {
        // A null or missing property falls through to the final branch and is simply set.
        Object value = viewConfig.get(propertyName);
        if (value instanceof List) {
            // Update the first value of the DAO list
            List<?> list = (List<?>) value;
            // Only the first element is used; an empty list throws IndexOutOfBoundsException.
            value = list.get(0);
            if (value instanceof EmbeddedQueryRuntimeValue) {
                ((RuntimeValue) value).setParameters(Collections.<Object>singletonList(runtimeValue));
            } else {
                // The whole list is replaced by a one-element list, so any other elements are
                // dropped.
                viewConfig.set(propertyName, Collections.<Object>singletonList(runtimeValue));
            }
        } else if (value instanceof EmbeddedQueryRuntimeValue) {
            ((RuntimeValue) value).setParameters(Collections.<Object>singletonList(runtimeValue));
        } else {
            viewConfig.set(propertyName, runtimeValue);
        }
    }


    /**
     * Updates the DND context property by updating it or adding it to the provided view.
     * This property is configured such the input object remains relative to the windows data model.
     * @param runtimeValue The new runtime value to replace the old context variable with.
     * @param view The view to share the new context with.
     */
    protected static void updateContext(@NotNull RuntimeValue runtimeValue, @NotNull View view) {
        // Get the DND context object to update later which may a Context Runtime Value or an Embedded Query runtime value
        RuntimeValue value = (RuntimeValue) view.getContext().get("inputObject");
        // An embedded query keeps its own query and only has its parameters replaced; a missing
        // inputObject or any other value is overwritten directly.
        if (value instanceof EmbeddedQueryRuntimeValue) {
            EmbeddedQueryRuntimeValue rv = (EmbeddedQueryRuntimeValue) value;
            rv.setParameters(Collections.<Object>singletonList(runtimeValue));
        } else {
            view.getContext().put("inputObject", runtimeValue);
        }
    }
}
