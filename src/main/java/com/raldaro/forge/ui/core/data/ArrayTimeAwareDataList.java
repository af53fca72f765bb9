/*
 * A typed list tied to an optional time range. Elements that are themselves TimeAware are stored
 * as given but projected to the list's range when read. get performs the projection, and the
 * iterators route through get while sublists keep the range, so iteration and sublists also see
 * projected elements. update yields a new list with a different range rather than changing this
 * one.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.TimeAware;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.data.Type;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.ListIterator;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings( { "ToArrayCallWithZeroLengthArrayArgument" } )
public class ArrayTimeAwareDataList<E>
  extends ArrayDataList<E>
  implements TimeAware<ArrayTimeAwareDataList<E>>
{
  // Null means no range; get compares it with null-safe equality.
  private final TimeRange timeRange;

  public ArrayTimeAwareDataList( @NotNull final Type type, @Nullable final TimeRange timeRange )
  {
    super( type );
    this.timeRange = timeRange;
  }

  public ArrayTimeAwareDataList( @NotNull final Type type,
                                 final int initialCapacity,
                                 @Nullable final TimeRange timeRange )
  {
    super( type, initialCapacity );
    this.timeRange = timeRange;
  }

  public ArrayTimeAwareDataList( @NotNull final Type type,
                                 @NotNull final Collection<? extends E> c,
                                 @Nullable final TimeRange timeRange )
  {
    super( type, c );
    this.timeRange = timeRange;
  }

  @Nullable
  public TimeRange getTimeRange()
  {
    return timeRange;
  }

  @NotNull
  public ArrayTimeAwareDataList<E> update( @NotNull final TimeRange newTimeRange )
  {
    // This list's contents are copied into the new list, and projection to the new range still
    // happens only when elements are read.
    return new ArrayTimeAwareDataList<E>( type, this, newTimeRange );
  }

  @Override
  public E get( final int index )
  {
    E e = super.get( index );

    if( e instanceof TimeAware )
    {
      final TimeAware<?> ta = (TimeAware<?>) e;

      // An element already at the list's range is returned as is; otherwise the result of its
      // update is returned. For example, an element at range A in a list at range B comes back as
      // its update(B), and the stored element is not replaced.
      if ( !ObjectUtils.equals( ta.getTimeRange(), timeRange ) )
      {
        @SuppressWarnings( { "unchecked" } )
        final E tmp = (E) ta.update( timeRange );
        e = tmp;
      }
    }

    return e;
  }

  @NotNull
  @Override
  public Iterator<E> iterator()
  {
    // Iteration goes through WrappingIterator so that elements come from get and are projected.
    return new WrappingIterator( this );
  }

  @NotNull
  @Override
  public ListIterator<E> listIterator()
  {
    return new WrappingIterator( this );
  }

  @NotNull
  @Override
  public ListIterator<E> listIterator( final int index )
  {
    return new WrappingIterator( this, index );
  }

  @NotNull
  @Override
  public DataList<E> subList( final int fromIndex, final int toIndex )
  {
    // The sublist copies the elements and keeps this list's range.
    return new ArrayTimeAwareDataList<E>( type, super.subList( fromIndex, toIndex ), timeRange );
  }

  @Override
  public String toString()
  {
    return super.toString() + " @ " + timeRange;
  }

  // Index-driven list iterator: cursor is the index the next call to next reads, and lastRet is
  // the index last returned, starting at -1. An index outside the list, from reading past either
  // end or from the list shrinking, is reported as ConcurrentModificationException with the index
  // error as cause.
  private class WrappingIterator
    implements ListIterator<E>
  {
    private final ArrayTimeAwareDataList<E> wrapperList;
    private int cursor = 0;
    private int lastRet = -1;

    public WrappingIterator( @NotNull final ArrayTimeAwareDataList<E> list )
    {
      wrapperList = list;
    }

    public WrappingIterator( @NotNull final ArrayTimeAwareDataList<E> list, final int initial )
    {
      wrapperList = list;
      cursor = initial;
    }

    public boolean hasNext()
    {
      return cursor < wrapperList.size();
    }

    public boolean hasPrevious()
    {
      return cursor > 0;
    }

    public E previous()
    {
      try
      {
        final int i = cursor - 1;
        final E previous = ArrayTimeAwareDataList.this.get( i );
        // Moving back leaves cursor on the returned element, so a following next returns that
        // element again.
        cursor = i;
        lastRet = i;
        return previous;
      }
      catch( IndexOutOfBoundsException e )
      {
        final ConcurrentModificationException ex = new ConcurrentModificationException();
        ex.initCause( e );
        throw ex;
      }
    }

    public int nextIndex()
    {
      return cursor;
    }

    public int previousIndex()
    {
      return cursor - 1;
    }

    public E next()
    {
      try
      {
        final E next = wrapperList.get( cursor );
        // Record the index read, then advance; set writes back to this recorded index.
        lastRet = cursor++;
        return next;
      }
      catch( IndexOutOfBoundsException e )
      {
        final ConcurrentModificationException ex = new ConcurrentModificationException();
        ex.initCause( e );
        throw ex;
      }
    }

    public void set( final E t )
    {
      try
      {
        // Goes through the list's own set, so the item type check applies when assertions are
        // enabled.
        wrapperList.set( lastRet, t );
      }
      catch( IndexOutOfBoundsException e )
      {
        final ConcurrentModificationException ex = new ConcurrentModificationException();
        ex.initCause( e );
        throw ex;
      }
    }

    public void add( final E t )
    {
      // Structural changes through the iterator are not supported; only set is.
      throw new UnsupportedOperationException( "Unmodifiable list" );
    }

    public void remove()
    {
      throw new UnsupportedOperationException( "Unmodifiable list" );
    }
  }
}
