/*
 * Ant task that walks the directories selected by its nested dirsets and, in each one holding a
 * wcf.xml, hands that file and its sibling strings.properties to ModuleConverter. Ant fills
 * dirSets through createDirset before execute runs; execute then scans each set and calls convert
 * once per qualifying directory. Any I/O or converter failure is rethrown as a BuildException,
 * which ends the run at that directory without touching the rest.
 */
package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.module.converter.ConverterException;
import com.raldaro.wcf.core.module.converter.FileTarget;
import com.raldaro.wcf.core.util.Version;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.DirSet;

/**
 * This task facilitates the migration of old modules to the wcf.xml format. Every directory of the nested dirsets
 * that contains a wcf.xml file is converted.
 */
@SuppressWarnings({"ClassNamePrefixedWithPackageName"})
public class ModuleConverterTask extends org.apache.tools.ant.Task {
    // Filled by createDirset, once per nested dirset element; execute refuses to run while it is
    // empty.
    private final List<DirSet> dirSets = new ArrayList<DirSet>();

    public DirSet createDirset() {
        DirSet dirset = new DirSet();
        dirSets.add(dirset);
        return dirset;
    }

    @Override
    public void execute() throws BuildException {
        if (dirSets.isEmpty()) {
            throw new BuildException("At least one nested dirset must be specified");
        }

        for (DirSet ds : dirSets) {
            DirectoryScanner scanner = ds.getDirectoryScanner(getProject());
            File basedir = scanner.getBasedir();
            String[] moduleDirs = scanner.getIncludedDirectories();

            for (String name : moduleDirs) {
                // Scanner names are relative to basedir, so they are resolved against it here; a
                // directory without wcf.xml is skipped without any log entry.
                File parent = new File(basedir, name);
                File file = new File(parent, "wcf.xml");
                if (file.exists()) {
                    // strings.properties is passed whether or not it exists; what happens when it
                    // is absent is up to the converter and its target.
                    File stringsFile = new File(parent, "strings.properties");
                    convert(file, stringsFile);
                }
            }
        }
    }

    private void convert(File xmlFile, File stringsFile) {
        try {
            List<String> messages = new ArrayList<String>();
            // Warnings collected in messages are logged only when convert reports a conversion;
            // when it returns false nothing is logged and the messages are dropped.
            boolean converted = ModuleConverter.convert(new FileTarget(xmlFile, stringsFile), messages, false);
            if (converted) {
                log("Conversion to version " + Version.getWcfXmlVersion() + " completed for: " +
                        xmlFile.getAbsolutePath());
                if (!messages.isEmpty()) {
                    for (String message : messages) {
                        log(message, Project.MSG_WARN);
                    }
                }
            }
        } catch (IOException e) {
            throw new BuildException("Error accessing file " + xmlFile, e);
        } catch (ConverterException e) {
            throw new BuildException("Error converting file " + xmlFile, e);
        }
    }
}
