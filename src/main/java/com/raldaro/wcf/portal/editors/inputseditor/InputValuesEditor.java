/*
 * Editor component that shows input values in three tables: one for the input named timeRange, one
 * for required inputs and one for all other inputs. setInputs sorts the inputs into the tables and
 * fills missing defaults into the caller's values map, which all three tables then share. render
 * draws only the tables that are not empty, with localized headings for the required and optional
 * groups, and child requests reach the tables through their ids.
 */
package com.raldaro.wcf.portal.editors.inputseditor;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.AbstractComponent;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class InputValuesEditor extends AbstractComponent implements Container {
    private final String path;
    private final InputsEditorTable timeRangeTable;
    private final InputsEditorTable requiredInputsTable;
    private final InputsEditorTable nonRequiredInputsTable;
    /**
     * Maps each table's id (timeRange, requiredInputs, nonRequiredInputs) to the table, for lookup
     * by getComponent.
     */
    private final Map<String, Component> components = new HashMap<String,Component>(0);

    public InputValuesEditor(String parentPath, String id) {
        super(id);

        path = parentPath + '/' + id;
        timeRangeTable = new InputsEditorTable(path, "timeRange");
        requiredInputsTable = new InputsEditorTable(path, "requiredInputs");
        nonRequiredInputsTable = new InputsEditorTable(path, "nonRequiredInputs");

        components.put(timeRangeTable.getId(), timeRangeTable);
        components.put(requiredInputsTable.getId(), requiredInputsTable);
        components.put(nonRequiredInputsTable.getId(), nonRequiredInputsTable);
    }

    @NotNull
    public String getPath() {
        return path;
    }

    /**
     * Shared empty collection handed to the time range table when no input is named timeRange, so
     * that table receives no inputs.
     */
    private static final Collection<? extends TypedInput> EMPTY_INPUTS = new HashSet<TypedInput>();
    public void setInputs(@NotNull ComponentContext componentContext,
                          Collection<? extends TypedInput> inputs,
                          Map<String, Object> values,
                          Module module) {
        // inputs must not be null, and values must be a mutable map: defaults are written into it
        // and the same map is handed to all three tables.
        TypedInput timeRangeInput = null;

        //filter out each input by required usage and set value to default value ...
        int size = inputs.size();
        // LinkedHashSet keeps the order of the given inputs and drops any input equal to one
        // already added.
        Set<TypedInput> requiredInputs = new LinkedHashSet<TypedInput>(size);
        Set<TypedInput> nonRequiredInputs = new LinkedHashSet<TypedInput>(size);
        for (TypedInput input : inputs) {
            String key = input.getName();
            // If several inputs are named timeRange, the last one is kept and the earlier ones are
            // dropped from every table.
            if ("timeRange".equals(key)) {
                timeRangeInput = input;
            } else if (TypedInput.Usage.required == input.getUsage()) {
                requiredInputs.add(input);
            } else {
                // Required inputs get no default; only non-required ContextInputs whose key is
                // absent from values receive a non-null default. For example an optional
                // ContextInput 'limit' with default 10 and no entry in values leaves values
                // holding limit=10.
                nonRequiredInputs.add(input);

                // set default values on non required inputs only
                if (input instanceof ContextInput && !values.containsKey(key)) {
                    Object defaultValue = ((ContextInput) input).getDefaultValue();
                    if (defaultValue != null) {
                        values.put(key, defaultValue);
                    }
                }
            }
        }

        if (timeRangeInput == null) {
            timeRangeTable.setInputs(EMPTY_INPUTS, values, module);
        } else {
            // An existing timeRange entry is kept as it is, even when its value is null.
            if (timeRangeInput instanceof ContextInput && !values.containsKey("timeRange")) {
                Object defaultValue = ((ContextInput) timeRangeInput).getDefaultValue();
                if (defaultValue == null) {
                    // Fall back to the user's settings if the input
                    // definition supplies no default value
                    defaultValue = getDefaultTimeRange(componentContext);
                }
                // Unlike the optional inputs, this puts the value even when the user settings
                // yield null, so the key is then present with a null value.
                values.put("timeRange", defaultValue);
            }
            // The time range table always receives a single-element list here.
            timeRangeTable.setInputs(Collections.singletonList(timeRangeInput), values, module);
        }

        requiredInputsTable.setInputs(requiredInputs, values, module);
        nonRequiredInputsTable.setInputs(nonRequiredInputs, values, module);
    }

    /**
     * Returns whatever the timeRange option holds in the custom settings of the context's user
     * module.
     */
    static Object getDefaultTimeRange(@NotNull ComponentContext componentContext) {
        CustomSettings settings = CustomSettings.getUserSettings(componentContext.getUserModuleName());
        return settings.getOptions().get("timeRange");
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();

        // Each table is wrapped in a div and skipped entirely when empty, so a module with no
        // optional inputs renders no 'optional' heading.
        if (!timeRangeTable.isEmpty()) {
            out.append("<div>");
            timeRangeTable.render(renderContext);
            out.append("</div>");
        }

        if (!requiredInputsTable.isEmpty()) {
            out.append("<div class=\"inputsTableHeader\">");
            out.append(Constants.I18N.getString(locale, "required"));
            out.append("</div><div>");
            requiredInputsTable.render(renderContext);
            out.append("</div>");
        }

        if (!nonRequiredInputsTable.isEmpty()) {
            out.append("<div class=\"inputsTableHeader\">");
            out.append(Constants.I18N.getString(locale, "optional"));
            out.append("</div><div>");
            nonRequiredInputsTable.render(renderContext);
            // The empty div with a bottom margin leaves space after the optional group only.
            out.append("</div><div style=\"margin-bottom: 20px\"></div>");
        }
    }

    public Component getComponent(@NotNull String componentId) {
        // Returns null for any id other than the three table ids.
        return components.get(componentId);
    }
}
