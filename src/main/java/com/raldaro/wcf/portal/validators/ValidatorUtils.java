package com.raldaro.wcf.portal.validators;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.portal.Constants;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks shared by the validators and editors.
 */
public final class ValidatorUtils {
    private static final Log LOG = LogFactory.getLog(ValidatorUtils.class);

    private ValidatorUtils() {
    }

    /**
     * Each context key must be a name without blanks; where values are required, each key must
     * also hold a value.
     */
    public static void validateContext(@Nullable Map<String, Object> context, boolean valuesRequired,
                                       @NotNull LogBuffer log, @NotNull Locale locale) {
        if (context == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : context.entrySet()) {
            String key = entry.getKey();
            if (StringUtils.isBlank(key) || StringUtils.containsAny(key, " \t\r\n")) {
                log.error(Constants.I18N.getString(locale, "invalidContextKey", key));
            } else if (valuesRequired && entry.getValue() == null) {
                log.error(Constants.I18N.getString(locale, "contextValueRequired", key));
            }
        }
    }

    /**
     * Creates the class that the property's editor option names, or returns null when the option
     * is not set or the class is no expected one.
     */
    @Nullable
    public static Object getClassInstance(@NotNull ConfigProperty property, @NotNull String option,
                                          @NotNull Class<?> expectedClass) {
        String className = property.getEditorOption(option);
        if (className == null) {
            return null;
        }
        try {
            Class<?> c = Class.forName(className, true, ValidatorUtils.class.getClassLoader());
            if (!expectedClass.isAssignableFrom(c)) {
                LOG.error("Class " + className + " of option " + option + " is no " + expectedClass.getName());
                return null;
            }
            return c.newInstance();
        } catch (Exception e) {
            LOG.error("Cannot create " + className + " of option " + option, e);
            return null;
        }
    }
}
