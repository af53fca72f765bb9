package com.raldaro.wcf.core.component;

import org.jetbrains.annotations.NotNull;

/**
 * Cache object associated with all top-level fragments API to write in
 * temporary fragments to serve up over HTTP.
 * 
 */
public interface FragmentObjectCache
{
  @NotNull
  String getLookupURL(@NotNull String fragmentKey);

  @NotNull
  ActionScriptHandler getActionScriptHandler(@NotNull ActionScriptHandler.Type type, @NotNull String fragmentKey);

  /**
   * Bytes are stored with their MIME type so that getLookupURL can serve them over HTTP as-is.
   */
  void store(@NotNull String fragmentKey, @NotNull byte[] text, @NotNull String mimeType);

  void store(@NotNull String fragmentKey, @NotNull ActionHandler handler);

  boolean contains(@NotNull String fragmentKey);
}
