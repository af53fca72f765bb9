package com.raldaro.wcf.core.module;

import org.jetbrains.annotations.NotNull;

/** Provides more specific usage information than the base interface for a Usage that involves a {@link Definition}.
 */
public interface DefinitionUsage <T extends Definition> extends ModuleItemUsage
{
   /**
    * Returns the referenced Definition.
    *
    * @return the referenced Definition.
    */
   @NotNull
   public T getDefinition();


   /** Kinds of value in which a Definition can be used.
    */
   static enum ValueUsageType
   {
      /**
       * getValueType is declared non-null, so unknown is the value when the kind of use is
       * undetermined.
       */
      unknown,
      reaction,
      runtimevalue,
      staticvalue,
      reactioncontext,
      windowcontext,
      windowconfig,
      propertyMapping,
      mapKey,
      mapValue,
      baseQuery
   }

   /**
    * Returns the type of value in which the definition is being used.
    *
    * @return the type of value in which the definition is being used
    */
   @NotNull
   public ValueUsageType getValueType();

   /**
    * No nullness contract is declared here, although getValueType promises non-null.
    */
   public void setValueType(ValueUsageType valueType);


   /** indicates which part within an Entity was using the definition.
    */
   static enum EntityUsageType
   {
      /**
       * getEntityElementType is declared non-null, so unknown is the value when the containing
       * part is undetermined.
       */
      unknown,
      config,
      flow,
      contextinput,
      additionalcontext,
      window,
      derivedquery,
      forwardreference,
      typeflow,
      general,
      viewReference,
      iconReference,
      mapEntry,
      scriptText
   }

   /**
    * Provides the type of element within an entity that contained the usage (e.g. a context input, a config, etc.).
    *
    * @return the type of element within an entity that contained the usage
    */
   @NotNull
   public EntityUsageType getEntityElementType();

   /**
    * No nullness contract is declared here, although getEntityElementType promises non-null.
    */
   public void setEntityElementType(EntityUsageType entityElementType);
}
