/*
 * Adds named, ordered inputs to a function definition and turns positional argument lists into
 * script bindings. Inputs live in one map keyed by name that preserves insertion order, and that
 * map backs the read-only views, the inputs property, loadProperties copies and getInputType.
 * getBindings pairs each name from the given set with the value at the same list position, so the
 * caller's set order decides which value goes to which name.
 */
package com.raldaro.wcf.core.module.function.impl;

import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.FunctionType;
import com.raldaro.wcf.core.module.FunctionWithInputs;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.function.FunctionInput;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.SimpleBindings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Used to share code between the FunctionWithInputs subclasses
 */
public abstract class AbstractFunctionWithInputs extends AbstractFunction implements FunctionWithInputs {
    private static final Log LOG = LogFactory.getLog(AbstractFunctionWithInputs.class);

    /**
     * LinkedHashMap keeps the order inputs were added; re-adding an existing name replaces its
     * input but keeps its original position.
     */
    protected final Map<String, TypedInput> inputs = new LinkedHashMap<>();


    protected AbstractFunctionWithInputs(@NotNull final FunctionType functionType, @NotNull final Type valueType) {
        super(functionType, valueType);
    }

    @Override
    @NotNull
    public Collection<TypedInput> getInputs() {
        // Read-only views of the map rather than copies, so they reflect later changes to the
        // inputs.
        return Collections.unmodifiableCollection(inputs.values());
    }

    @Override
    public Set<String> getInputNames() {
        return Collections.unmodifiableSet(inputs.keySet());
    }

    @Override
    public void setInputs(final Map<String, TypedInput> inputs) {
        // Replaces all inputs with the given map's entries, keyed by that map's keys rather than
        // each input's name, in that map's iteration order.
        this.inputs.clear();
        this.inputs.putAll(inputs);
    }

    @Override
    @Nullable
    public Type getInputType() {
        // A single type is reported only for exactly one input whose list flag is FALSE; zero
        // inputs, two or more, or a list flag of TRUE or any other state give null.
        if (inputs.size() == 1) {
            final TypedInput input = inputs.values().iterator().next();
            if (input.getList() == TriState.FALSE) {
                return input.getValueType();
            }
        }
        return null;
    }

    @Override
    @NotNull
    public Bindings getBindings(final Set<String> inputNames, @NotNull final List<?> inputValues, final Locale language) {
        final int numExpectedInputs = inputNames.size();
        final int numActualInputs = inputValues.size();

        // Example: three names and two values log a warning and bind only the first two names; two
        // names and three values bind both names and drop the third value.
        int numBindings = numExpectedInputs;
        if (numActualInputs < numExpectedInputs) {
            LOG.warn("expected " + numExpectedInputs + " parameters(s) but " +
                    "there was provided only " + numActualInputs + " parameter(s), " +
                    "passing fewer parameters than expected by the function, id=" +
                    getFullyQualifiedId());
            numBindings = numActualInputs;
        } else if (numActualInputs > numExpectedInputs) {
            LOG.warn("expected " + numExpectedInputs + " parameters(s) but " +
                    "there was provided " + numActualInputs + " parameter(s), " +
                    "extra parameters will be ignored");
        }

        final Bindings bindings = new SimpleBindings();
        final Iterator<String> inputNameIter = inputNames.iterator();
        for (int i = 0; i < numBindings; i++) {
            final String name = inputNameIter.next();
            final Object value = inputValues.get(i);
            // A runtime value is logged as an error but still bound unchanged.
            if (value instanceof RuntimeValue) {
                LOG.error("for the \"" + name + "\" input, a Runtime Value has been "
                        + "incorrectly provided. They should be evaluated before being "
                        + "passed to functions. Function Id= " + getFullyQualifiedId() + "RV: " +
                        ((RuntimeValue) value).getLongSummary(language));
            }
            bindings.put(name, value);
        }
        return bindings;
    }

    @Override
    public void loadProperties(final Definition definition) {
        super.loadProperties(definition);
        final AbstractFunctionWithInputs sourceFunction = (AbstractFunctionWithInputs) definition;
        // After the base copy the map is emptied and refilled with the source's entries; the input
        // objects themselves are shared, not cloned.
        inputs.clear();
        inputs.putAll(sourceFunction.inputs);
    }

    @Override
    protected Object get(@NotNull final Property property, @Nullable final Locale language, final SpecificTimeRange specificTimeRange) {
        final String name = property.getName();
        if ("inputs".equals(name)) {
            // A fresh list, so callers can change it without affecting the map.
            return new ArrayList<>(inputs.values());
        }
        return super.get(property, language, specificTimeRange);
    }

    protected void addInput(final Object input) {
        // Throws ClassCastException unless the object is a FunctionInput.
        final FunctionInput scriptInput = (FunctionInput) input;
        inputs.put(scriptInput.getName(), scriptInput);
    }
    protected Iterator<TypedInput> iterateInputs() {
        // Iterates the live map values in insertion order.
        return inputs.values().iterator();
    }
    protected boolean hasInputs() {
        return !inputs.isEmpty();
    }
}
