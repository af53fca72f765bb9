/*
 * Resolves a key clash by logging a warning with both objects' resolvable paths and the index
 * name, then returning false. Both objects must be Resolvable; the assertions check this only when
 * assertions are enabled, and otherwise a non-Resolvable object fails at the cast.
 */
package com.raldaro.forge.ui.core.module.index;

import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.ui.core.data.index.DuplicateKeyHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class LogDuplicateKeyHandler implements DuplicateKeyHandler {
  private static final Log LOG = LogFactory.getLog(LogDuplicateKeyHandler.class);

  public boolean handleDuplicateKey(@NotNull String name, @NotNull Structure oldObject, @NotNull Structure newObject) {
    assert oldObject instanceof Resolvable : "Index object must be resolvable.";
    final Resolvable oldResolvable = (Resolvable) oldObject;    // Cast for resolvablePath
    assert newObject instanceof Resolvable : "Index object must be resolvable.";
    final Resolvable newResolvable = (Resolvable) newObject;    // Cast for resolvablePath

    LOG.warn("Duplicate entry " + newResolvable.getResolvablePath() + ", conflicts with " + oldResolvable.getResolvablePath() + " in index " + name + ".");
    // Ignore the duplicate.
    return false;
  }
}
