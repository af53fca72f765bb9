/*
 * Abstract composite view editor that adds three child components for editing one window: a window
 * context editor built on the view's context editor, a configuration editor in override mode, and
 * a subclass-supplied window properties component that receives the first two. The inner key
 * provider gives the override editor its context keys, namely the window context editor's keys
 * plus the dynamic keys that the current window's view component declares. Metadata for a key is
 * looked up first from that view and then from the window context editor. The current window is
 * read from the window properties component each time a provider method runs. When that window's
 * view cannot be found, its dynamic keys are skipped and a debug message is logged.
 */
package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveSet;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.configuration.ConfigurationEditor;
import com.raldaro.wcf.portal.editors.context.ContextEditor;
import com.raldaro.wcf.portal.editors.models.ConfigurationTreeModel;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for view editors that re use the AbstractWindowProperties component.
 */
public abstract class CompositeViewEditorWithWindowProperties extends CompositeViewEditor {

    private static final Log LOG = LogFactory.getLog(CompositeViewEditorWithWindowProperties.class);

    private final ContextEditor contextEditorForWindows;
    private final ConfigurationEditor windowConfigOverrideEditor;
    private final AbstractWindowProperties windowPropertiesEditor;

    protected CompositeViewEditorWithWindowProperties(@NotNull String id, @NotNull String parentPath, @NotNull ModuleItemEditorContainer container, @NotNull Module module) {
        super(id, parentPath, container, module);

        // Uses the inherited path and contextEditor; it is built before the factory call below
        // because the factory receives it.
        contextEditorForWindows = new ContextEditor(path, contextEditor, module, ContextEditor.ContextType.windowContext);
        // The key provider reads windowPropertiesEditor only when its methods run, which lets it
        // be handed over before that field is assigned below.
        windowConfigOverrideEditor = new ConfigurationEditor.Builder(this, new ConfigurationKeyProvider(), path)
                .id("windowConfigOverride").mode(ConfigurationTreeModel.Mode.OVERRIDE).build();
        // The factory runs inside this constructor, before a subclass's own field initializers
        // have run, so an implementation must not rely on them.
        this.windowPropertiesEditor = createWindowPropertiesEditor(this.contextEditorForWindows, this.windowConfigOverrideEditor);

        // Registered as child components of this editor.
        addComponent(contextEditorForWindows);
        addComponent(windowConfigOverrideEditor);
        addComponent(windowPropertiesEditor);
    }

    protected abstract AbstractWindowProperties createWindowPropertiesEditor(ContextEditor windowContextEditor, ConfigurationEditor windowConfigurationEditor);

    @Override
    public ContextEditor getWindowContextEditor() {
        return contextEditorForWindows;
    }

    @Override
    public void cleanup() {
        // The three children are cleaned up after the inherited cleanup.
        super.cleanup();
        contextEditorForWindows.cleanup();
        windowPropertiesEditor.cleanup();
        windowConfigOverrideEditor.cleanup();
    }

    private class ConfigurationKeyProvider implements ContextKeyProvider {

        @Override
        @NotNull
        public Set<String> getContextKeys(@NotNull ComponentContext componentContext, boolean canUseCurrentParameter) {
            // Copying into a case-insensitive set keeps the window context's key set unchanged
            // when dynamic keys are added and merges keys that differ only in case.
            Set<String> keys = new CaseInsensitiveSet(contextEditorForWindows.getContext().keySet());
            // A null type asks the component for all of its dynamic keys.
            addDynamicKeysForCurrentWindow(keys, null, componentContext);
            return keys;
        }

        @Override
        @NotNull
        public Set<String> getTimeRangeKeys(@NotNull ComponentContext componentContext) {
            Set<String> keys = new CaseInsensitiveSet(contextEditorForWindows.getContext().keySet());
            Iterator<String> iter = keys.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                // Keys whose metadata type is not assignable to the time range type are removed;
                // getMetaData prefers the current window's view over the context editor.
                ValueMetaData md = getMetaData(key, componentContext);
                if (!TypeSupport.isAssignableFrom(TypeRegistry.WCF_TIME_RANGE, md.getDataObjectType())) {
                    iter.remove();
                }
            }

            // add time range values from current window
            addDynamicKeysForCurrentWindow(keys, (SimpleType<Type, Property>) TypeRegistry.WCF_TIME_RANGE, componentContext);

            return keys;
        }

        @Override
        @NotNull
        public ValueMetaData getMetaData(String contextKey, @NotNull ComponentContext componentContext) {
            // A null here means the view was not found, so the window context editor answers
            // instead.
            ValueMetaData metaData = getMetaDataForCurrentWindow(componentContext, contextKey);
            if (metaData != null) {
                return metaData;
            }

            return contextEditorForWindows.getMetaData(contextKey, componentContext);
        }

        @Override
        @Nullable
        public ContextKeyMetaDataProvider getParent() {
            // The window context editor acts as the parent metadata provider.
            return contextEditorForWindows;
        }

        /**
         * With a null type only the view is resolved and the component gets no provider or
         * configuration. With a type, the view's merged configuration and a provider from the view
         * are passed. A missing view leaves the keys unchanged.
         */
        private void addDynamicKeysForCurrentWindow(Set<String> keys, SimpleType<Type, Property> typeToCheck, ComponentContext componentContext) {
            Window currentWindow = windowPropertiesEditor.getWindow();
            try {
                View view;
                ContextKeyMetaDataProvider provider;
                ConfigDataObject configuration;
                if (typeToCheck == null) {
                    view = currentWindow.getView();
                    provider = null;
                    configuration = null;
                } else {
                    // resolve the view together with its merged configuration
                    Pair<View, ConfigDataObject> pair = processWindow(currentWindow);
                    view = pair.getFirst();
                    provider = new ProviderFromComponentEntity(view);
                    configuration = pair.getSecond();
                }

                ComponentInfo componentInfo = ComponentManager.getViewComponentInfo(view.getComponentId());
                keys.addAll(componentInfo.getDynamicContextKeys(typeToCheck, provider, configuration, componentContext));
            } catch (DefinitionNotFoundException e) {
                logViewNotFound(currentWindow);
            }
        }

        private Pair<View, ConfigDataObject> processWindow(Window window) throws DefinitionNotFoundException {
            View view = window.getView();
            ConfigDataObject configuration = view.getConfiguration();
            ConfigDataObject configOverride = window.getConfigOverride();
            // Only when both exist does the override take the view configuration as defaults and
            // replace it. An override with no view configuration is dropped and null is returned;
            // with no override the view configuration is returned as is.
            if (configOverride != null && configuration != null) {
                // Merge configuration and configOverride
                configOverride.setDefaults(configuration);
                configuration = configOverride;
            }
            return new Pair<View, ConfigDataObject>(view, configuration);
        }

        private ValueMetaData getMetaDataForCurrentWindow(ComponentContext componentContext, String key) {
            Window currentWindow = windowPropertiesEditor.getWindow();
            try {
                Pair<View, ConfigDataObject> pair = processWindow(currentWindow);
                View view = pair.getFirst();
                ComponentInfo componentInfo = ComponentManager.getViewComponentInfo(view.getComponentId());
                return componentInfo.getDynamicContextKeyMetaData(key, componentContext, getWorkingCopy(), pair.getSecond(), new ProviderFromComponentEntity(view));
            } catch (DefinitionNotFoundException e) {
                logViewNotFound(currentWindow);
                return null;
            }
        }

        private void logViewNotFound(Window currentWindow) {
            // The guard skips building the message when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("can't add dynamic keys since view not found. "
                        + "containerViewId=" + getWorkingCopy().getFullyQualifiedId()
                        + " windowId=" + currentWindow.getId()
                        + " viewId=" + currentWindow.getViewId());
            }
        }
    }
}
