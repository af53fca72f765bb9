/*
 * Read-only DataList view over a raw list from the legacy data layer, typed as a LIST of the
 * supplied item type. Elements are converted lazily in get: each DataObject becomes a
 * DataObjectWrapper built with the shared WrapperContext, and any other value is returned as is.
 * Iteration, toArray and toString walk the list through ReadOnlyListIterator instances built over
 * this list. indexOf, lastIndexOf and contains do the reverse, unwrapping Wrapper arguments before
 * searching the raw list. Every mutator throws UnsupportedOperationException, and update and
 * subList return new lists backed by the same raw data.
 */
package com.raldaro.wcf.compatibility4.dataaccess;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.TimeAware;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.util.ReadOnlyListIterator;
import com.raldaro.wcf.data.wcfdo.DataObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;

public class WrapperDataList implements DataList<Object>, TimeAware<WrapperDataList>, Wrapper
{
    /**
     * Read once when the class initialises, so the per-item type check in the constructor costs
     * nothing when assertions are disabled.
     */
    private static final boolean ASSERTIONS_ENABLED = WrapperDataList.class.desiredAssertionStatus();

    private final WrapperContext context;
    private final Type type;
    private final Type listType;
    /**
     * Held by reference, not copied; subList views and update results read the same underlying
     * list.
     */
    private final List<?> wrappedList;

    /**
     * Constructor for WCF data wrapper list
     * 
     * @param context   Context for the wrapper
     * @param itemType  Member type for the list
     * @param list      The list to wrap
     */
    public WrapperDataList(@NotNull final WrapperContext context, @NotNull final Type itemType,
        @NotNull final List<?> list)
    {
        this.context = context;
        wrappedList = list;
        type = itemType;
        // getType returns this list type, and equals compares it, so the item type decides both
        // equality and the hash.
        listType = StandardType.LIST.construct(new TypeArgument(itemType, true));
        
        // item types are only verified when assertions are enabled
        if (ASSERTIONS_ENABLED)
        {
            for (int index = 0; index < wrappedList.size(); index++)
            {
                // Uses get rather than the raw element, so the check sees the wrapped value that
                // callers will receive.
                final Object e = get(index);
                final Type objectType = TypeUtils.getType(e);
                // For example, a String at index 2 in a list whose item type does not accept
                // strings fails with a message naming index 2, the expected type and the found
                // type.
                if (!type.isAssignableFrom(objectType))
                {
                    throw new IllegalArgumentException("Incorrect type for value" +
                        " of item '" + index + "', expecting '" + type +
                        "' found '" + objectType + '\'');
                }
            }
        }
    }

    public int size()
    {
        return wrappedList.size();
    }

    public boolean isEmpty()
    {
        return wrappedList.isEmpty();
    }

    public boolean contains(final Object o)
    {
        // Wrapper instances are looked up by their wrapped source; other values are looked up
        // directly.
        return indexOf(o) != -1;
    }

    @NotNull
    public Iterator<Object> iterator()
    {
        return new ReadOnlyListIterator<Object>(this);
    }

    @NotNull
    public Object[] toArray()
    {
        // Sized exactly to the list, so the delegated call never reallocates and no trailing slots
        // are cleared.
        final Object[] outArray = new Object[wrappedList.size()];
        return toArray(outArray);
    }

    @NotNull
    public <T> T[] toArray(@NotNull T[] target)
    {
        if (target.length < wrappedList.size())
        {
            // A shorter target is replaced by a new array of the same component type; for example,
            // String[0] with 3 items becomes a new String[3].
            target = (T[]) Array.newInstance(target.getClass().getComponentType(), wrappedList.size());
        }

        int index = 0;
        final Iterator<Object> iter = iterator();
        while (iter.hasNext())
        {
            // The cast is unchecked; an element that is not an instance of the array's component
            // type fails at the store with ArrayStoreException.
            final T obj = (T) iter.next();
            target[index++] = obj;
        }
        // Clears every slot after the last element; a target of length 5 holding 3 items gets
        // nulls at indexes 3 and 4.
        while (index < target.length)
        {
            target[index++] = null;
        }
        return target;
    }

    public boolean add(final Object t)
    {
        throw new UnsupportedOperationException("Wrapper data object lists are read-only from Mystique");
    }

    public boolean remove(final Object o)
    {
        throw new UnsupportedOperationException("Wrapper data object lists are read-only from Mystique");
    }

    public boolean containsAll(@NotNull final Collection<?> c)
    {
        // Each check goes through contains and so unwraps Wrapper instances; an empty collection
        // returns true.
        for (final Object o : c)
        {
            if (!contains(o))
            {
                return false;
            }
        }
        return true;
    }

    public boolean addAll(@NotNull final Collection<?> c)
    {
        throw new UnsupportedOperationException("Wrapper data object lists are read-only from Mystique");
    }

    public boolean addAll(final int index, @NotNull final Collection<?> c)
    {
        throw new UnsupportedOperationException("Wrapper data object lists are read-only from Mystique");
    }

    public boolean removeAll(@NotNull final Collection<?> c)
    {
        throw new UnsupportedOperationException("Wrapper data object lists are read-only from Mystique");
    }

    public boolean retainAll(@NotNull final Collection<?> c)
    {
        throw new UnsupportedOperationException("Wrapper data object lists are read-only from Mystique");
    }

    public void clear()
    {
        throw new UnsupportedOperationException("Wrapper data object lists are read-only from Mystique");
    }

    @Override
    public boolean equals(final Object o)
    {
        if (!(o instanceof WrapperDataList))
        {
            return false;
        }
        final WrapperDataList wdl = (WrapperDataList) o;
        // Only the list type and the raw lists are compared, so two lists with different contexts
        // or time ranges over equal data are equal.
        if (!wdl.listType.equals(listType))
        {
            return false;
        }
        return wdl.wrappedList.equals(wrappedList);
    }

    @Override
    public int hashCode()
    {
        // Uses the same two parts that equals compares, because getType returns listType.
        return wrappedList.hashCode() * 31 + getType().hashCode();
    }

    @Override
    public String toString()
    {
        final Iterator<Object> iterator = iterator();
        // An empty list formats as "[]"; otherwise elements are joined with ", ", for example "[a,
        // b]".
        if (!iterator.hasNext())
        {
            return "[]";
        }

        final StringBuilder sb = new StringBuilder(15);
        sb.append('[');
        for (;;)
        {
            Object o = iterator.next();
            sb.append(o);
            if (!iterator.hasNext())
            {
                return sb.append(']').toString();
            }
            sb.append(", ");
        }
    }

    public Object get(final int index)
    {
        // An out-of-range index fails in the underlying list.
        final Object obj = wrappedList.get(index);
        if (obj instanceof DataObject)
        {
            // A new wrapper is built on every call, so two reads of the same index give equal but
            // distinct objects; the result is null when the item's type is not mapped.
            return DataObjectWrapper.createDataObjectWrapper(context, (DataObject) obj);
        }
        else
        {
            return obj;
        }
    }

    public Object set(final int index, final Object element)
    {
        throw new UnsupportedOperationException("Wrapper data object lists are read-only from Mystique");
    }

    public void add(final int index, final Object element)
    {
        throw new UnsupportedOperationException("Wrapper data object lists are read-only from Mystique");
    }

    public Structure remove(final int index)
    {
        throw new UnsupportedOperationException("Wrapper data object lists are read-only from Mystique");
    }

    public int indexOf(final Object o)
    {
        // Wrappers are matched by their source object, so a wrapper taken from get is found again
        // at its original index.
        if (o instanceof Wrapper)
        {
            final Wrapper dow = (Wrapper) o;
            final Object source = dow.getWrappedObject();
            return wrappedList.indexOf(source);
        }
        else
        {
            return wrappedList.indexOf(o);
        }
    }

    public int lastIndexOf(final Object o)
    {
        // Uses the same unwrapping as indexOf, but searches from the end.
        if (o instanceof Wrapper)
        {
            final Wrapper dow = (Wrapper) o;
            final Object source = dow.getWrappedObject();
            return wrappedList.lastIndexOf(source);
        }
        else
        {
            return wrappedList.lastIndexOf(o);
        }
    }

    @NotNull
    public ListIterator<Object> listIterator()
    {
        return new ReadOnlyListIterator<Object>(this);
    }

    @NotNull
    public ListIterator<Object> listIterator(final int index)
    {
        // The iterator starts at the given position, so the first next returns the element at that
        // index.
        return new ReadOnlyListIterator<Object>(this, index);
    }

    @NotNull
    public DataList<Object> subList(final int fromIndex, final int toIndex)
    {
        // The slice keeps this list's context and item type; under assertions, the constructor
        // re-checks the sliced items.
        return new WrapperDataList(context, type, wrappedList.subList(fromIndex, toIndex));
    }

    /**
     * {@inheritDoc}
     */
    public TimeRange getTimeRange()
    {
        return context.getTimeRange();
    }

    /**
     * {@inheritDoc}
     */
    public @NotNull WrapperDataList update(@NotNull final TimeRange timeRange)
    {
        // Keeps the namespace and helper and swaps only the time range, which WrapperContext turns
        // into its own SpecificTimeRange.
        final WrapperContext newContext = new WrapperContext(context.getNamespace(), 
            context.getTypeCompatibilityHelper(), timeRange);
        // The raw data is shared, so the new time range only affects elements wrapped later by
        // get.
        return new WrapperDataList(newContext, type, wrappedList);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public Type getType()
    {
        // This is the list type, not the item type passed to the constructor.
        return listType;
    }

    @NotNull
    public Object getWrappedObject()
    {
        // The raw list itself is returned; changes made through it show up in this wrapper.
        return wrappedList;
    }
}
