/*
 * Checks a data type's name and its property names, logging each problem in the request's locale
 * instead of stopping at the first.
 */
package com.raldaro.wcf.portal.validators;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.datasupport.wcfdo.StdType;
import com.raldaro.wcf.portal.Constants;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Validator of a module's data type: it needs a name, and its properties need names that differ.
 */
public class TypeValidator {
    private final StdType type;
    private final LogBuffer log;

    public TypeValidator(@NotNull StdType type, @NotNull LogBuffer log) {
        this.type = type;
        this.log = log;
    }

    public void validate(@NotNull ComponentContext componentContext) {
        Locale locale = componentContext.getLocale();
        if (StringUtils.isBlank(type.getName())) {
            log.error(Constants.I18N.getString(locale, "nameRequired"));
        }
        // Holds the names seen so far and compares them case-sensitively; add returns false on a
        // repeat, so a name used three times logs two errors.
        Set<String> names = new HashSet<String>();
        for (Property property : type.getProperties()) {
            String name = property.getName();
            // Blank names never enter the set, so each blank property logs propertyNameRequired
            // and never a duplicate.
            if (StringUtils.isBlank(name)) {
                log.error(Constants.I18N.getString(locale, "propertyNameRequired"));
            } else if (!names.add(name)) {
                log.error(Constants.I18N.getString(locale, "duplicatePropertyName", name));
            }
        }
    }
}
