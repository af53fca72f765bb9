/*
 * Checks the configuration of a number input bound to a bean property. It runs the base bean
 * checks and the shared min/max and precision checks first, and continues only if the error list
 * is still empty. It then resolves the bound property's type from the primary context input and
 * the value path. A non-Number class is rejected, and the configured precision must be zero for
 * Integer, Long or Short and above zero for any other Number class. The framework number type and
 * data-object types pass without these checks.
 */
package com.raldaro.wcf.components.input.bean;

import com.raldaro.wcf.components.input.InputUtils;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Validates the configuration of a BeanNumber component
 */
public class BeanNumberInputCustomLogic extends BeanInputCustomLogic {

    @Override
    public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
        super.validate(componentEntity, errors, componentContext, provider);
        InputUtils.validateMinMax(componentContext, componentEntity, errors, null);
        InputUtils.validatePrecisionDigit(componentContext, componentEntity, errors);
        // The type checks run only while the list is still empty, so a configuration already
        // reported as broken is not also flagged with type errors.
        if (errors.isEmpty()) {
            ConfigDataObject config = componentEntity.getConfiguration();
            Locale locale = componentContext.getLocale();
            String pathToValue = getPathToValue(componentEntity);
            // Without a value path there is no property type to resolve, so the type checks are
            // skipped.
            if (pathToValue == null) {
                return;
            }
            ContextInput input = ((View) componentEntity).getPrimaryContextInput();
            assert input != null : "at this point input should exist";
            Type inputType = input.getValueType();
            // inputType may be null, in which case there is nothing to check
            if (inputType != null) {
                // The property type is looked up by following the value path from the input's
                // value type.
                Type propertyType = (Type) TypeSupport.getTypeOfPath((SimpleType) inputType, pathToValue);

                // The framework's own number type is accepted as is, with no precision rule
                // applied.
                if (TypeRegistry.WCF_NUMBER.equals(propertyType)) {
                    return;
                }

                // only plain value types are checked here
                if (!TypeSupport.isDataObject(propertyType)) {
                    assert propertyType != null;
                    Class<?> aClass = propertyType.getInstanceClass();
                    // For example, a property whose instance class is String fails here and gets
                    // the "beanNumberComponentBoundToNotNumber" message.
                    if (!Number.class.isAssignableFrom(aClass)) {
                        errors.add(INPUT_I18N.getString(locale, "beanNumberComponentBoundToNotNumber"));
                    } else {
                        // Only Integer, Long and Short count as non-decimal here; any other Number
                        // class, such as Double or BigDecimal, takes the decimal branch.
                        boolean nonDecimal = (Integer.class.isAssignableFrom(aClass) || Long.class.isAssignableFrom(aClass) || Short.class.isAssignableFrom(aClass));
                        // non-decimal types need a precision of zero
                        int precisionDigit = config.getInt("precision");
                        // a precision above zero is only valid in decimal types
                        if (nonDecimal && precisionDigit > 0) {
                            // For example, a Long property with precision 2 adds
                            // "precisionZeroIsNeeded" with "Long" as its argument.
                            errors.add(INPUT_I18N.getString(locale, "precisionZeroIsNeeded", new Object[]{aClass.getSimpleName()}));
                        }

                        // For example, a Double property with precision 0 adds
                        // "precisionZeroIsNotNeeded".
                        if (!nonDecimal && precisionDigit == 0) {
                            errors.add(INPUT_I18N.getString(locale, "precisionZeroIsNotNeeded"));
                        }
                    }
                }
            }
        }
    }
}
