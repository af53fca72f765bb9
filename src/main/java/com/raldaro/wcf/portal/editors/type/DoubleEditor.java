package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.portal.Constants;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * Type editor for Double objects
 */
public class DoubleEditor extends AbstractNumberEditor<Double> {

	public DoubleEditor() {
        super("double");
    }

    @Override
    protected String getLabelKey() {
        return "doubleValue";
    }

    @Override
    protected void renderValidators(@NotNull Writer scriptOut) throws IOException {
        scriptOut.append("new ValidateFloatingPoint()");
    }

    @Override
    public Double getValue(ComponentContext componentContext) {
    	// Parses with Java number syntax, the same syntax that validate checks, so the result
    	// does not depend on the user locale. Bad input throws NumberFormatException.
    	return Double.valueOf(componentContext.getParameter("value"));
    }

    @Override
    public void validate(@NotNull final ActionContext actionContext, @NotNull final LogBuffer log) {
        super.validate(actionContext, log);
        String value = actionContext.getParameter("value");
        try {
            // Checks Java number syntax, which is independent of the user locale, e.g. "1.5"
            // passes and "1,5" fails.
            Double.valueOf(value);
        } catch (NumberFormatException e) {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "invalidDouble", new Object[]{value}));
        }
    }
}
