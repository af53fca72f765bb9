package com.raldaro.wcf.core.module;

import org.jetbrains.annotations.NotNull;

/** Represents a {@link ModuleItem} that resides in some sort of file storage.
 */
public interface FileModuleItem extends ModuleItem
{

   /** Returns the path of the file storage holding this item. */
   @NotNull
   public String getPath();
}
