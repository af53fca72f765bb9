/*
 * Accepts only regular files, so listFiles calls that use it skip directories and anything that
 * does not exist.
 */
package com.raldaro.wcf.prototype;

import java.io.File;
import java.io.FileFilter;

class NormalFileFilter implements FileFilter {
    public static final FileFilter INSTANCE = new NormalFileFilter();

    public boolean accept(File file) {
        return file.isFile();
    }
}
