package com.raldaro.wcf.components.input.bean;

import com.raldaro.wcf.components.input.InputUtils;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration checks of bean inputs: the view needs a primary context input that holds
 * objects, and the edited path must name a property of them.
 */
public class BeanInputCustomLogic extends AbstractComponentCustomLogic {
    protected static final I18n INPUT_I18N = InputUtils.INPUT_I18N;

    @Override
    public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors,
                         @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
        validate((View) componentEntity, errors, componentContext, getPathToValue(componentEntity));
    }

    /** Checks the view's input and, when given, that the path names a property of it. */
    public static void validate(@NotNull View view, @NotNull List<String> errors, @NotNull ComponentContext componentContext,
                                @Nullable String pathToValue) {
        Locale locale = componentContext.getLocale();
        Type inputType = getPrimaryContextInput(view, errors, locale);
        if (inputType != null && pathToValue != null
                && TypeSupport.getTypeOfPath((SimpleType) inputType, pathToValue) == null) {
            errors.add(INPUT_I18N.getString(locale, "invalidPathToValue", new Object[] {pathToValue}));
        }
    }

    /** The type of the view's primary context input; null, with an error, when it has none or it holds no objects. */
    @Nullable
    protected static Type getPrimaryContextInput(@NotNull View view, @NotNull List<String> errors, @NotNull Locale locale) {
        ContextInput input = view.getPrimaryContextInput();
        if (input == null) {
            errors.add(INPUT_I18N.getString(locale, "primaryContextInputNotSet"));
            return null;
        }
        Type type = input.getValueType();
        if (type == null || !TypeSupport.isDataObject(type)) {
            errors.add(INPUT_I18N.getString(locale, "primaryContextInputNotDataObject"));
            return null;
        }
        return type;
    }

    /** The configured path of the edited property, when it is plain text. */
    @Nullable
    protected static String getPathToValue(@NotNull ComponentEntity componentEntity) {
        Object path = componentEntity.getConfiguration().get("pathToValue");
        return path instanceof String ? (String) path : null;
    }
}
