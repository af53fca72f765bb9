package com.raldaro.wcf.portal.validators;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.portal.Constants;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Checks a definition before it is saved and writes what is wrong into the log: every definition
 * needs a name; each kind of definition adds its own checks in validateDefinition.
 */
public abstract class DefinitionValidator<T extends Definition> {
    protected final LogBuffer log;

    protected DefinitionValidator(@NotNull LogBuffer log) {
        this.log = log;
    }

    public void validate(@NotNull T definition, @NotNull ComponentContext componentContext) {
        if (StringUtils.isBlank(definition.getDisplayName())) {
            log.error(Constants.I18N.getString(componentContext.getLocale(), "nameRequired"));
        }
        validateDefinition(definition, componentContext);
    }

    /** The checks of one kind of definition; none by default. */
    protected void validateDefinition(@NotNull T definition, @NotNull ComponentContext componentContext) {
    }
}
