package com.raldaro.wcf.core.module;

import com.raldaro.wcf.services.usage.Usage;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An interface for tasks (action/build) that produces side-effects.
 *
 */
public interface Task extends ComponentEntity {
   /**
    * The component fully-qualified id for the WCF pseudo-component that allows scripts to run in tasks.
    */
   String EXECUTE_SCRIPT_COMPONENT_ID = "wcf.execute-script";

   /**
    * The name of a component property that is used to hold the script on an {@link #EXECUTE_SCRIPT_COMPONENT_ID}
    */
   String EXECUTE_SCRIPT_SCRIPT_PROPERTY = "script";

   /**
    * Collects the usage data from any configured scripts.
    *
    * @param scriptOwner    The owner of the script.
    * @param contextEntity  Contextual parameter to help with the resolution of derived usages. Possibly a view.
    * @param result         The set of usages.
    *
    * @return {@code true} if a scripted component was found in the entity.
    */
   boolean getUsagesFromScriptText(@NotNull final Entity scriptOwner, @Nullable Entity contextEntity, final Set<Usage> result);
}
