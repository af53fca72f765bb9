/*
 * Each test loads module XML with one JiBXSerializer for ModuleImpl, built after TestHome has
 * started, then stores it back or inspects it. Converter tests write a module into a per-test
 * temporary folder and run ModuleConverter.main on its path while System.out is captured. They
 * then read the rewritten file. XML is compared after the whitespace between elements is removed,
 * so only content counts.
 */
package com.raldaro.wcf.core.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.ResourceBundle;

import com.raldaro.wcf.core.TestHome;
import com.raldaro.wcf.core.module.base.ModuleImpl;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jibx.runtime.JiBXException;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Module files through the module binding (JiBX_moduleFactory) and ModuleConverter's command line, and the public
 * strings of a loaded module.
 */
public class ModuleBindingTest {

    /**
     * This serializer is shared by all tests and set in startHome, so it is null until the class
     * setup has run.
     */
    private static JiBXSerializer SERIALIZER;

    @BeforeClass
    public static void startHome() throws Exception {
        // TestHome starts at most once per JVM, so this call does little when another test class
        // has already started it.
        TestHome.start();
        SERIALIZER = new JiBXSerializer(ModuleImpl.class);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void moduleLoadsAndStoresBackToTheSameContent() throws Exception {
        byte[] original = read("sample-module.xml");
        ModuleImpl module = (ModuleImpl) SERIALIZER.load("user:sample", new ByteArrayInputStream(original), "user:sample");
        assertEquals("Sample", module.getDisplayName());

        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        SERIALIZER.store(module, stored);
        // Both sides go through canonical, so a difference in indentation or line breaks alone
        // does not fail the test, but a change in elements, attributes or text does.
        assertEquals(canonical(original), canonical(stored.toByteArray()));
    }

    /** A module that stores no public strings gets an empty bundle of them, whose keys a function's script can list. */
    @Test
    public void aModuleWithoutPublicStringsListsNoKeys() throws Exception {
        ModuleImpl module = (ModuleImpl) SERIALIZER.load("user:sample", new ByteArrayInputStream(read("sample-module.xml")), "user:sample");
        ResourceBundle strings = module.getPublicResourceBundle(Locale.ENGLISH);
        assertTrue(strings.keySet().isEmpty());
        assertFalse(strings.containsKey("title"));
    }

    @Test
    public void percentLengthIsReadBackAsStored() throws Exception {
        // Round-trips a single Length rather than a module: 50 percent must come back with the
        // percent unit and print as 50%.
        JiBXSerializer serializer = new JiBXSerializer("module", Length.class);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        serializer.store(new Length(50, Length.Unit.percent), stored);
        Length length = (Length) serializer.load("length", new ByteArrayInputStream(stored.toByteArray()));
        assertEquals(Length.Unit.percent, length.getUnit());
        assertEquals("50%", length.toString());
    }

    @Test
    public void moduleOfAnotherVersionFailsWithTheVersionError() throws Exception {
        try {
            // The file is of version 3-27 while the binding expects 3-28. The load must throw
            // JiBXException with exactly this message, and fail runs only if the file loads.
            SERIALIZER.load("user:old", new ByteArrayInputStream(read("old-module.xml")), "user:old");
            fail("a module of version 3-27 loaded");
        } catch (JiBXException e) {
            assertEquals("invalid version. Found: 3-27 expected: 3-28", e.getMessage());
        }
    }

    @Test
    public void moduleConverterConvertsAModuleFile() throws Exception {
        // A copy is converted so the class path resource stays unchanged. The converter rewrites
        // the file in place, and its root's version attribute must then read 3-28.
        File file = copy("old-module.xml");
        String out = runConverter(file);
        assertTrue(out, out.contains("Conversion to version 3-28 completed for file: " + file));
        assertTrue(out, out.contains("Some changes were made."));
        assertEquals("3-28", new SAXBuilder().build(file).getRootElement().getAttributeValue("version"));
    }

    @Test
    public void moduleConverterDisablesTheColumnCustomizationOfATableWithoutTreeConfig() throws Exception {
        File file = folder.newFile("table.xml");
        // A version 2-37 row table with no tree config; the converter is expected to add a
        // columnCustomizationPolicy of none.
        Files.write(file.toPath(), ("<module version=\"2-37\" display-name=\"Tables\" last-entity-id=\"1\" main-view=\"1\">"
                + "<view id=\"1\" display-name=\"Table\" component=\"wcf.table.row-table\"/></module>").getBytes(StandardCharsets.UTF_8));
        String out = runConverter(file);
        assertTrue(out, out.contains("Some changes were made."));
        // Removing the whitespace between tags lets the expected property match as one string,
        // whatever indentation the converter writes.
        String converted = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
        assertTrue(converted, converted.contains("<property name=\"columnCustomizationPolicy\"><enum value=\"none\"/></property>"));
    }

    @Test
    public void moduleConverterKeepsADownloadTaskThatOpenedNoNewWindowAnAttachment() throws Exception {
        File file = folder.newFile("download.xml");
        // An openNewWindow of false in a 3-27 download task must come out as the openPolicy
        // openAsAttachment.
        Files.write(file.toPath(), ("<module version=\"3-27\" display-name=\"Downloads\" last-entity-id=\"1\"><task id=\"1\" display-name=\"Download\" "
                + "component=\"wcf.download-file\"><config><property name=\"openNewWindow\"><boolean value=\"false\"/></property></config></task></module>").getBytes(StandardCharsets.UTF_8));
        runConverter(file);
        String converted = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
        assertTrue(converted, converted.contains("<property name=\"openPolicy\"><enum value=\"openAsAttachment\"/></property>"));
    }

    @Test
    public void moduleConverterKeepsTheDropDownModeOfATableOff() throws Exception {
        File file = folder.newFile("dropdown.xml");
        // A boolean dropDownModeEnabled of false in a 3-20 table must become the enum value off.
        Files.write(file.toPath(), ("<module version=\"3-20\" display-name=\"Tables\" last-entity-id=\"1\" main-view=\"1\"><view id=\"1\" display-name=\"Table\" "
                + "component=\"wcf.table.row-table\"><config><property name=\"dropDownModeConfiguration\"><object><property name=\"dropDownModeEnabled\">"
                + "<boolean value=\"false\"/></property></object></property></config></view></module>").getBytes(StandardCharsets.UTF_8));
        runConverter(file);
        String converted = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
        assertTrue(converted, converted.contains("<property name=\"dropDownModeEnabled\"><enum value=\"off\"/></property>"));
    }

    @Test
    public void moduleConverterReportsAMalformedFile() throws Exception {
        File file = folder.newFile("broken.xml");
        // The root element is never closed. The converter is expected to print an error that
        // starts with the file's path, rather than throw.
        Files.write(file.toPath(), "<module version=\"3-27\">".getBytes(StandardCharsets.UTF_8));
        String out = runConverter(file);
        assertTrue(out, out.startsWith("Error converting file " + file + ":"));
        assertTrue(out, out.contains("Error loading document"));
    }

    /**
     * Redirects System.out to a UTF-8 buffer while the converter runs and restores it in finally,
     * so a failing conversion cannot leave the stream redirected for later tests. The printed text
     * is returned for the assertions.
     */
    private String runConverter(File file) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            ModuleConverter.main(new String[] {file.getPath()});
        } finally {
            System.setOut(saved);
        }
        return out.toString("UTF-8");
    }

    private File copy(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // The name resolves relative to this class's package. REPLACE_EXISTING lets the copy
        // overwrite a file of that name in the folder.
        InputStream in = getClass().getResourceAsStream(name);
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
        return file;
    }

    private byte[] read(String name) throws Exception {
        // Turning the resource URL into a File needs a file URL, so the resource must be an
        // unpacked file rather than an entry in a jar.
        return Files.readAllBytes(new File(getClass().getResource(name).toURI()).toPath());
    }

    /** The document without the layout between elements, so that only the content is compared. */
    private static String canonical(byte[] xml) throws Exception {
        String text = new String(xml, StandardCharsets.UTF_8);
        // JDOM's compact format trims and normalizes text whitespace and writes no indentation.
        return new XMLOutputter(Format.getCompactFormat()).outputString(new SAXBuilder().build(new StringReader(text)));
    }
}
