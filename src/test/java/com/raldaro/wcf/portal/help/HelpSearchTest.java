package com.raldaro.wcf.portal.help;

import com.raldaro.wcf.core.TestHome;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.help.SearchItem;
import com.raldaro.wcf.portal.SearchResultEntry;
import com.raldaro.wcf.portal.config.Factory;
import com.raldaro.wcf.portal.search.SearchManager;
import com.raldaro.wcf.portal.search.SearchProcess;
import com.raldaro.forge.extension.ExtensionContext;
import com.raldaro.wcf.services.I18nService;
import com.raldaro.wcf.services.Registry;
import com.sun.java.help.search.Indexer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The help search of the help book: the "wcf.onlineHelpSearch" provider of META-INF/portal.xml searches the JavaHelp index of
 * the help jars on the class path.
 */
public class HelpSearchTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void helpSearchFindsAWord() throws Exception {
        File dir = folder.newFolder("helptest");
        write(dir, "helptest.hs", "<helpset><title>Test help</title><mapref location=\"map.xml\"/>"
                + "<view><name>Search</name><data>JavaHelpSearch</data></view></helpset>");
        write(dir, "map.xml", "<map><mapID target=\"gauges\" url=\"gauges.html\"/><mapID target=\"tables\" url=\"tables.html\"/></map>");
        write(dir, "gauges.html", "<html><head><title>Pulse gauges</title></head><body>A pulse gauge shows a value as a pulse.</body></html>");
        write(dir, "tables.html", "<html><head><title>Tables</title></head><body>A table lists rows and columns.</body></html>");
        File config = write(folder.getRoot(), "index.cfg", "IndexRemove " + dir.getPath() + File.separator + "\n");
        new Indexer().compile(new String[] {"-c", config.getPath(), "-db", new File(dir, "JavaHelpSearch").getPath(),
                new File(dir, "gauges.html").getPath(), new File(dir, "tables.html").getPath()});
        File jar = new File(folder.getRoot(), "helptest.jar");
        jar(dir, jar);

        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // the program's class path, as the servlet container's class loader shows it, with the help jar
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        urls.add(jar.toURI().toURL());
        thread.setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]), loader));
        try {
            // the frames of META-INF/portal.xml read the home's settings as Factory loads them
            TestHome.start();
            Class.forName(Factory.class.getName());
            Registry.setContext(proxy(ExtensionContext.class, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] args) {
                    return args[0] == I18nService.class ? proxy(I18nService.class, new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] args) {
                            return Collections.singleton(Locale.ENGLISH);
                        }
                    }) : null;
                }
            }));
            SearchProcess process = SearchManager.createSearchProcess(actionContext("pulse"), "wcf.onlineHelpSearch");
            process.run();

            assertTrue(process.getSearchProvider().isSearchDone());
            Collection<SearchResultEntry> results = process.getSearchProvider().getResults(timeRange(), false);
            assertEquals(1, results.size());
            SearchResultEntry entry = results.iterator().next();
            assertEquals("Pulse gauges", entry.getName(Locale.ENGLISH));
            SearchItem item = (SearchItem) entry.getItem();
            assertEquals("gauges.html", item.getFilename());
            assertEquals("gauges", item.getTarget());
        } finally {
            thread.setContextClassLoader(loader);
        }
    }

    private static ActionContext actionContext(final String searchValue) {
        return proxy(ActionContext.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                String name = m.getName();
                if (name.equals("getParameter")) {
                    return "searchValue".equals(args[0]) ? searchValue : null;
                } else if (name.equals("getLocale") || name.equals("getUserLocale")) {
                    return Locale.ENGLISH;
                } else if (name.equals("getUserModuleName")) {
                    return "user";
                } else if (name.equals("getTimeRange")) {
                    return proxy(TimeRange.class, new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] args) {
                            return timeRange();
                        }
                    });
                }
                return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }

    private static SpecificTimeRange timeRange() {
        return new SpecificTimeRange(new Date(0), new Date(), 60000L, 100);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void jar(File dir, File jar) throws IOException {
        List<File> files = new ArrayList<File>();
        collect(dir, files);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        try {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(dir.toURI().relativize(file.toURI()).getPath()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }

    private static void collect(File dir, List<File> files) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                collect(file, files);
            } else {
                files.add(file);
            }
        }
    }
}
