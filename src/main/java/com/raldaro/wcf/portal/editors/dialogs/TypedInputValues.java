package com.raldaro.wcf.portal.editors.dialogs;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.editors.inputseditor.InputValuesEditor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Asks for the input values with which a definition is tested; submitting runs the editor's test
 * action, or its PDF test.
 */
public class TypedInputValues extends Dialog implements Container {
    private static final Log LOG = LogFactory.getLog(TypedInputValues.class);

    private final InputValuesEditor inputValuesEditor;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    private final List<TypedInput> inputs = new ArrayList<TypedInput>();
    private boolean pdf;

    public TypedInputValues(@NotNull String parentPath) {
        super(parentPath, "typedInputValues", Constants.I18N, "testInputs", null,
              new String[][]{{"onsubmit", "return DefinitionsTab.submitAndRefresh(this, '" + parentPath + "')"}});
        inputValuesEditor = new InputValuesEditor(path, "inputValues");
    }

    /** Asks for values of the inputs; values given before are kept for inputs of the same name. */
    public void setInputs(@NotNull ComponentContext componentContext, @NotNull Collection<? extends TypedInput> inputs,
                          @NotNull Module module) {
        this.inputs.clear();
        this.inputs.addAll(inputs);
        Set<String> names = new LinkedHashSet<String>();
        for (TypedInput input : inputs) {
            names.add(input.getName());
        }
        values.keySet().retainAll(names);
        inputValuesEditor.setInputs(componentContext, inputs, values, module);
    }

    /** Whether the test is run as a PDF. */
    public void setPdf(boolean pdf) {
        this.pdf = pdf;
    }

    /** The names of the required inputs that have no value yet. */
    @NotNull
    public Set<String> getUnspecifiedInputs() {
        Set<String> unspecified = new LinkedHashSet<String>();
        for (TypedInput input : inputs) {
            if (input.getUsage() == TypedInput.Usage.required && values.get(input.getName()) == null) {
                unspecified.add(input.getName());
            }
        }
        return unspecified;
    }

    /** The values as given, runtime values unevaluated. */
    @NotNull
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    /** The values with the runtime values evaluated; a value that fails to evaluate is left out. */
    @NotNull
    public Map<String, Object> getEvaluatedValues(@NotNull ComponentContext componentContext) {
        Map<String, Object> evaluated = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            evaluated.put(e.getKey(), evaluate(e.getValue(), componentContext));
        }
        return evaluated;
    }

    /** The evaluated values in the order of the inputs, null for an input without a value. */
    @NotNull
    public List<Object> getEvaluatedValuesAsList(@NotNull ComponentContext componentContext) {
        List<Object> evaluated = new ArrayList<Object>(inputs.size());
        for (TypedInput input : inputs) {
            evaluated.add(evaluate(values.get(input.getName()), componentContext));
        }
        return evaluated;
    }

    private static Object evaluate(Object value, ComponentContext componentContext) {
        if (value instanceof RuntimeValue) {
            try {
                return ((RuntimeValue) value).getValue(componentContext);
            } catch (RuntimeValueException e) {
                LOG.warn("test input value could not be evaluated", e);
                return null;
            }
        }
        return value;
    }

    @Override
    public Component getComponent(@NotNull String id) {
        return inputValuesEditor.getId().equals(id) ? inputValuesEditor : null;
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        RenderUtils.renderHidden(renderContext.getOut(), "_action", pdf ? "testPdf" : "testResults");
        inputValuesEditor.render(renderContext);
    }
}
