/*
 * Acts as the base for converters that turn a definition into an entity. It offers a helper that
 * copies a configuration's property values by name from a source object to a target object; any
 * property the target type lacks is skipped and a localized warning is logged for it.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.DefinitionConverter;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.util.LogBuffer;

import java.util.Locale;
import java.util.Map;

/**
 * Converts a Definition to Entity
 *
 */
public abstract class EntityConverter<T extends Entity> implements DefinitionConverter<T> {

  protected static void copyRootProperties(ConfigDataObject src, ConfigDataObject target, LogBuffer log, Locale locale) {

    final ConfigType srcType = src.getType();
    final ConfigType targetType = target.getType();

    final Map<String,Object> propertyValues = src.getPropertyValues();
    for(Map.Entry<String, Object> entry: propertyValues.entrySet()) {
      final String propertyName = entry.getKey();
      // Properties are matched by name between the two types; findProperty returns null when the
      // target type has no property of that name.
      ConfigProperty targetProperty = targetType.findProperty(propertyName);
      if( targetProperty == null) {
        // The source property is looked up only to get its localized name for the warning.
        ConfigProperty srcProperty = srcType.getProperty(propertyName);
        // The value is dropped and the loop goes on with the next property.
        log.warn(Constants.I18N.getString(locale, "propertyNotConvertedWarning", srcProperty.getName(locale)));
      } else {
        target.set(targetProperty, entry.getValue());
      }
    }
  }
}
