/*
 * Turns a dropped value into a view without asking the user what to add. The constructor fixes the
 * option, type and runtime value in the inherited fields. getFirstPanel goes straight to the
 * inherited view panel, and getGenerator maps the stored option to the generator that builds the
 * view for that option.
 */
package com.raldaro.wcf.components.portal.wizards.directors;

import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.components.portal.models.AddOption;
import com.raldaro.wcf.components.portal.wizards.common.WizardContainer;
import com.raldaro.wcf.components.portal.wizards.generators.Generator;
import com.raldaro.wcf.components.portal.wizards.generators.MetricGenerator;
import com.raldaro.wcf.components.portal.wizards.generators.PropertyViewerGenerator;
import com.raldaro.wcf.components.portal.wizards.generators.TableGenerator;
import com.raldaro.wcf.components.portal.wizards.generators.ViewGenerator;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.runtimevalue.EmbeddedQueryRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.WizardPanel;

import java.util.Calendar;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Director for a value dropped onto the page. The option, type and value are known up front, so
 * the wizard skips the selection panel and opens on the view panel.
 */
public class AddDraggableDataViewDirector extends AbstractAddViewDirector {

    public AddDraggableDataViewDirector(@NotNull WizardContainer container, @NotNull Calendar timeStamp, @NotNull RuntimeValue runtimeValue, @NotNull TypeInfo typeInfo, @NotNull AddOption option, @Nullable String extraPath) {
        // The option and type info go to the superclass, which stores them in the inherited
        // fields; getGenerator later switches on option and passes typeInfo to each generator.
        super(container, timeStamp, option, typeInfo);
        // A list value is wrapped the same way as in AddDataViewDirector. extraPath is only taken
        // for non-list values; for lists it keeps the inherited value.
        if (typeInfo.isList()) {
            EmbeddedQueryRuntimeValue queryRv = new EmbeddedQueryRuntimeValueImpl();
            queryRv.setParameters(Collections.singletonList(runtimeValue));
            // The query's selection type is the element type, so the query selects items of
            // typeInfo.getType(), with the dropped value as its only parameter.
            queryRv.getQuery().setSelectionType(typeInfo.getType());
            generatedRv = queryRv;
        } else {
            generatedRv = runtimeValue;
            this.extraPath = extraPath;
        }
    }

    @Override
    @NotNull
    public WizardPanel getFirstPanel(@NotNull ComponentContext componentContext, @NotNull String path) {
        // The view panel reads generatedRv, so it relies on the constructor having set it.
        return getViewPanel(componentContext, path);
    }

    @Nullable
    public Generator getGenerator(@NotNull View view) {
        // option must be non-null here; a null enum in a switch throws NullPointerException before
        // any case is tried.
        switch(option) {
            case metric:
                return new MetricGenerator(view, typeInfo);
            case table:
                return new TableGenerator(view, typeInfo);
            case property:
                return new PropertyViewerGenerator(view, typeInfo);
            // Both view and question share ViewGenerator, so they produce the same kind of
            // generator for a given view and type.
            case view:
                return new ViewGenerator(view, typeInfo);
            case question:
                return new ViewGenerator(view, typeInfo);
        }
        // Reached only by an option constant that has no case above.
        throw new IllegalStateException("Unknown option: " + option);
    }
}
