package com.raldaro.wcf.core.util;

import com.raldaro.wcf.datasupport.util.Filter;

import org.apache.commons.io.FilenameUtils;

/**
 * A filter to check if a file matches certain hard coded extensions.
 *
 */
public class ExtensionFilter implements Filter<String> {
    /**
     * The caller's varargs array is stored as given.
     */
    private final String[] extensionsToCheck;

    /**
     * Shared instance. isExtension compares case-sensitively, so "PHOTO.JPG" is rejected.
     */
    public static final ExtensionFilter IMAGES = new ExtensionFilter("jpg", "png", "gif");

    /**
     * Specify the extensions to check for.
     * @param extensionsToCheck Should not have the '.' character.
     */
    public ExtensionFilter(String... extensionsToCheck) {
        this.extensionsToCheck = extensionsToCheck;
    }

    /**
     * Return true if no extensions were specified, otherwise check all the extensions.
     *
     * @param endString Doesn't have to contain a path, just needs the '.' character followed by the extension.
     * @return true if no extensions were specified or the file name has one of them.
     */
    @Override
    public boolean accept(String endString) {
        // A null or empty extension list accepts every name.
        if (extensionsToCheck == null || extensionsToCheck.length == 0) {
            return true;
        }

        // Extensions are given without the dot: "a/b.png" matches "png".
        return FilenameUtils.isExtension(endString, extensionsToCheck);
    }
}
