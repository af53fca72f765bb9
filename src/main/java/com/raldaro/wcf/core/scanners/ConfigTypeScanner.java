/*
 * Shared test for config type scanners: a resource counts when it is a types.xml under
 * META-INF/wcf-metadata/ whose first folder is one of the six listed names.
 */
package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.util.Resource;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ConfigTypeScanner {
    private static final int START = "META-INF/wcf-metadata/".length();
    private static final List<String> DIRECTORIES = Arrays.asList("wcf", "common", "renderer", "component", "task", "association");

    protected static boolean matches(@NotNull Resource resource) {
        return resource.matches("META-INF/wcf-metadata/", "types.xml") && indexOf(resource.getPath()) != -1;
    }

    protected static int indexOf(@NotNull String path) {
        // E.g. META-INF/wcf-metadata/renderer/x/types.xml yields "renderer", index 2; an unlisted
        // folder gives -1.
        return DIRECTORIES.indexOf(path.substring(START, path.indexOf('/', START)));
    }
}
