/*
 * Holds one RuntimeContext per thread, so code running on that thread can reach it without it
 * being passed in.
 */
package com.raldaro.forge.ui.core.context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextManager
{
  private static final ThreadLocal<RuntimeContext> THREAD_LOCAL = new ThreadLocal<RuntimeContext>();

  private ContextManager()
  {
  }

  @NotNull
  public static RuntimeContext getContext()
  {
    final RuntimeContext context = THREAD_LOCAL.get();
    // Unlike getContextIfAvailable, a missing context is an error here.
    if( null == context )
    {
      throw new IllegalStateException( "The runtime context is not set" );
    }
    return context;
  }

  @Nullable
  public static RuntimeContext getContextIfAvailable()
  {
    return THREAD_LOCAL.get();
  }

  @Nullable
  public static RuntimeContext setContext( @Nullable final RuntimeContext runtimeContext )
  {
    // The replaced context is returned so that the caller can restore it later with another
    // setContext call.
    final RuntimeContext existing = THREAD_LOCAL.get();
    THREAD_LOCAL.set( runtimeContext );
    return existing;
  }

  public static void clearContext()
  {
    THREAD_LOCAL.set( null );
  }
}
