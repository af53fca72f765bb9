/*
 * Static entry points for the tooling layer. Each validate method builds the matching validator
 * with Locale.ROOT, runs it once and returns its ValidationLog typed as Object. The is* helpers
 * test a string against one name pattern from Constants each.
 */
package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.core.module.functions.CodeFunction;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValidationUtils
{
    /**
     * Private constructor, because only the static members are meant to be used.
     */
    private ValidationUtils() {}


    /**
     * Validates the function
     */
    @Nullable
    public static Object validateFunction(@NotNull CodeFunction obj, @NotNull Boolean showAggregatedMessage)
    {
        // create a validator instance
        FunctionValidator validator = new FunctionValidator(obj, Locale.ROOT, showAggregatedMessage);

        // run the validation
        validator.validate();

        return validator.getLog();
    }


    /**
     * Validates a configuration.
     */
    @Nullable
    public static Object validateConfiguration(@NotNull Configuration configuration, @NotNull Boolean showAggregatedMessage)
    {
        // create a validator instance
        ConfigurationValidator validator = new ConfigurationValidator(configuration, Locale.ROOT, showAggregatedMessage);

        // run the validation
        validator.validate();

        return validator.getLog();
    }


    /**
     * Validates a Type.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static Object validateType(@NotNull Type obj, @NotNull Boolean showAggregatedMessage)
    {
        // create a validator instance
        TypeValidator<EditableType> validator = new TypeValidator<EditableType>((EditableType) obj, Locale.ROOT, showAggregatedMessage);

        // run the validation
        validator.validate();

        return validator.getLog();
    }


    /**
     * Validates an icon.
     */
    @Nullable
    public static Object validateIcon(@NotNull Icon icon, @NotNull Boolean showAggregatedMessage)
    {
        // create a validator instance
        IconValidator validator = new IconValidator(icon, Locale.ROOT, showAggregatedMessage);

        // run the validation
        validator.validate();

        return validator.getLog();
    }


    /**
     * Uses matches(), so the whole string must fit the pattern, not just a prefix.
     */
    public static Boolean isConstantLike(@NotNull String s)
    {
        return Constants.NAME_CONSTANT_PATTERN.matcher(s).matches();
    }


    public static Boolean isPropertyLike(@NotNull String s)
    {
        return Constants.PROPERTY_LIKE_PATTERN.matcher(s).matches();
    }


    public static Boolean isTypeLike(@NotNull String s)
    {
        return Constants.NAME_TYPE_PATTERN.matcher(s).matches();
    }


    public static Boolean isNamespaceLike(@NotNull String s)
    {
        return Constants.NAMESPACE_PATTERN.matcher(s).matches();
    }


    /**
     * Same full-match rule as the helpers above, applied to the cartridge pattern.
     */
    public static Boolean isCartridgeLike(@NotNull String s)
    {
        return Constants.CARTRIDGE_PATTERN.matcher(s).matches();
    }
}
