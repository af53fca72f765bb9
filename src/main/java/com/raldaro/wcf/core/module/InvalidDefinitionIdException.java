package com.raldaro.wcf.core.module;

/** Thrown when a definition is searched using a name in the format &lt;alias&gt;PATH_SEPARATOR&lt;definitionId&gt; and the &lt;alias&gt; can not be resolved to a reference Module of the Module in which a search is being performed.
 *
 */
public class InvalidDefinitionIdException extends DefinitionNotFoundException
{
   /**
    * A subclass of DefinitionNotFoundException, so callers catching that exception also catch
    * alias resolution failures.
    */
   public InvalidDefinitionIdException(String message)
   {
      super(message);
   }

   public InvalidDefinitionIdException(Throwable cause)
   {
      super(cause);
   }

}
