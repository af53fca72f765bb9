/*
 * An ArrayList that carries a constructed list Type whose first type argument gives the element
 * type and its nullability. When assertions are enabled for this class, the copying constructor,
 * add, insert, both addAll forms and set check each value against that argument. They throw
 * IllegalArgumentException on a type mismatch or a disallowed null. With assertions off, these
 * checks are skipped entirely, and removal is never checked.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings( { "ToArrayCallWithZeroLengthArrayArgument" } )
public class ArrayDataList<E>
  extends ArrayList<E>
  implements DataList<E>
{
  // Computed once when the class is initialised; it decides whether the item checks run at all.
  private static final boolean ASSERTIONS_ENABLED = ArrayDataList.class.desiredAssertionStatus();

  protected final Type type;

  public ArrayDataList( @NotNull final Type type )
  {
    checkType( type );
    this.type = type;
  }

  public ArrayDataList( @NotNull final Type type, final int initialCapacity )
  {
    super( initialCapacity );
    checkType( type );
    this.type = type;
  }

  public ArrayDataList( @NotNull final Type type, @NotNull final Collection<? extends E> c )
  {
    super( c );
    // The type is checked only after the superclass has copied the collection, because the super
    // call must come first.
    checkType( type );
    this.type = type;

    if( ASSERTIONS_ENABLED )
    {
      checkItemTypes( c );
    }
  }

  @NotNull
  public Type getType()
  {
    return type;
  }

  public boolean add( final E e )
  {
    if( ASSERTIONS_ENABLED )
    {
      checkItemType( size(), e );
    }

    return super.add( e );
  }

  public void add( final int index, final E e )
  {
    if( ASSERTIONS_ENABLED )
    {
      checkItemType( index, e );
    }

    super.add( index, e );
  }

  public boolean addAll( @NotNull final Collection<? extends E> c )
  {
    if( ASSERTIONS_ENABLED )
    {
      checkItemTypes( c );
    }

    return super.addAll( c );
  }

  public boolean addAll( final int index, @NotNull final Collection<? extends E> c )
  {
    if( ASSERTIONS_ENABLED )
    {
      checkItemTypes( c );
    }

    return super.addAll( index, c );
  }

  public E set( final int index, final E e )
  {
    if( ASSERTIONS_ENABLED )
    {
      checkItemType( index, e );
    }

    return super.set( index, e );
  }

  @NotNull
  @Override
  public DataList<E> subList( final int fromIndex, final int toIndex )
  {
    // The view from ArrayList is copied into a new list with the same type, so changes to the
    // sublist do not reach this list.
    return new ArrayDataList<E>( type, super.subList( fromIndex, toIndex ) );
  }

  // The type is tested before nullability; index only feeds the error messages.
  private void checkItemType( final int index, @Nullable final Object e )
  {
    final Type objectType = TypeUtils.getType( e );
    final TypeArgument argument = this.type.getTypeArguments().get( 0 );
    final Type valueType = argument.getType();
    if( !valueType.isAssignableFrom( objectType ) )
    {
      throw new IllegalArgumentException( "Incorrect type for value of item '" + index + "', expecting '" +
                                          valueType + "' found '" + objectType + '\'' );

    }

    if( null == e && !argument.isNullable() )
    {
      throw new IllegalArgumentException( "Incorrect assignment of null value to non-nullable item '" + index + '\'' );
    }
  }

  // The index in the messages counts positions within the given collection, not within this list,
  // so for an insert at a position it differs from where the item lands.
  private void checkItemTypes( @NotNull final Collection<?> c )
  {
    final TypeArgument argument = this.type.getTypeArguments().get( 0 );
    final Type valueType = argument.getType();
    int index = 0;

    for( final Object e : c )
    {
      final Type objectType = TypeUtils.getType( e );
      if( !valueType.isAssignableFrom( objectType ) )
      {
        throw new IllegalArgumentException( "Incorrect type for value of item '" + index + "', expecting '" +
                                            valueType + "' found '" + objectType + '\'' );

      }

      if( null == e && !argument.isNullable() )
      {
        throw new IllegalArgumentException( "Incorrect assignment of null value to non-nullable item '" + index + '\'' );
      }

      index++;
    }
  }

  private static void checkType( @NotNull final Type type )
  {
    // Runs only with assertions enabled: the type must be a ConstructedType whose super type is
    // exactly StandardType.LIST.
    assert type.getSuperType() == StandardType.LIST && type instanceof ConstructedType : "The type must constructed type from extend list";
  }
}
