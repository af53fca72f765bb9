/*
 * Starts and stops the web console framework along with the servlet context. On start it logs the
 * version and registers a fixed set of extension objects with the registry context. It then
 * initialises payloads and sessions, gives the jar manager the legacy jar names read from a
 * web-app file, sets the default theme from a context init parameter and hands the Java function
 * support this class's loader. Modules are loaded last. On shutdown it stops timers, the SQL
 * parser and data sources, stores settings, favourites and state, shuts down sessions and
 * payloads, and unregisters the same extension instances it registered.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.forge.extension.ExtensionContext;
import com.raldaro.forge.ui.core.util.TimerManager;
import com.raldaro.wcf.core.data.factory.impl.WritableDataObjectFactoryImpl;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.base.ModuleFactoryImpl;
import com.raldaro.wcf.core.module.function.impl.JavaImpl;
import com.raldaro.wcf.core.module.runtimevalue.impl.DataPointFactoryImpl;
import com.raldaro.wcf.core.renderers.RendererFactoryImpl;
import com.raldaro.wcf.core.scanners.JarManager;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.settings.Favourites;
import com.raldaro.wcf.core.settings.StateManager;
import com.raldaro.wcf.core.util.Version;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.portal.books.PayloadManager;
import com.raldaro.wcf.portal.proxy.LegacyBridgeImpl;
import com.raldaro.wcf.portal.session.PortalSessionFactory;
import com.raldaro.wcf.portal.sqlparser.SQLParser;
import com.raldaro.wcf.portal.util.ThemeUtils;
import com.raldaro.wcf.services.Registry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class PortalServletContextListener implements ServletContextListener {

    private static final Log LOG = LogFactory.getLog(PortalServletContextListener.class);

    /**
     * Holds the exact instances registered at startup so that shutdown unregisters those same
     * objects; only registerExtensions fills it.
     */
    private final List<Object> extensions = new ArrayList<Object>();

    public void contextInitialized(final ServletContextEvent servletContextEvent) {
        LOG.info("Web Console Framework " + Version.getVersion() + " (Build: " + Version.getBuild() + ")");

        registerExtensions();

        PayloadManager.init();

        PortalSessionFactory.init();

        ServletContext servletContext = servletContextEvent.getServletContext();
        // A missing list file gives an empty set, not null, so the jar manager always receives a
        // set.
        JarManager.init(loadLegacyJarList(servletContext));

        ThemeUtils.setDefaultTheme(servletContext.getInitParameter("com.raldaro.wcf.portal.defaultTheme"));

        JavaImpl.setWebClassLoader(this.getClass().getClassLoader());

        // Modules are loaded only after the extensions, class loader, theme and legacy jar list
        // are in place.
        ModuleManager.loadModules();
    }

    public void contextDestroyed(final ServletContextEvent servletContextEvent) {
        TimerManager.shutdown();
        SQLParser.shutdown();
        DataSourceManager.closeAll();

        // Settings are stored after timers, the SQL parser and data sources have stopped, and
        // before sessions and payloads are shut down.
        CustomSettings.storeAll();
        Favourites.storeAll();
        StateManager.storeAll();

        PortalSessionFactory.shutdown();
        PayloadManager.shutdown();

        // Unregistering comes last, the reverse of startup, where registering comes first.
        unregisterExtensions();
    }

    private void registerExtensions() {
        extensions.add(new DataPointFactoryImpl());
        extensions.add(new ModuleFactoryImpl());
        extensions.add(new RendererFactoryImpl());
        extensions.add(new WritableDataObjectFactoryImpl());
        extensions.add(new ServiceLayerImpl());
        extensions.add(new LegacyBridgeImpl());

        // Optionally try adding wizard directors
        try {
            // The class is loaded by name without running its static initialiser and is built
            // through its no-argument constructor; any failure, such as the class being absent, is
            // only logged, and the other extensions are still registered.
            extensions.add(Class.forName("com.raldaro.wcf.components.portal.wizards.directors.WizardDirectorFactoryImpl", false, getClass().getClassLoader()).newInstance());
        } catch (Exception e) {
            LOG.warn("Error creating instance of WizardDirectorFactoryImpl");
        }

        // Registration starts only once the list is complete and follows insertion order.
        final ExtensionContext context = Registry.getContext();
        for (Object extension : extensions) {
            context.register(extension);
        }
    }

    private void unregisterExtensions() {
        final ExtensionContext context = Registry.getContext();
        for (Object extension : extensions) {
            context.unregister(extension);
        }
    }

    @NotNull
    private static Set<String> loadLegacyJarList(@NotNull final ServletContext servletContext) {
        // The path is resolved against the web application root; getResourceAsStream returns null
        // when no such resource exists.
        final InputStream inputStream = servletContext.getResourceAsStream("WEB-INF/wcf-legacy-jars.txt");
        final Set<String> jars;
        if (inputStream == null) {
            jars = Collections.emptySet();
        } else {
            jars = new HashSet<String>();
            // No charset is given, so the platform default charset decodes the file.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                String line;
                while((line = reader.readLine()) != null) {
                    // Lines are not trimmed: empty lines and lines starting with '#' are skipped,
                    // any other line is added as it is, and duplicates collapse in the set. For
                    // example, the lines '# old', '', 'a.jar', 'a.jar' give {a.jar}, while ' #x'
                    // would be kept with its leading space.
                    if (!line.isEmpty() && line.charAt(0) != '#') jars.add(line);
                }
            }
            catch(IOException e) {
                // A read error keeps the lines read before it, and that partial set is still
                // returned.
                LOG.warn("Error loading legacy jar list", e);
            }
            finally {
                try {
                    // Closing the reader also closes the resource stream beneath it.
                    reader.close();
                }
                catch(IOException e) {
                    LOG.warn("Error closing legacy jar list", e);
                }
            }
        }
        return jars;
    }
}
