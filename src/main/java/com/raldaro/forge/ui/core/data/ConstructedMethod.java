/*
 * Wraps an existing method and substitutes its return type and parameter list. The four get
 * overloads answer "returnType" and "parameters" from the substitutes and delegate every other
 * property to the base method. getReturnType and getParameters also use the substitutes. Name,
 * description, return nullability, type parameters, type and toString come from the base method
 * unchanged.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConstructedMethod
  implements Method
{
  /**
   * Source of all behaviour not overridden here, including invocation.
   */
  private final Method baseMethod;
  private final Type actualReturn;
  private final DataList<? extends Parameter> actualParameters;

  public ConstructedMethod( @NotNull final Method baseMethod,
                            @NotNull final Type actualReturn,
                            @NotNull final DataList<? extends Parameter> actualParameters )
  {
    this.baseMethod = baseMethod;
    this.actualReturn = actualReturn;
    this.actualParameters = actualParameters;
  }

  @NotNull
  public String getName()
  {
    return baseMethod.getName();
  }

  public BlockRichText getDescription( @NotNull final Locale locale )
  {
    return baseMethod.getDescription( locale );
  }

  @NotNull
  public Type getReturnType()
  {
    return actualReturn;
  }

  /**
   * Return nullability comes from the base method even though the return type is substituted.
   */
  public boolean isReturnNullable()
  {
    return baseMethod.isReturnNullable();
  }

  @NotNull
  public DataList<? extends Type> getTypeParameters()
  {
    return baseMethod.getTypeParameters();
  }

  @NotNull
  public DataList<? extends Parameter> getParameters()
  {
    return actualParameters;
  }

  /**
   * Calls the base method directly with the given object, type arguments and arguments. The
   * substituted return type and parameters are not consulted, so they describe the call but do not
   * constrain it.
   */
  public Object invoke( @Nullable final Object object,
                        @Nullable final List<Type> typeArguments,
                        final Object... arguments )
    throws InvocationException
  {
    return baseMethod.invoke( object, typeArguments, arguments );
  }

  @NotNull
  public Type getType()
  {
    return baseMethod.getType();
  }

  public <T> T get( @NotNull final String propertyName )
  {
    // Property names are matched exactly, so only "returnType" and "parameters" are intercepted;
    // get("name"), for example, still reaches the base method.
    if( "returnType".equals( propertyName ) )
    {
      // Unchecked cast: the caller's expected type must accept a Type here, or a DataList below,
      // or a ClassCastException occurs at the call site.
      @SuppressWarnings( { "unchecked" } )
      final T tmp = (T) actualReturn;
      return tmp;
    }
    else if( "parameters".equals( propertyName ) )
    {
      @SuppressWarnings( { "unchecked" } )
      final T tmp = (T) actualParameters;
      return tmp;
    }
    return baseMethod.get( propertyName );
  }

  public <T> T get( @NotNull final Property property )
  {
    // Matching is by property name, so any Property named returnType or parameters is intercepted,
    // whichever type declares it.
    final String propertyName = property.getName();

    if( "returnType".equals( propertyName ) )
    {
      @SuppressWarnings( { "unchecked" } )
      final T tmp = (T) actualReturn;
      return tmp;
    }
    else if( "parameters".equals( propertyName ) )
    {
      @SuppressWarnings( { "unchecked" } )
      final T tmp = (T) actualParameters;
      return tmp;
    }
    return baseMethod.get( property );
  }

  public <T> T get( @NotNull final String propertyName, @NotNull final Locale locale )
  {
    if( "returnType".equals( propertyName ) )
    {
      @SuppressWarnings( { "unchecked" } )
      final T tmp = (T) actualReturn;
      return tmp;
    }
    else if( "parameters".equals( propertyName ) )
    {
      @SuppressWarnings( { "unchecked" } )
      final T tmp = (T) actualParameters;
      return tmp;
    }
    return baseMethod.get( propertyName, locale );
  }

  public <T> T get( @NotNull final Property property, @NotNull final Locale locale )
  {
    final String propertyName = property.getName();

    if( "returnType".equals( propertyName ) )
    {
      @SuppressWarnings( { "unchecked" } )
      final T tmp = (T) actualReturn;
      return tmp;
    }
    else if( "parameters".equals( propertyName ) )
    {
      @SuppressWarnings( { "unchecked" } )
      final T tmp = (T) actualParameters;
      return tmp;
    }
    return baseMethod.get( property, locale );
  }

  @Override
  public String toString()
  {
    return baseMethod.toString();
  }
}
