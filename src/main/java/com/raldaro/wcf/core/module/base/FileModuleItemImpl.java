/*
 * Represents a file inside a module, identified by its path within that module. The fully
 * qualified id is built from the module's id and the path. Search matching is handed to the
 * criteria, and the generic property lookup answers both "path" and "name" with the path.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.module.FileModuleItem;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.SearchCriteria;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A module file
 */
public class FileModuleItemImpl extends BaseModuleItem implements FileModuleItem {
  public static final Type TYPE = Metadata2NamespaceLoader.getType("File");

  /**
   * Fixed at construction; it also forms part of fullyQualifiedId.
   */
  private final String path;

  public FileModuleItemImpl(@NotNull final Module module, @NotNull final String path, final long timestamp) {
    super(ModuleItemType.file, TYPE);
    this.module = module;
    this.path = path;
    this.timestamp = timestamp;

    // For a module with id "m.core" and path "img/logo.png", the id is "m.core.img/logo.png".
    fullyQualifiedId = module.getFullyQualifiedId() + '.' + path;
  }

  @Override
  @NotNull
  public String getPath() {
    return path;
  }

  @Override
  public void matches(@NotNull final SearchCriteria criteria, final List<SearchResult> results, @NotNull final Locale locale) {
    // Lets the criteria choose its file-specific match logic, which adds any hits to results.
    criteria.matchesFile(this, results, locale);
  }

  @Override
  protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {
    final String propertyName = property.getName();
    // "path" and "name" (the name every module item has) are the file's path; other properties go to the base class.
    if ("path".equals(propertyName) || "name".equals(propertyName)) {
      return path;
    } else {
      return super.get(property, locale, timeRange);
    }
  }
}
