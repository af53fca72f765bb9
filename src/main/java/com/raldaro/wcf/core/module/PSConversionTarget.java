/*
 * Conversion target that routes every read and write to files of one module in the persistence
 * service: wcf.xml, strings.properties, and script files under scripts/. The module id given to
 * the constructor selects the storage used for all of them.
 */
package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.module.converter.ConversionTarget;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.ScriptService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ConversionTarget made using the PersistenceService
 *
 */
public class PSConversionTarget implements ConversionTarget {

    private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);

    private static final String STRINGS_FILE = "strings.properties";

    private static final ScriptService SCRIPT_SERVICE = Registry.getInstance(ScriptService.class);
    /**
     * Must stay after SCRIPT_SERVICE, since static fields initialise in textual order; the
     * extension is read once, when the class loads, and later changes to the default script type
     * are not seen.
     */
    private static final String FILE_EXTENSION = SCRIPT_SERVICE.getDefaultType().getFileExtension();

    private final String moduleId;

    public PSConversionTarget(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public OutputStream getScriptFileOutputStream(String id) throws IOException {
        // Id "calc" becomes "scripts/calc." followed by the default script type's extension,
        // stored under this module.
        String filename = "scripts/" + id + '.' + FILE_EXTENSION;
        return PERSISTENCE_SERVICE.store(moduleId, filename);
    }

    public InputStream getXmlInputStream() throws IOException {
        return PERSISTENCE_SERVICE.get(moduleId, "wcf.xml");
    }

    public OutputStream getXmlOutputStream() throws IOException {
        return PERSISTENCE_SERVICE.store(moduleId, "wcf.xml");
    }

    public InputStream getStringsInputStream() throws IOException {
        return PERSISTENCE_SERVICE.get(moduleId, STRINGS_FILE);
    }

    public OutputStream getStringsOutputStream() throws IOException {
        return PERSISTENCE_SERVICE.store(moduleId, STRINGS_FILE);
    }
}
