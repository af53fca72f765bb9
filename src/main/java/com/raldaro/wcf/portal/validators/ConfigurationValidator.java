/*
 * Reports the problems in a configuration data object into a LogBuffer. validate does nothing
 * until setConfig has given a non-null configuration; it then walks each property of the object's
 * type, recursing into nested configuration objects and into list elements. Runtime values are
 * first checked by a RuntimeValueValidator into a buffer of their own, and only when that buffer
 * holds no errors is their type compared with the property's through checkValueType, which is
 * static and needs no instance. Messages are localized with the locale of the given component
 * context.
 */
package com.raldaro.wcf.portal.validators;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks a configuration: each required property holds a value, each runtime value resolves, and
 * gives a value of the property's type. Nested configurations are checked the same way.
 */
public class ConfigurationValidator {
    private ConfigDataObject config;
    private Module module;
    private LogBuffer log;
    private ContextKeyMetaDataProvider provider;
    @Nullable
    private String id;
    private boolean override;

    /**
     * @param id       the id of the definition the configuration belongs to, if any
     * @param override whether the configuration only overrides another, so required properties may
     *                 stay unset
     */
    public void setConfig(@Nullable ConfigDataObject config, @Nullable Module module, @NotNull LogBuffer log,
                          @NotNull ContextKeyMetaDataProvider provider, @Nullable String id, boolean override) {
        this.config = config;
        this.module = module;
        this.log = log;
        this.provider = provider;
        this.id = id;
        this.override = override;
    }

    public void validate(@NotNull ComponentContext componentContext) {
        if (config != null) {
            validateConfig(config, componentContext);
        }
    }

    private void validateConfig(ConfigDataObject dataObject, ComponentContext componentContext) {
        Locale locale = componentContext.getLocale();
        for (ConfigProperty property : dataObject.getType().getProperties()) {
            Object value = dataObject.get(property);
            if (value == null) {
                // A missing value is an error only outside an override, for a required property
                // with no default; a required property that has a default may be left empty.
                if (!override && property.isRequired() && property.getDefault() == null) {
                    log.error(Constants.I18N.getString(locale, "propertyRequired", property.getName(locale)));
                }
                continue;
            }
            validateValue(property, value, componentContext);
        }
    }

    private void validateValue(ConfigProperty property, Object value, ComponentContext componentContext) {
        // Values that are neither runtime values, nested configurations nor lists pass without
        // further checks.
        if (value instanceof RuntimeValue) {
            RuntimeValue rv = (RuntimeValue) value;
            // The main log may already hold errors from other properties, so only a buffer of its
            // own can tell whether this runtime value failed.
            LogBuffer rvLog = new LogBuffer();
            rv.accept(new RuntimeValueValidator(id, module, provider, rvLog, componentContext));
            log.add(rvLog);
            // A value that failed to resolve is not type-checked, so it yields no second,
            // type-mismatch error.
            if (!rvLog.hasErrors()) {
                String error = checkValueType(property, rv, provider, null, componentContext);
                if (error != null) {
                    log.error(error);
                }
            }
        } else if (value instanceof ConfigDataObject) {
            validateConfig((ConfigDataObject) value, componentContext);
        } else if (value instanceof List) {
            // Null elements are skipped; each of the others is checked against the same property,
            // so every runtime value in a list gets its own type check.
            for (Object element : (List<?>) value) {
                if (element != null) {
                    validateValue(property, element, componentContext);
                }
            }
        }
    }

    /**
     * Returns why the runtime value cannot be the value of the property, or null when its type
     * fits the property's type.
     */
    @Nullable
    public static String checkValueType(@NotNull ConfigProperty property, @NotNull RuntimeValue rv,
                                        @NotNull ContextKeyMetaDataProvider provider, @Nullable CustomSettings settings,
                                        @NotNull ComponentContext componentContext) {
        Type expected = ConfigTypeRegistry.getWcfTypeFromConfigType(property.getValueType());
        // A config type with no matching WCF type leaves nothing to compare, so any value is
        // accepted.
        if (expected == null) {
            return null;
        }
        ValueMetaData metaData = rv.getMetaData(componentContext, provider, false);
        // An error found while working out the value's metadata is returned as the reason in place
        // of a type mismatch.
        if (metaData.getErrorMessage() != null) {
            return metaData.getErrorMessage();
        }
        Type actual = metaData.getDataObjectType();
        // A value whose type cannot be told is accepted; otherwise its type must be assignable to
        // the expected one.
        if (actual == null || TypeSupport.isAssignableFrom(expected, actual)) {
            return null;
        }
        Locale locale = componentContext.getLocale();
        return Constants.I18N.getString(locale, "valueTypeMismatch", property.getName(locale), actual.getName(locale),
                expected.getName(locale));
    }
}
