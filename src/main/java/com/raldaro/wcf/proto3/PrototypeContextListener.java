/*
 * Boots the prototype web application when the servlet container starts and shuts it down when the
 * context is destroyed. Startup builds one ExtensionContextImpl. It fills the context first with
 * services from PrototypeUtils and then with the fourteen implementations in loadExtensions, and
 * hands it to PersistenceManager. It then bootstraps the data layer, starts the WCF lifecycle with
 * that context and finally loads cartridges. JarServiceImpl and PersistenceServiceImpl register
 * themselves with PersistenceManager when they are constructed, so their registrations exist
 * before loadCartridges runs.
 */
package com.raldaro.wcf.proto3;

import com.raldaro.forge.ui.core.lifecycle.LifeCycleManager;
import com.raldaro.wcf.core.lifecycle.WCFLifeCycleManager;
import com.raldaro.wcf.proto3.services.AuditServiceImpl;
import com.raldaro.wcf.proto3.services.AuthorizationServiceImpl;
import com.raldaro.wcf.proto3.services.BrandingServiceImpl;
import com.raldaro.wcf.proto3.services.CustomQueryServiceImpl;
import com.raldaro.wcf.proto3.services.I18nServiceImpl;
import com.raldaro.wcf.proto3.services.JarServiceImpl;
import com.raldaro.wcf.proto3.services.PerformanceServiceImpl;
import com.raldaro.wcf.proto3.services.PersistenceServiceImpl;
import com.raldaro.wcf.proto3.services.RoleServiceImpl;
import com.raldaro.wcf.proto3.services.SQLParserServiceImpl;
import com.raldaro.wcf.proto3.services.ScriptServiceImpl;
import com.raldaro.wcf.proto3.services.TaggedViewServiceImpl;
import com.raldaro.wcf.proto3.services.TaskManagerServiceImpl;
import com.raldaro.wcf.proto3.services.UsageServiceImpl;
import com.raldaro.wcf.prototype.ExtensionContextImpl;
import com.raldaro.wcf.prototype.PersistenceManager;
import com.raldaro.wcf.prototype.services.PrototypeUtils;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Basic servlet context listener that loads the Wcf lifecycle.
 *
 */
public class PrototypeContextListener implements ServletContextListener {
    /**
     * {@inheritDoc}
     * Registers the services, bootstraps the data layer, starts the WCF lifecycle and loads the cartridges.
     * @param event {@inheritDoc}
     */
    @Override
    public void contextInitialized(final ServletContextEvent event) {
        // Runs first so that properties are loaded before any service is constructed;
        // RoleServiceImpl, for example, reads roles.properties from the site directory in its
        // static initializer when it is first instantiated in loadExtensions.
        PersistenceManager.loadProperties(event);
        ExtensionContextImpl context = new ExtensionContextImpl();
        PrototypeUtils.loadExtensions(context);
        loadExtensions(context);
        PersistenceManager.setExtensionContext(context);

        LifeCycleManager.bootstrapDataLayer();

        WCFLifeCycleManager.startup(context, context);

        PersistenceManager.loadCartridges();
    }

    /**
     * {@inheritDoc}
     * @param event {@inheritDoc}
     */
    @Override
    public void contextDestroyed(final ServletContextEvent event) {
        WCFLifeCycleManager.shutdown();
    }

    /**
     * Load the services that are used to initialize the WCF lifecycle.
     * @param context The extension context for the services
     */
    public static void loadExtensions(ExtensionContextImpl context) {
        // Each call builds a fresh instance. PerformanceServiceImpl allows only one instance per
        // class loader, so calling this method a second time throws IllegalStateException at that
        // registration.
        context.register(new AuditServiceImpl());
        context.register(new AuthorizationServiceImpl());
        context.register(new BrandingServiceImpl());
        context.register(new CustomQueryServiceImpl());
        context.register(new I18nServiceImpl());
        context.register(new JarServiceImpl());
        context.register(new PerformanceServiceImpl());
        context.register(new PersistenceServiceImpl());
        context.register(new RoleServiceImpl());
        context.register(new ScriptServiceImpl());
        context.register(new SQLParserServiceImpl());
        context.register(new TaggedViewServiceImpl());
        context.register(new TaskManagerServiceImpl());
        context.register(new UsageServiceImpl());
    }

}
