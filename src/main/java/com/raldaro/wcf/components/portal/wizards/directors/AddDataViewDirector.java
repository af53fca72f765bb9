/*
 * Drives a wizard that adds a data view, with its own first panel for choosing view elements and
 * all later panels handled by the superclass. On Next from that first panel it copies the option,
 * type info and extra path into inherited fields. Without type info it shows the
 * existing-templates panel. With type info it builds a runtime value from the selection and shows
 * the view panel, or stays on the first panel if no value could be built.
 */
package com.raldaro.wcf.components.portal.wizards.directors;

import com.raldaro.wcf.components.portal.wizards.common.WizardContainer;
import com.raldaro.wcf.components.portal.wizards.panels.AddViewElementsPanel;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.EmbeddedQueryRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.WizardPanel;

import java.util.Calendar;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddDataViewDirector extends AbstractAddViewDirector {
    private static final Log LOG = LogFactory.getLog(AddDataViewDirector.class);
    /**
     * Cached first panel; null until getFirstPanel runs and again after restart.
     */
    private AddViewElementsPanel addViewElements;

    public AddDataViewDirector(@NotNull WizardContainer container, @NotNull Calendar timeStamp) {
        super(container, timeStamp, null, null);
    }

    @Override
    @NotNull
    public WizardPanel getFirstPanel(@NotNull ComponentContext componentContext, @NotNull String path) {
        // Built once and then reused, so going back to the first panel keeps the user's
        // selections.
        if (addViewElements == null) {
            addViewElements = new AddViewElementsPanel(path, container.getView(), container.getFilter(), container.getDomains());
        }
        return addViewElements;
    }

    @Override
    @NotNull
    public WizardPanel getNextPanel(@NotNull ActionContext actionContext, @NotNull WizardPanel current, @NotNull String path) {
        // Identity comparison: only the panel instance this director created is handled here.
        if (current == addViewElements) {
            option = addViewElements.getOption();
            typeInfo = addViewElements.getTypeInfo();
            extraPath = addViewElements.getExtraPath();
            if (typeInfo == null) {
                return getExistingTemplatesPanel(actionContext, path);
            }
            generatedRv = getRuntimeValue();
            // No runtime value could be built, so the wizard stays on the same panel instead of
            // advancing.
            if (generatedRv == null) {
                LOG.warn("error getting runtime value based on the current tree selection");
                return addViewElements;
            }
            return getViewPanel(actionContext, path);
        }
        return super.getNextPanel(actionContext, current, path);
    }

    @Override
    public boolean enableNext(@NotNull WizardPanel current) {
        // On the first panel Next is always allowed and Finish never is, so the user must move on
        // to a later panel.
        if (current == addViewElements) {
            return true;
        }
        return super.enableNext(current);
    }

    @Override
    public boolean enableFinish(@NotNull WizardPanel current) {
        if (current == addViewElements) {
            return false;
        }
        return super.enableFinish(current);
    }

    @Override
    public void restart() {
        // Cleared before the superclass restart so the next getFirstPanel call builds a fresh
        // panel.
        addViewElements = null;
        super.restart();
    }

    @Nullable
    private RuntimeValue getRuntimeValue() {
        RuntimeValue rv = addViewElements.getRuntimeValue();
        assert typeInfo != null;
        // For a list type, the selected value becomes the single parameter of a new embedded query
        // whose selection type is the list's element type; a non-list type or a null value is
        // returned unchanged.
        if (typeInfo.isList() && rv != null) {
            EmbeddedQueryRuntimeValue queryRv = new EmbeddedQueryRuntimeValueImpl();
            queryRv.setParameters(Collections.singletonList(rv));
            queryRv.getQuery().setSelectionType(typeInfo.getType());
            return queryRv;
        }
        return rv;
    }
}
