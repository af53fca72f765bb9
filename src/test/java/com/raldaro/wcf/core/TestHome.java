package com.raldaro.wcf.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.raldaro.wcf.core.module.ModuleConverter;
import com.raldaro.wcf.datasupport.wcfdo.XmlTypeLoader;
import com.raldaro.wcf.prototype.PersistenceManager;

/**
 * Test helper: an empty WCF home in a temporary folder, the services that ModuleConverter starts
 * from the command line, and the wcf.settings namespace that the start's namespace scanner loads.
 */
public final class TestHome {

    private static File home;

    private TestHome() {
    }

    /** Starts the home once and returns its folder. */
    public static synchronized File start() throws IOException {
        if (home == null) {
            home = Files.createTempDirectory("wcf-home").toFile();
            PersistenceManager.loadHome(home.getPath());
            XmlTypeLoader.loadNamespace("wcf.settings", TestHome.class.getClassLoader());
            try {
                Class.forName(ModuleConverter.class.getName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return home;
    }
}
