package com.raldaro.wcf.core.module;

import org.jetbrains.annotations.NotNull;

/**
 * An Entity that stands in for another Entity. The other Entity is named by the fully qualified id
 * from getForwardReferenceId and may live in a referenced Module.
 */
public interface EntityForwardReference extends Entity
{
   /** Provides the ID of the Entity to which this Entity forward references.
    * @return the fully qualified ID as would be used by a ModuleItemUsage to an Entity in the current Module or in a referenced Module.
    */
   @NotNull
   public String getForwardReferenceId();

   /**
    * Saves the forward reference ID for this EntityForwardReference.
    * @param fwdRefId the new fully qualified ID of the Entity to which this Entity forward references.
    */
   public void setForwardReferenceId (@NotNull String fwdRefId);
}
