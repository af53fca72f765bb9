/*
 * Pushes values from one data model into the context of a portal book's root view component,
 * converting them to this framework's types along the way. setViewInputs builds a short-lived
 * BridgeComponentContext for the book, puts each converted input into the root component's
 * context, and then tells the component that its context changed. convert unwraps Wrapper objects,
 * turns forge TimeRange and LastNTimeRange values into the core time range types, and wraps lists
 * in a read-only UnwrapperList that converts elements as they are read. It logs other Structure
 * values and drops them, and returns everything else unchanged.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.ui.core.module.timerange.LastNTimeRange;
import com.raldaro.wcf.compatibility4.dataaccess.Wrapper;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BridgeUtils {
  private static final Log LOG = LogFactory.getLog(BridgeUtils.class);

  private BridgeUtils() {
    // utility class; do nothing
  }

  public static void setViewInputs(@NotNull PortalSession portalSession, @NotNull Book book, @NotNull RootComponent root, final @NotNull Map<String, Object> inputs) {
    // The context exists only for this call; its theme and sub-session id come from the book.
    final BridgeComponentContext componentContext = new BridgeComponentContext(portalSession, book);

    final ViewComponent viewComponent = root.getViewComponent();
    // Setting the view component comes first because getContext throws without one and builds its
    // context from this component.
    componentContext.setViewComponent(viewComponent);
    final Context context = componentContext.getContext();

    for (Map.Entry<String, Object> entry : inputs.entrySet()) {
      // Converted values overwrite existing entries under the same key; a Structure that cannot be
      // converted is stored as null.
      context.put(entry.getKey(), convert(entry.getValue()));
    }
    // Called once, after every input is in place, so the component is notified of the complete
    // update in one step.
    viewComponent.contextUpdated(componentContext, null);
  }

  
  @Nullable
  private static Object convert(@Nullable Object object) {
    // Wrapper is checked first, so a Wrapper that is also a List is unwrapped rather than wrapped,
    // and the unwrapped object is returned without further conversion.
    if (object instanceof Wrapper) {
      return ((Wrapper)object).getWrappedObject();
    } else if (object instanceof List) {
      // The list is not copied; elements are converted on each get, so later changes to the source
      // list show through.
      return new UnwrapperList((List<?>)object);
    } else if (object instanceof TimeRange) {
      final TimeRange tr = (TimeRange)object;
      // Start, end and focus carry over from the forge range.
      return new CustomTimeRange(tr.getStart(), tr.getEnd(), -1L, tr.getFocus());
    } else if (object instanceof LastNTimeRange) {
      final LastNTimeRange tr = (LastNTimeRange)object;
      final Integer count = tr.getCount();
      // A null count becomes 1, so a range with no count converts to the last single unit.
      return new com.raldaro.wcf.core.timerange.LastNTimeRange(convertLastNUnit(tr.getUnit()), count == null ? 1 : count, -1L);
    } else if (object instanceof Structure) {
      // A remaining Structure has no counterpart here, so it is logged by type path and mapped to
      // null.
      LOG.warn("Unknown object of type: "+((Structure)object).getType().getResolvablePath());
      return null;
    }
    return object;
  }


  @NotNull
  private static com.raldaro.wcf.core.timerange.LastNTimeRange.Unit convertLastNUnit(@Nullable Structure unit) {
    // When no unit is given, the unit defaults to hour.
    if (unit == null) {
      return com.raldaro.wcf.core.timerange.LastNTimeRange.Unit.hour;
    }
    
    // Only the exact upper-case names below match; a null or differently cased name falls through
    // to the exception.
    final Object name = unit.get("name");
    
    if ("YEAR".equals(name)) {
      return com.raldaro.wcf.core.timerange.LastNTimeRange.Unit.year;
    } else if ("MONTH".equals(name)) {
      return com.raldaro.wcf.core.timerange.LastNTimeRange.Unit.month;
    } else if ("WEEK".equals(name)) {
      return com.raldaro.wcf.core.timerange.LastNTimeRange.Unit.week;
    } else if ("DAY".equals(name)) {
      return com.raldaro.wcf.core.timerange.LastNTimeRange.Unit.day;
    } else if ("HOUR".equals(name)) {
      return com.raldaro.wcf.core.timerange.LastNTimeRange.Unit.hour;
    } else if ("MINUTE".equals(name)) {
      return com.raldaro.wcf.core.timerange.LastNTimeRange.Unit.minute;
    } else if ("SECOND".equals(name)) {
      return com.raldaro.wcf.core.timerange.LastNTimeRange.Unit.second;
    }
    // An unrecognized name fails outright instead of defaulting.
    throw new IllegalStateException("Unknown unit: "+name);
  }

  
  /**
   * Read-only live view over a list in which get passes each element through convert; every
   * mutating method throws UnsupportedOperationException.
   */
  private static class UnwrapperList implements List<Object> {
    private final List<?> wList;

    private UnwrapperList(@NotNull List<?> list) {
      this.wList = list;
    }

    public boolean add(Object o) {
      throw new UnsupportedOperationException("List is read-only");
    }

    public int size() {
      return wList.size();
    }

    public boolean isEmpty() {
      return wList.isEmpty();
    }

    public boolean contains(Object o) {
      // Compares against the raw source elements, not the converted values that get returns;
      // containsAll does the same.
      return wList.contains(o);
    }

    @NotNull
    public Iterator<Object> iterator() {
      return new WListIterator(this);
    }

    @NotNull
    public Object[] toArray() {
      // Sized exactly to the list, so toArray(T[]) fills it without allocating a new array.
      final Object[] outArray = new Object[wList.size()];
      return toArray(outArray);
    }

    @NotNull
    public <T> T[] toArray(@NotNull T[] target) {
      final T[] out;
      // A target that is too small is replaced by a copy of the right length and component type.
      // In a larger target every slot past the last element is set to null: with 2 elements and a
      // length-4 target, slots 2 and 3 become null.
      if (target.length < wList.size()) {
        final T obj[] = java.util.Arrays.copyOf(target, wList.size());
        out = obj;
      } else {
        out = target;
      }
      Iterator<Object> iter = iterator();
      int index = 0;
      while (iter.hasNext()) {
        // Values come from the iterator and so are already converted; the unchecked cast means a
        // value of the wrong type surfaces as an ArrayStoreException when stored.
        final T obj = (T)iter.next();
        out[index++] = obj;
      }
      while (index < out.length) {
        out[index++] = null;
      }
      return out;
    }

    public boolean remove(Object o) {
      throw new UnsupportedOperationException("List is read-only");
    }

    public boolean containsAll(@NotNull Collection<?> c) {
      return wList.containsAll(c);
    }

    public boolean addAll(@NotNull Collection<?> c) {
      throw new UnsupportedOperationException("List is read-only");
    }

    public boolean addAll(int index, @NotNull Collection<?> c) {
      throw new UnsupportedOperationException("List is read-only");
    }

    public boolean removeAll(@NotNull Collection<?> c) {
      throw new UnsupportedOperationException("List is read-only");
    }

    public boolean retainAll(@NotNull Collection<?> c) {
      throw new UnsupportedOperationException("List is read-only");
    }

    public void clear() {
      throw new UnsupportedOperationException("List is read-only");
    }

    public Object get(int index) {
      // Each call converts again, so repeated gets of a List element return new UnwrapperList
      // instances, which equal one another through equals.
      return BridgeUtils.convert(wList.get(index));
    }

    public Object set(int index, Object element) {
      throw new UnsupportedOperationException("List is read-only");
    }

    public void add(int index, Object element) {
      throw new UnsupportedOperationException("List is read-only");
    }

    public Object remove(int index) {
      throw new UnsupportedOperationException("List is read-only");
    }

    public int indexOf(Object o) {
      // A Wrapper is matched by its wrapped object against the raw elements. Any other
      // argument is matched as is against the raw elements.
      if (o instanceof Wrapper) {
        final Wrapper dow = (Wrapper)o;
        final Object source = dow.getWrappedObject();
        return wList.indexOf(source);
      }
      return wList.indexOf(o);
    }

    public int lastIndexOf(Object o) {
      if (o instanceof Wrapper) {
        final Wrapper dow = (Wrapper)o;
        final Object source = dow.getWrappedObject();
        return wList.lastIndexOf(source);
      }
      return wList.lastIndexOf(o);
    }

    @NotNull
    public ListIterator<Object> listIterator() {
      return new WListIterator(this);
    }

    @NotNull
    public ListIterator<Object> listIterator(int index) {
      return new WListIterator(this, index);
    }

    @NotNull
    public List<Object> subList(int fromIndex, int toIndex) {
      // The sub-view stays backed by the source list and keeps converting elements as they are
      // read.
      return new UnwrapperList(wList.subList(fromIndex, toIndex));
    }
    
    /////////////////////////
    //
    // Object methods
    //
    /////////////////////////
    
    public boolean equals(Object o) {
      // Equal only to another UnwrapperList over an equal source list; a plain List holding the
      // same converted elements is not equal.
      if (!(o instanceof UnwrapperList)) {
        return false;
      }
      final UnwrapperList wdl = (UnwrapperList)o;
      return wdl.wList.equals(wList);
    }
    
    public int hashCode() {
      // Derived only from the source list's hash, which keeps it consistent with equals.
      return wList.hashCode() * 31;
    }
    
    public String toString() {
      // Iterates through get, so the text shows converted elements.
      final Iterator<Object> i = iterator();
      if (!i.hasNext()) {
        return "[]";
      }

      final StringBuilder sb = new StringBuilder(15);
      sb.append('[');
      for (;i.hasNext();) {
        final Object o = i.next();
        sb.append(o);
        if (i.hasNext()) {
          sb.append(", ");
        }
      }
      return sb.append(']').toString();
    }
  }
  
  
  //////////////////////////////////////////////////////////////////////////
  //
  // Wrapper List Iterator
  //
  //////////////////////////////////////////////////////////////////////////
  
  private static class WListIterator implements ListIterator<Object> {
    /**
     * Index-based iterator that reads through UnwrapperList.get, so every element it returns is
     * converted; it keeps no snapshot of the list.
     */
    private final UnwrapperList wList;
    /**
     * Index of the element the next call to next returns; it starts at 0 unless the constructor is
     * given a start.
     */
    private int cursor;
    
    public WListIterator(@NotNull UnwrapperList list) {
      wList = list;
    }
    
    public WListIterator(@NotNull UnwrapperList list, int initial) {
      this.wList = list;
      cursor = initial;
    }
    
    public boolean hasNext() {
      return cursor < wList.size();
    }
  
    public Object next() {
      // Reads and then advances, so afterwards nextIndex is one past the element just returned.
      return wList.get(cursor++);
    }
  
    public boolean hasPrevious() {
      return cursor > 0;
    }
  
    public Object previous() {
      // Moves back before reading: with cursor 2, previous returns index 1 and leaves cursor at 1,
      // so a following next returns that same element.
      return wList.get(--cursor);
    }
  
    public int nextIndex() {
      return cursor;
    }
  
    public int previousIndex() {
      return cursor - 1;
    }
  
    public void remove() {
      throw new UnsupportedOperationException("Unmodifiable list");
    }
  
    public void set(Object t) {
      throw new UnsupportedOperationException("Unmodifiable list");
    }
  
    public void add(Object t) {
      throw new UnsupportedOperationException("Unmodifiable list");
    }
  }
  
  
  //////////////////////////////////////////////////////////////////////////
  //
  // BridgeComponentContext class
  //
  //////////////////////////////////////////////////////////////////////////
  
  private static class BridgeComponentContext extends RuntimeValueComponentContext {
    
    /**
     * Supplies the theme name and uses the book id as the sub-session id; everything else is
     * inherited from RuntimeValueComponentContext.
     */
    private final Book book;
    
    public BridgeComponentContext(@NotNull PortalSession portalSession, @NotNull Book book) {
      super(portalSession);
      this.book = book;
    }

    @NotNull
    @Override
    protected String getThemeName() {
      return book.getTheme();
    }

    @NotNull
    public String getSubSessionId() {
      return book.getId();
    }
  }
}
