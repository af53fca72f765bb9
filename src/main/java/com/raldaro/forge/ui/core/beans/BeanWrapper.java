/*
 * Adapts plain Java objects to the structure model. wrap picks a representation from the target
 * type, and getImpl reads a property by calling the bean's public getter reflectively, then passes
 * the result back through wrap. Nested beans and lists are therefore wrapped lazily, one level per
 * property read.
 */
package com.raldaro.forge.ui.core.beans;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseStructure;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings( { "ToArrayCallWithZeroLengthArrayArgument" } )
public class BeanWrapper
  extends BaseStructure
{
  // The wrapped object; every property read is answered by invoking a getter on it.
  private final Object bean;

  public BeanWrapper( @NotNull final Type type, @NotNull final Object bean )
  {
    super( type );
    this.bean = bean;
  }

  @Nullable
  public static Object wrap( @NotNull final Type type, @Nullable final Object object )
  {
    // Null passes through unwrapped, whatever the type.
    if( null == object )
    {
      return null;
    }
    else if( object instanceof List )
    {
      // A list value must be described by a list type; the element type is then taken from that
      // type's first type argument.
      if ( !StandardType.LIST.isAssignableFrom( type ) )
      {
        throw new IllegalArgumentException( "The object to wrap is a list but the type is '" + type + '\'' );
      }

      final List list = (List) object;

      if( list.isEmpty() )
      {
        // Empty lists skip the element-type test and come from DataListUtils.empty.
        return DataListUtils.empty( type );
      }

      // Lists of structures get a BeanWrapperList so that each element can be wrapped; other lists
      // are copied into an ArrayDataList with their elements unchanged.
      @SuppressWarnings( { "unchecked" } )
      final DataList<Object> dataList =
        StandardType.STRUCTURE.isAssignableFrom( type.getTypeArguments().get( 0 ).getType() ) ?
        new BeanWrapperList( type, list ) : new ArrayDataList<Object>( type, list );

      return dataList;
    }
    else if( !StandardType.STRUCTURE.isAssignableFrom( type ) )
    {
      // Values whose type is not a structure are returned unchanged.
      return object;
    }
    else
    {
      return new BeanWrapper( type, object );
    }
  }

  @NotNull
  public Object getBean()
  {
    return bean;
  }

  @Nullable
  @Override
  protected Object getImpl( @NotNull final Property property,
                            @NotNull final String propertyName,
                            @Nullable final Locale locale )
  {
    try
    {
      // The getter name is built from the property name: "total" gives getTotal, a property typed
      // exactly StandardType.BOOLEAN gives isTotal, and a one-character name "x" gives getX. The
      // name must be non-empty because its first character is read.
      final char camelStart = Character.toUpperCase( propertyName.charAt( 0 ) );
      final String camel = ( 1 == propertyName.length() ) ? String.valueOf( camelStart ) : camelStart + propertyName.substring( 1 );
      final Type valueType = property.getValueType();
      final String prefix = ( valueType == StandardType.BOOLEAN ) ? "is" : "get";
      final Method getter = bean.getClass().getMethod( prefix + camel );
      final Object object = getter.invoke( bean );
      return wrap( valueType, object );
    }
    catch( NoSuchMethodException e )
    {
      // A missing getter is reported without the reflection exception attached as cause.
      throw new IllegalStateException( "Method not found for property " + property );
    }
    catch( InvocationTargetException e )
    {
      throw new IllegalStateException( "Error getting value for property " + property, e );
    }
    catch( IllegalAccessException e )
    {
      throw new IllegalStateException( "Error getting value for property " + property, e );
    }
  }
}
