package com.raldaro.wcf.portal.editors;

import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;

/**
 * What a type editor learns about a configuration property it edits: the property, its node in
 * the configuration tree, the definition and module it belongs to, and the keys it can refer to.
 */
public interface ConfigurationEditorMetaData {
    ConfigurationEditorContainer<?> getContainerEditor();

    ContextKeyProvider getContextKeyProvider();

    Module getModule();

    Definition getCurrentDefinition();

    ConfigProperty getProperty();

    String getPropertyNodeId();
}
