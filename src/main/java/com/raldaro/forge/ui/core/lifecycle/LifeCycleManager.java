package com.raldaro.forge.ui.core.lifecycle;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.extension.ExtensionBroadcaster;
import com.raldaro.forge.extension.ExtensionContext;
import com.raldaro.forge.ui.core.data.ReadOnlyStringBundle;
import com.raldaro.forge.ui.core.data.SimpleNamespace;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.data.serializers.TypeReader;
import com.raldaro.forge.ui.core.services.Registry;

import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads and initializes namespaces and settings for the runtime.
 */
public class LifeCycleManager {
    private static final Log LOG = LogFactory.getLog(LifeCycleManager.class);

    /**
     * Only static methods; never instantiated.
     */
    private LifeCycleManager() {}

    /**
     * Loads the core data namespaces and registers type indexes for the loaded definitions.
     */
    public static void bootstrapDataLayer() {
        final ClassLoader classLoader = LifeCycleManager.class.getClassLoader();

        // Each failed load is only logged and returns null, so bootstrap carries on with whichever
        // namespaces did load.
        loadNamespace(StandardType.FORGE, "data", "META-INF/namespace/forge/data", classLoader); //$NON-NLS-1$ //$NON-NLS-2$
        loadNamespace(StandardType.FORGE, "units", "META-INF/namespace/forge/units", classLoader); //$NON-NLS-1$ //$NON-NLS-2$
        loadNamespace(StandardType.FORGE, "io", "META-INF/namespace/forge/io", classLoader); //$NON-NLS-1$ //$NON-NLS-2$

        // Only types in the definitions namespace get type indexes, built with the same class
        // loader that read them.
        final SimpleNamespace namespace = loadNamespace(StandardType.FORGE, "definitions", //$NON-NLS-1$
                "META-INF/namespace/forge/definitions", classLoader); //$NON-NLS-1$
        if (namespace != null) {
            for (final com.raldaro.forge.data.Resolvable resolvable : namespace.getObjects()) {
                // Other objects, such as the string bundle that loadNamespace adds, are skipped.
                if (resolvable instanceof Type) {
                    EditableType.INDEX_MANAGER.addTypeIndexes((Type) resolvable, classLoader);
                }
            }
        }
    }

    /**
     * Starts up the application; loads in namespaces and other configuration data.
     *
     * @param context the ExtensionContext
     * @param broadcaster the ExtensionBroadcaster
     */
    public static void startup(@NotNull final ExtensionContext context, @NotNull final ExtensionBroadcaster broadcaster) {
        // Must come before the factory and listener below: their static fields call
        // Registry.getInstance when those classes first initialize.
        Registry.setContext(context);
        Registry.setBroadcaster(broadcaster);

        final ClassLoader classLoader = LifeCycleManager.class.getClassLoader();
        // Reuses an existing "ui" namespace, so calling startup again does not attach a second
        // one.
        Namespace parent = (Namespace) StandardType.FORGE.getObject("ui"); //$NON-NLS-1$

        if (parent == null) {
            parent = new SimpleNamespace("ui", StandardType.FORGE, classLoader);
            StandardType.FORGE.addObject((Resolvable) parent);
        }

        loadNamespace(StandardType.FORGE, "geom", "META-INF/namespace/forge/geom", classLoader); //$NON-NLS-1$ //$NON-NLS-2$
        loadNamespace(parent, "settings", "META-INF/namespace/forge/ui/settings", classLoader); //$NON-NLS-1$ //$NON-NLS-2$

        ObjectFactoryImpl.initialize();
        CartridgeListenerImpl.initialize();
    }

    /**
     * Loads in a namespace definition from the specified base location.
     *
     *
     * @param parent the parent Namespace
     * @param name the new namespace's unqualified name
     * @param basePath the base resource location for the namespace
     * @param classLoader the ClassLoader to use for the new namespace
     *
     * @return the new namespace or {@code null} if a namespace failed to load
     */
    @Nullable
    public static SimpleNamespace loadNamespace(@NotNull final Namespace parent, @NotNull final String name,
            @NotNull final String basePath, @NotNull final ClassLoader classLoader) {
        final String filePath = basePath + "/types.xml"; //$NON-NLS-1$
        // A missing types.xml only logs a warning and returns null; no namespace is created or
        // attached.
        final InputStream stream = classLoader.getResourceAsStream(filePath);

        if (stream != null) {
            // The namespace and its string bundle are attached to the parent before the types are
            // read. A parse failure therefore returns null but leaves a partly filled namespace
            // attached.
            final SimpleNamespace namespace = new SimpleNamespace(name, parent, classLoader);
            namespace.addObject(new ReadOnlyStringBundle(basePath + "/strings", namespace)); //$NON-NLS-1$
            parent.addObject(namespace);

            try {
                TypeReader.readList(namespace, filePath, stream);
            } catch (final XMLStreamException xse) {
                LOG.warn("Error loading " + filePath, xse); //$NON-NLS-1$

                return null;
            }

            return namespace;
        } else {
            LOG.warn("Resource not found: " + filePath); //$NON-NLS-1$

            return null;
        }
    }

    /**
     * Shuts down the application.
     */
    public static void shutdown() {
        // Tears down in the reverse order of startup.
        CartridgeListenerImpl.shutdown();
        ObjectFactoryImpl.shutdown();
    }
}
