/*
 * Wraps an existing event and substitutes its parameter list. Every get overload, whether by name
 * or by Property and with or without a locale, answers "parameters" with the substituted list.
 * Every other request is passed to the base event, as are name, description, type and toString.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Event;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class ConstructedEvent
  implements Event
{
  private final Event baseEvent;
  /**
   * Returned in place of the base event's parameters; its elements are not checked against the
   * base event's.
   */
  private final DataList<? extends Parameter> actualParameters;

  public ConstructedEvent( @NotNull final Event baseEvent,
                           @NotNull final DataList<? extends Parameter> actualParameters )
  {
    this.baseEvent = baseEvent;
    this.actualParameters = actualParameters;
  }

  @NotNull
  public String getName()
  {
    return baseEvent.getName();
  }

  public BlockRichText getDescription( @NotNull final Locale locale )
  {
    return baseEvent.getDescription( locale );
  }

  @NotNull
  public DataList<? extends Parameter> getParameters()
  {
    return actualParameters;
  }

  @NotNull
  public Type getType()
  {
    return baseEvent.getType();
  }

  public <T> T get( @NotNull final String propertyName )
  {
    // Unchecked cast: the caller's expected type must accept a DataList, or a ClassCastException
    // occurs at the call site.
    if( "parameters".equals( propertyName ) )
    {
      @SuppressWarnings( { "unchecked" } )
      final T tmp = (T) actualParameters;
      return tmp;
    }
    return baseEvent.get( propertyName );
  }

  public <T> T get( @NotNull final Property property )
  {
    // Matching is by property name, so any Property named "parameters" is intercepted, whichever
    // type declares it.
    if( "parameters".equals( property.getName() ) )
    {
      @SuppressWarnings( { "unchecked" } )
      final T tmp = (T) actualParameters;
      return tmp;
    }
    return baseEvent.get( property );
  }

  public <T> T get( @NotNull final String propertyName, @NotNull final Locale locale )
  {
    if( "parameters".equals( propertyName ) )
    {
      @SuppressWarnings( { "unchecked" } )
      final T tmp = (T) actualParameters;
      return tmp;
    }
    return baseEvent.get( propertyName, locale );
  }

  public <T> T get( @NotNull final Property property, @NotNull final Locale locale )
  {
    if( "parameters".equals( property.getName() ) )
    {
      @SuppressWarnings( { "unchecked" } )
      final T tmp = (T) actualParameters;
      return tmp;
    }
    return baseEvent.get( property, locale );
  }

  @Override
  public String toString()
  {
    return baseEvent.toString();
  }
}
