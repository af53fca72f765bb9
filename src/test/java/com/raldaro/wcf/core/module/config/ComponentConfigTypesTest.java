/*
 * The config types are registered once per class. Setup starts TestHome and builds the module
 * serializer. It then passes every META-INF resource from the class path roots that hold
 * META-INF/wcf-metadata to one ConfigTypeLoader, and then calls finish. Tests wrap a single view
 * in module XML. They either load it directly at 3-28 or write an older version, convert it with
 * ModuleConverter.main and load the result. They check the typed getters, defaults and the error
 * for an unknown property.
 */
package com.raldaro.wcf.core.module.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import com.raldaro.wcf.components.table2.ColumnCustomizationPolicy;
import com.raldaro.wcf.core.TestHome;
import com.raldaro.wcf.core.module.ModuleConverter;
import com.raldaro.wcf.core.module.base.ModuleImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.scanners.ConfigTypeLoader;
import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.core.util.ResourceList;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import org.jibx.runtime.JiBXException;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration types under META-INF/wcf-metadata, loaded as the start's class path scan loads
 * them, read a view's configuration in a module file, also one that ModuleConverter converted from an older version.
 */
public class ComponentConfigTypesTest {

    /**
     * The serializer is built once TestHome has started and is used by every test to read module
     * XML.
     */
    private static JiBXSerializer SERIALIZER;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void scanTheClassPath() throws Exception {
        TestHome.start();
        SERIALIZER = new JiBXSerializer(ModuleImpl.class);
        // The start's class path scan hands each META-INF resource to the config type loader.
        ClassLoader classLoader = ComponentConfigTypesTest.class.getClassLoader();
        ResourceList resources = new ResourceList();
        // Each URL points at a wcf-metadata folder, and going two folders up gives its class path
        // root. For example, classes/META-INF/wcf-metadata gives classes, which is then searched
        // under META-INF/. Each URL must be a file URL, since it becomes a File.
        for (URL url : Collections.list(classLoader.getResources("META-INF/wcf-metadata/"))) {
            Resource.findInDirectory(new File(url.toURI()).getParentFile().getParentFile(), "META-INF/", resources);
        }
        ConfigTypeLoader loader = new ConfigTypeLoader();
        for (Resource resource : resources) {
            // Every resource reaches the loader before finish runs once for them all, and the
            // resource list is closed only after finish.
            loader.processResource(resource, classLoader);
        }
        loader.finish(classLoader);
        resources.close();
    }

    @Test
    public void tableViewConfigurationIsReadWithItsRootType() throws Exception {
        // Only columns and showHeadersOnNull are given. The test expects the type's defaults for
        // the rest: true for the column's visible flag and false for chooseReactionLegacy.
        ConfigDataObject config = load("wcf.table.row-table",
                "<property name=\"columns\"><list-value><object><property name=\"id\"><string>name</string></property></object></list-value></property>"
                + "<property name=\"showHeadersOnNull\"><boolean value=\"true\"/></property>").getMainView().getConfiguration();
        // The type's name is component., then the component id, then :Root.
        assertEquals("component.wcf.table.row-table:Root", config.getType().getQualifiedName());
        List<ConfigDataObject> columns = config.getList("columns");
        assertEquals("name", columns.get(0).getString("id"));
        assertTrue(columns.get(0).getBoolean("visible"));
        assertTrue(config.getBoolean("showHeadersOnNull"));
        assertFalse(config.getBoolean("chooseReactionLegacy"));
    }

    @Test
    public void propertyThatTheRootTypeLacksFailsTheModule() throws Exception {
        try {
            // A time plot's Root type has no columns property, so the whole module load fails with
            // a JiBXException that names the property and the type.
            load("wcf.chart.time-plot", "<property name=\"columns\"><string>x</string></property>");
            fail("a property that the type lacks loaded");
        } catch (JiBXException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unexpected property name columns in object of type component.wcf.chart.time-plot:Root"));
        }
    }

    @Test
    public void viewConfigOfVersion322IsReadBackAfterConversion() throws Exception {
        // A 3-22 gauge with only max set. After conversion, its popup options are expected to ask
        // for legacy sizing, which the file never stated.
        ConfigDataObject config = convertAndLoad("3-22", "wcf.gauge.circular", "config", "<property name=\"max\"><double value=\"100\"/></property>");
        assertEquals(100, config.getDouble("max"), 0);
        assertTrue(config.getDataObject("popupOptions").getBoolean("useLegacySizing"));
    }

    @Test
    public void allowCustomizationOfVersion315IsReadBackAsTheColumnCustomizationPolicy() throws Exception {
        // A 3-15 table whose tree config allows customization is expected to read back with the
        // policy none.
        ConfigDataObject config = convertAndLoad("3-15", "wcf.table.row-table", "tree-config", "<property name=\"allowCustomization\"><boolean value=\"true\"/></property>");
        assertEquals(ColumnCustomizationPolicy.none, config.getEnum("columnCustomizationPolicy"));
    }

    /**
     * Builds a module whose only view is also its main view, with the properties wrapped in the
     * given tag, such as config or tree-config.
     */
    private static String module(String version, String component, String configTag, String properties) {
        return "<module version=\"" + version + "\" display-name=\"Configured\" last-entity-id=\"1\" main-view=\"1\">"
                + "<view id=\"1\" display-name=\"View\" component=\"" + component + "\"><" + configTag + ">" + properties + "</" + configTag
                + "></view></module>";
    }

    private static ModuleImpl load(String component, String properties) throws Exception {
        // The module is written at 3-28, the version the binding expects, so no conversion is
        // needed.
        String xml = module("3-28", component, "config", properties);
        return (ModuleImpl) SERIALIZER.load("user:configured", new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "user:configured");
    }

    /** A view of an older module version, converted by ModuleConverter's command line and read back. */
    private ConfigDataObject convertAndLoad(String version, String component, String configTag, String properties) throws Exception {
        // newFile fails if old.xml already exists, so each test can convert only once, and the
        // rule gives every test a fresh folder.
        File file = folder.newFile("old.xml");
        Files.write(file.toPath(), module(version, component, configTag, properties).getBytes(StandardCharsets.UTF_8));
        // The converter rewrites the file in place. The stream is opened only afterwards, so it
        // reads the converted content, and it is closed in finally even if the load throws.
        ModuleConverter.main(new String[] {file.getPath()});
        FileInputStream in = new FileInputStream(file);
        try {
            return ((ModuleImpl) SERIALIZER.load("user:old", in, "user:old")).getMainView().getConfiguration();
        } finally {
            in.close();
        }
    }
}
