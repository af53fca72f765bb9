/*
 * Holds everything a configuration editor passes to the type editor of one property: the editors
 * involved, the key provider, the module, the definition, the property and the property's node id.
 * All fields are set once in the constructor and never change. Values are stored and returned as
 * given, with no null checks, so a type editor works on the same definition object the caller
 * passed in.
 */
package com.raldaro.wcf.portal.editors.configuration;

import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.portal.editors.ConfigurationEditorContainer;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;

/**
 * The meta data a configuration editor hands to the type editor of one property.
 */
public class ConfigurationEditorMetaDataImpl implements ConfigurationEditorMetaData {
    /**
     * Not part of ConfigurationEditorMetaData; only code that knows this class can reach it
     * through getConfigurationEditor.
     */
    private final ConfigurationEditor configurationEditor;
    private final ConfigurationEditorContainer<?> containerEditor;
    /**
     * Resolves the keys that the property's value may refer to, so the type editor sees the same
     * keys as the editor around it.
     */
    private final ContextKeyProvider contextKeyProvider;
    private final Module module;
    private final Definition currentDefinition;
    private final ConfigProperty property;
    private final String propertyNodeId;

    public ConfigurationEditorMetaDataImpl(ConfigurationEditor configurationEditor,
            ConfigurationEditorContainer<?> containerEditor, ContextKeyProvider contextKeyProvider, Module module,
            Definition currentDefinition, ConfigProperty property, String propertyNodeId) {
        this.configurationEditor = configurationEditor;
        this.containerEditor = containerEditor;
        this.contextKeyProvider = contextKeyProvider;
        this.module = module;
        this.currentDefinition = currentDefinition;
        this.property = property;
        this.propertyNodeId = propertyNodeId;
    }

    public ConfigurationEditor getConfigurationEditor() {
        return configurationEditor;
    }

    public ConfigurationEditorContainer<?> getContainerEditor() {
        return containerEditor;
    }

    public ContextKeyProvider getContextKeyProvider() {
        return contextKeyProvider;
    }

    public Module getModule() {
        return module;
    }

    public Definition getCurrentDefinition() {
        return currentDefinition;
    }

    public ConfigProperty getProperty() {
        return property;
    }

    public String getPropertyNodeId() {
        return propertyNodeId;
    }
}
