package com.raldaro.forge.ui.core.runtime;

import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.entities.ClientCounterpart;
import com.raldaro.forge.ui.core.entities.Entity;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The abstract action queue.
 *
 */
public abstract class ActionQueue
{
   // Static fields

   /**
    * The global instance of the queue.
    */
   protected static ActionQueue instance;

   // Static methods

   /**
    * Append entries to the action queue.
    *
    * @param priority The priority of the actions.
    * @param entries  The entries to append.
    * @param args     The arguments.
    * @throws IllegalStateException if the queue has not been initialized.
    */
   public static void append( final int priority, @NotNull final List<? extends Action> entries, @NotNull final Object... args )
   {
      // All static entry points forward to the single instance held in the protected field, which
      // only a subclass or this package can assign. Each call checks it again, so use before setup
      // fails loudly instead of silently losing entries.
      if ( null == instance )
      {
         throw new IllegalStateException( "The queue has not been initialized" );
      }

      // With no trailing arguments the varargs array arrives empty, never null.
      instance.appendImpl( priority, entries, args );
   }

   /**
    * Add an entity to those that will be checked for changes.
    *
    * @param entity The entity.
    * @throws IllegalStateException if the queue has not been initialized.
    */
   public static void addPendingEntity( @NotNull final Entity entity )
   {
      if ( null == instance )
      {
         throw new IllegalStateException( "The queue has not been initialized" );
      }

      instance.addPendingEntityImpl( entity );
   }

   /**
    * Discard any enqueued changes for a particular view.
    *
    * @param inv The associated view.
    * @throws IllegalStateException if the queue has not been initialized.
    */
   public static void invalidate( @NotNull final ClientCounterpart inv )
   {
      if ( null == instance )
      {
         throw new IllegalStateException( "The queue has not been initialized" );
      }

      instance.invalidateImpl( inv );
   }

   // Instance methods

   /**
    * Append entries to the action queue.
    *
    * @param priority The priority of the actions.
    * @param entries  The entries to append.
    * @param args     The arguments.
    */
   protected abstract void appendImpl( final int priority, @NotNull final List<? extends Action> entries, @NotNull final Object[] args );

   /**
    * Add an entity to those that will be checked for changes.
    *
    * @param entity The entity.
    */
   protected abstract void addPendingEntityImpl( @NotNull Entity entity );

   /**
    * Discard any enqueued changes for a particular view.
    *
    * @param inv The associated view.
    */
   protected abstract void invalidateImpl( @NotNull ClientCounterpart inv );
}
