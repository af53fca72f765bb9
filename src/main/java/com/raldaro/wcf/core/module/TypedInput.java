package com.raldaro.wcf.core.module;

import com.raldaro.wcf.data.Parameter;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * An interface to extend the information of raw {@link com.raldaro.wcf.data.Parameter} interface.
 *
 */
public interface TypedInput extends Parameter {
   
   /**
    * The allowed values of usage for a typed input parameter.
    */
   enum Usage {
      /**
       * An input that is required to execute the behavior that it is associated with.
       */
      required,

      /**
       * An optional input that is not required to execute the associated behavior.
       */
      optional,

      /**
       * An input that is provided internally by the system without user's explicit action.
       * Users are not allowed to modify this parameter.
       */
      internal,

      /**
       * Same as internal, except in addition to the values provided by the system, the user can also
       * provide a list of values that will be used. Note these values do not appear in the UI nor
       * are they presented by a prompt, but rather by a preprogrammed mechanism.
       */
      ephemeral
   }
   
   /**
    * Returns the name of the datatype for this input.
    *
    * @return Not null. May be a built-in WCF type or a custom type.
    */
   @NotNull String getTypeName();
   
   /**
    * Returns the localized name of the datatype for this input.
    *
    * @return Not null. May be a built-in WCF type or a custom type.
    */
   @NotNull String getTypeName(@NotNull Locale locale);
   
   /**
    * Returns the usage for this input.
    *
    * @return The usage for this input.
    */
   @NotNull Usage getUsage();
}
