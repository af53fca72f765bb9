/*
 * Reports no usages for any view id, returning an empty immutable list rather than null.
 */
package com.raldaro.wcf.proto3.services;

import com.raldaro.wcf.services.UsageService;
import com.raldaro.wcf.services.usage.Usage;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UsageServiceImpl implements UsageService
  {
    @NotNull
    public List<Usage> getViewUsages(String viewId)
      {
        return Collections.emptyList();
      }
  }
