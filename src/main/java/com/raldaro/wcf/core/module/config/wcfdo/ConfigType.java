/*
 * Declares the configuration-specific part of a type: an update handler name, the identifying
 * properties, leaf status, property lookup by name and an editor class.
 */
package com.raldaro.wcf.core.module.config.wcfdo;

import com.raldaro.wcf.data.wcfdo.SimpleType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"RawUseOfParameterizedType"})
public interface ConfigType extends SimpleType<ConfigType, ConfigProperty> {
    String getUpdateHandler();

    List<ConfigProperty> getIdProperties();

    boolean isLeaf();

    boolean hasProperty(@NotNull String propertyName);

    Class<?> getEditorClass();
}
