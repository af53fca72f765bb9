/*
 * Exposes the current thread's runtime context as a structure with four properties: locale,
 * userLocale, user and userNamespace. Each property is read fresh from ContextManager on every
 * access, so the shared INSTANCE reflects whichever thread reads it.
 */
package com.raldaro.forge.ui.core.context;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseStructure;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Environment
  extends BaseStructure
{
  public static final Type TYPE = NamespaceLoader.getType( "Environment" );
  public static final Environment INSTANCE = new Environment();

  public Environment()
  {
    super( TYPE );
  }

  @Nullable
  @Override
  protected Object getImpl( @NotNull final Property property,
                            @NotNull final String propertyName,
                            @Nullable final Locale locale )
  {
    // Throws IllegalStateException when no context is set for the calling thread; the locale
    // argument is not used.
    final RuntimeContext context = ContextManager.getContext();
    if( "locale".equals( propertyName ) )
    {
      return context.getLocale();
    }
    else if( "userLocale".equals( propertyName ) )
    {
      return context.getUserLocale();
    }
    else if( "user".equals( propertyName ) )
    {
      return context.getUser();
    }
    else if( "userNamespace".equals( propertyName ) )
    {
      return context.getUserNamespace();
    }
    else
    {
      // Any other property name is rejected.
      throw new IllegalArgumentException( "Unknown property: " + propertyName + ", type: " + type.getResolvablePath() );
    }
  }
}
