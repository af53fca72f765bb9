/*
 * Extends ConfigType for enumerated types. It gives locale-specific value names and descriptions,
 * and maps enum names to config data objects, plain values or Java enums.
 */
package com.raldaro.wcf.core.module.config.wcfdo;

import java.util.Collection;
import java.util.Locale;

public interface EnumConfigType extends ConfigType {
    String getEnumValueName(String valueName, Locale locale);

    String getEnumValueDescription(String valueName, Locale locale);

    public Collection<ConfigDataObject> getEnumCollection();

    public ConfigDataObject getEnumDataObject(String enumName);

    public Object getEnum(String enumName);

    public Enum<?> getJavaEnum(ConfigDataObject enumDataObject);

    public boolean isJavaEnumBased();
}
