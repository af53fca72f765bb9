/*
 * Accepts only directories and skips any named .svn, so namespace scans ignore both files and
 * those folders.
 */
package com.raldaro.wcf.prototype;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter {
  public static final FileFilter INSTANCE = new DirectoryFilter();

  @Override
  public boolean accept(File file) {
    return !".svn".equals(file.getName()) && file.isDirectory();
  }
}
