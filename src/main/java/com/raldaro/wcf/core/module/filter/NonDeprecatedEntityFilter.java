package com.raldaro.wcf.core.module.filter;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Module;

import org.jetbrains.annotations.NotNull;

/**
 * This class will filter out anything marked <code>deprecated</code>.
 */
public class NonDeprecatedEntityFilter<E extends Entity> implements EntityFilter<E> {
  /**
   * Null when built with the no-argument constructor; then non-public entities pass only if
   * ignorePublic is set.
   */
  private Module currentModule;
  private boolean ignorePublic;

  public NonDeprecatedEntityFilter() {
  }

  public NonDeprecatedEntityFilter(Module currentModule) {
    this.currentModule = currentModule;
  }

  @Override
  public void init(ComponentContext componentContext) {
  }

  public void setCurrentModule(Module currentModule) {
    this.currentModule = currentModule;
  }

  public void setIgnorePublic(boolean ignorePublic) {
    this.ignorePublic = ignorePublic;
  }

  @Override
  public boolean accept(E entity, @NotNull ComponentContext componentContext) {
    // Filter out anything that has been deprecated
    if (entity.isDeprecated()) {
      return false;
    }

    // The deprecation check runs first, so ignorePublic never lets a deprecated entity through.
    if (ignorePublic) {
      return true;
    }

    // Respect if this entity is publicly accessible
    return
        entity.isPublic()

        // If entity is not explicitly marked as public, allow it if its module shares an ancestor with the current module
        || (currentModule != null && currentModule.hasCommonAncestor(entity.getModule()));
  }
}
