/*
 * Builds small module archives in a temporary folder, runs MergeTool on them in a child JVM and
 * reads the merged archive back to check what it keeps. zip and sampleZip write the inputs. view
 * supplies the view elements whose uuid and ts the merge compares. run copies the webapp's WCF
 * home to a fresh folder, points the child at it and returns the child's combined output. Each
 * merge test passes the original archive, the modified archive and an output path, then opens that
 * path with .zip appended.
 */
package com.raldaro.wcf.core.module.util;

import com.raldaro.wcf.core.util.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * MergeTool as the README runs it: its own Java process on the WCF home that com.raldaro.wcf.home
 * names.
 */
public class MergeToolTest {
    /**
     * Used both to build the sample archives and to count the uuid elements the merged file must
     * keep; like the home copied in run, it is resolved against the working directory.
     */
    private static final String SAMPLE = "src/main/webapp/WEB-INF/wcf/cartridges/default/system/sample/wcf.xml";

    /**
     * A fresh folder for each test. run creates a wcf folder in it, so a test can call run only
     * once, because newFolder fails on a folder that already exists.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File zip(String name, String displayName, String views) throws Exception {
        // Puts the module under system/m1/, the folder the first test reads back.
        return zip(name, "system/m1/", displayName, views);
    }

    private File zip(String name, String folder, String displayName, String views) throws Exception {
        File file = tmp.newFile(name);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        // The folder must end with a slash. Each archive holds a module definition and a strings
        // file under it, plus a readme.txt at the root, so a test can see that entries other than
        // wcf.xml reach the merged archive.
        out.putNextEntry(new ZipEntry(folder + "wcf.xml"));
        // The version is the one Version reports for wcf.xml, and last-entity-id 4 equals the
        // highest view id the tests pass.
        out.write(("<module version=\"" + Version.getWcfXmlVersion() + "\" display-name=\"" + displayName
                + "\" last-entity-id=\"4\">" + views + "</module>").getBytes("UTF-8"));
        out.closeEntry();
        out.putNextEntry(new ZipEntry(folder + "strings.properties"));
        out.write(("title=" + displayName + "\n").getBytes("UTF-8"));
        out.closeEntry();
        out.putNextEntry(new ZipEntry("readme.txt"));
        out.write("notes".getBytes("UTF-8"));
        out.closeEntry();
        out.close();
        return file;
    }

    /** A view as the program writes it: the merge tells edits from additions by its uuid and its time stamp. */
    private static String view(int id, String displayName, long timestamp) {
        // Only ids 0 to 9 keep the uuid's last group at twelve digits; the tests use 1, 2 and 4.
        return "<view id=\"" + id + "\" display-name=\"" + displayName + "\" ts=\"" + timestamp
                + "\" component=\"wcf.table.row-table\"><uuid>00000000-0000-0000-0000-00000000000" + id + "</uuid><config/></view>";
    }

    private String run(String... args) throws Exception {
        File home = tmp.newFolder("wcf");
        // The copy gives each test's child a full home of its own to read from.
        FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF/wcf"), home);
        // The child runs the same java binary and class path as this JVM, with
        // com.raldaro.wcf.home set to the copy, so the merge works on the copy.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Dcom.raldaro.wcf.home=" + home.getPath(), MergeTool.class.getName()));
        command.addAll(Arrays.asList(args));
        // Error output is merged into the returned text, so the usage test sees a message written
        // to either stream.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        try {
            // Reading to the end before waitFor drains the pipe, so a child that prints a lot
            // cannot block on it. The exit code is not checked.
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
            process.waitFor();
        }
    }

    @Test
    public void mergesTheModulesOfTwoArchives() throws Exception {
        File out = new File(tmp.getRoot(), "merged");
        // View 1 is the same in both archives, view 2 is renamed with ts raised from 1 to 2, and
        // view 4 exists only in the modified archive. The merge must therefore take both the
        // rename and the addition.
        String first = view(1, "First", 1);
        run(zip("orig.zip", "Original", first + view(2, "Second", 1)).getPath(),
                zip("mod.zip", "Modified", first + view(2, "Renamed", 2) + view(4, "Added", 2)).getPath(), out.getPath());

        ZipFile result = new ZipFile(out.getPath() + ".zip");
        try {
            InputStream module = result.getInputStream(result.getEntry("system/m1/wcf.xml"));
            try {
                String merged = IOUtils.toString(module, "UTF-8");
                // The module's own display-name must come from the modified archive.
                assertTrue(merged, merged.contains("display-name=\"Modified\""));
                assertTrue(merged, merged.contains("display-name=\"Renamed\"") && merged.contains("display-name=\"Added\""));
            } finally {
                module.close();
            }
            // The strings file and the root readme.txt must survive the merge.
            assertNotNull(result.getEntry("system/m1/strings.properties"));
            assertNotNull(result.getEntry("readme.txt"));
        } finally {
            result.close();
        }
    }

    /** A user module's strings, which its types read, pass through the merge as a file. */
    @Test
    public void keepsTheStringsFileOfAUserModule() throws Exception {
        File out = new File(tmp.getRoot(), "merged");
        // The view lists are empty, so only the module attributes and the side files differ.
        run(zip("orig.zip", "user/m1/", "Original", "").getPath(), zip("mod.zip", "user/m1/", "Modified", "").getPath(), out.getPath());

        ZipFile result = new ZipFile(out.getPath() + ".zip");
        try {
            ZipEntry strings = result.getEntry("user/m1/strings.properties");
            assertNotNull(strings);
            // The content must still begin with the title line that zip wrote.
            assertTrue(IOUtils.toString(result.getInputStream(strings), "UTF-8").startsWith("title="));
        } finally {
            result.close();
        }
    }

    /** The shipped sample module's definition as an archive, with one text of it replaced. */
    private File sampleZip(String name, String text, String replacement) throws Exception {
        File file = tmp.newFile(name);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        out.putNextEntry(new ZipEntry("system/sample/wcf.xml"));
        // String.replace changes every occurrence. If the text is absent, the archive is a plain
        // copy of the sample.
        out.write(FileUtils.readFileToString(new File(SAMPLE), "UTF-8").replace(text, replacement).getBytes("UTF-8"));
        out.closeEntry();
        out.close();
        return file;
    }

    @Test
    public void mergesTheShippedSampleModuleWithAViewRenamedAsTheEditorStoresIt() throws Exception {
        // This is the opening of view 80 as the sample stores it. The original archive replaces it
        // with itself; the modified archive renames it and raises ts by 2.
        String view = "<view id=\"80\" display-name=\"Items\" ts=\"1785542400000\"";
        File out = new File(tmp.getRoot(), "merged");
        run(sampleZip("orig.zip", view, view).getPath(),
                sampleZip("mod.zip", view, "<view id=\"80\" display-name=\"Renamed\" ts=\"1785542400002\"").getPath(), out.getPath());

        ZipFile result = new ZipFile(out.getPath() + ".zip");
        try {
            String merged = IOUtils.toString(result.getInputStream(result.getEntry("system/sample/wcf.xml")), "UTF-8");
            // The rename must win. A uuid count equal to the sample's shows that the merge neither
            // dropped nor doubled a view.
            assertTrue(merged, merged.contains("display-name=\"Renamed\"") && !merged.contains("display-name=\"Items\""));
            assertEquals(StringUtils.countMatches(FileUtils.readFileToString(new File(SAMPLE), "UTF-8"), "<uuid>"),
                    StringUtils.countMatches(merged, "<uuid>"));
        } finally {
            result.close();
        }
    }

    @Test
    public void printsItsUsageForAnUnusableArgumentList() throws Exception {
        // Two arguments instead of three. The named files don't exist, yet the output must still
        // begin with the usage line.
        String out = run("only.zip", "two.zip");
        assertTrue(out, out.startsWith("Usage: MergeTool"));
    }
}
