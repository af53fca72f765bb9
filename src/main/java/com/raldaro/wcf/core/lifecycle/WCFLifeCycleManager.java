/*
 * Starts and stops the extension's core services. startup hands the extension context and
 * broadcaster to the shared UI lifecycle manager, stores both in the Registry, sets the context on
 * ServiceRegistry, and only then loads module namespaces. shutdown stops the lifecycle manager and
 * clears the context again.
 */
package com.raldaro.wcf.core.lifecycle;

import com.raldaro.forge.extension.ExtensionBroadcaster;
import com.raldaro.forge.extension.ExtensionContext;
import com.raldaro.forge.ui.core.lifecycle.LifeCycleManager;
import com.raldaro.wcf.core.module.types.ModuleNamespace;
import com.raldaro.wcf.servicelayer.ServiceRegistry;
import com.raldaro.wcf.services.Registry;

import org.jetbrains.annotations.NotNull;

public class WCFLifeCycleManager {

    private WCFLifeCycleManager() {
    }

    public static void startup(@NotNull ExtensionContext context, @NotNull ExtensionBroadcaster broadcaster) {

        LifeCycleManager.startup(context, broadcaster);
        Registry.setContext(context);
        Registry.setBroadcaster(broadcaster);

        ServiceRegistryImpl.init(context);

        ModuleNamespace.loadNamespaces();
    }

    public static void shutdown() {
        LifeCycleManager.shutdown();
        ServiceRegistryImpl.clear();
    }

    /**
     * Private subclass whose only job is to assign the context field inherited from
     * ServiceRegistry, so that field can be set and reset only through startup and shutdown.
     */
    private static class ServiceRegistryImpl extends ServiceRegistry {

        public static void init(@NotNull ExtensionContext extensionContext) {
            context = extensionContext;
        }

        public static void clear() {
            context = null;
        }

    }
}
