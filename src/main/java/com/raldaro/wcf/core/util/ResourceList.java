package com.raldaro.wcf.core.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Result of the method that lists all resources in a base directory. Itself an array list of Resource objects. It also
 * tracks the Jars that need to stay open as long as the list of resources is used.
 */
public class ResourceList extends ArrayList<Resource> {
    private static final Log LOG = LogFactory.getLog(ResourceList.class);

    /**
     * Jars opened during scans. The JarResources in this list read through them, so they must stay
     * open until those resources are no longer read.
     */
    private final List<JarFile> jars = new ArrayList<>();

    protected void addJar(JarFile jar) {
        jars.add(jar);
    }

    /**
     * Tries every jar even if one fails to close. The jars list is not cleared.
     */
    public void close() {
        for (final JarFile jar : jars) {
            try {
                jar.close();
            } catch (IOException e) {
                LOG.warn("Error closing jar: " + jar, e);
            }
        }
    }
}
