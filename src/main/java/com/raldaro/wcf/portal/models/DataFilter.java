/*
 * Supplies a context's list of objects together with their type, which may be null.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataFilter
{
    @Nullable
    Type getType();

    @NotNull
    List<?> getObjects(@NotNull ComponentContext componentContext);
}
