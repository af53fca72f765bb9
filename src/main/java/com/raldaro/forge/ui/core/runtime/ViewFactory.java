package com.raldaro.forge.ui.core.runtime;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.View;

import org.jetbrains.annotations.NotNull;

/**
 * The abstract view factory.
 *
 */
public abstract class ViewFactory
{
   // Static fields

   /**
    * The global instance of the factory.
    */
   protected static ViewFactory instance;

   // Static methods

   /**
    * Create a view.
    *
    * @param id        The id of the view.
    * @param container The container of the view.
    * @param type      The type of the view.
    * @return the new view.
    * @throws IllegalStateException if the factory has not been initialized.
    */
   @NotNull
   public static View create( @NotNull final String id, @NotNull final Container container, @NotNull final Type type )
   {
      // The protected static instance must be set by a subclass before any view is created; until
      // then every call throws.
      if ( null == instance )
      {
         throw new IllegalStateException( "The factory has not been initialized" );
      }

      // Implementations must not return null, because callers rely on the NotNull contract.
      return instance.createImpl( id, container, type );
   }

   // Instance methods

   /**
    * Create a view.
    *
    * @param id        The id of the view.
    * @param container The container of the view.
    * @param type      The type of the view.
    * @return the new view.
    */
   @NotNull
   protected abstract View createImpl( @NotNull String id, @NotNull Container container, @NotNull Type type );
}
