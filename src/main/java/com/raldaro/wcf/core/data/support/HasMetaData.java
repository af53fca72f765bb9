/*
 * Lets a value supply its own ValueMetaData; DataSupport.getMetaData asks it before trying the
 * list and atomic-type checks.
 */
package com.raldaro.wcf.core.data.support;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;

import org.jetbrains.annotations.NotNull;

public interface HasMetaData {

   @NotNull
   ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider);

}
