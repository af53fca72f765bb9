/*
 * Answers every tag lookup with no view flow, so callers get null for any tag.
 */
package com.raldaro.wcf.proto3.services;

import com.raldaro.wcf.services.TaggedViewService;
import com.raldaro.wcf.services.flow.ViewFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TaggedViewServiceImpl implements TaggedViewService {
  @Nullable
  public ViewFlow getViewFlow(@NotNull String tag) {
    return null;
  }
}
