/*
 * Presents a component's context as a read-only, unsortable table with key, value and type
 * columns. setContext copies the context's entries into a list sorted by key, and every row lookup
 * indexes that list, so setContext or clear has to run before any row is read. The type column and
 * its tooltip both come from getType: the cell shows a short, localized type name and the tooltip
 * shows a qualified one.
 */
package com.raldaro.wcf.portal.components.design;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;
import com.raldaro.wcf.portal.components.table.TableModelException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextModel extends SimplifiedAbstractTableModel {
  private static final MapEntryComparator COMPARATOR = new MapEntryComparator();
  private static final String[] COLUMN_NAMES = {"key", "value", "type"};
  /**
   * Null until setContext or clear is called; clear swaps in an immutable empty list.
   */
  protected List<Map.Entry<String, Object>> context;

  public ContextModel() {
    super(COLUMN_NAMES, Constants.I18N);
  }

  public ContextModel(String[] columnNames) {
    super(columnNames, Constants.I18N);
  }

  public Map.Entry<String, Object> getEntry(int row) {
    return context.get(row);
  }

  public void setContext(Context context) {
    // The entries are copied into an ArrayList because an entry set has no index order that could
    // be sorted.
    this.context = new ArrayList<Map.Entry<String, Object>>(context.entrySet());
    Collections.sort(this.context, COMPARATOR);
  }

  public void clear() {
    context = Collections.emptyList();
  }

  /**
   * Does nothing: rows change only when setContext or clear replaces the list.
   */
  public void refresh(@NotNull ComponentContext componentContext) throws TableModelException {
  }

  public int getRowCount(@NotNull ComponentContext componentContext) {
    return context.size();
  }

  public Object getRowAt(final int row) {
    return context.get(row);
  }

  public int getRowIndexOf(final @NotNull Object rowObject) {
    // indexOf compares with equals, so for Map.Entry rows a match needs both the same key and the
    // same value.
    return context.indexOf(rowObject);
  }

  @Nullable
  public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
    Map.Entry<String, Object> e = context.get(row);
    switch (column) {
      case 0:
        return e.getKey();
      case 1:
        return e.getValue();
      case 2:
        return getType(componentContext, e.getValue(), false);
    }
    return null;
  }

  @Nullable
  public Object getTooltip(@NotNull ComponentContext componentContext, int row, int column) {
    if (column == 2) {
      Map.Entry<String, Object> e = context.get(row);
      return getType(componentContext, e.getValue(), true);
    }
    return null;
  }

  @Nullable
  public String getEmptyMessage(@NotNull ComponentContext componentContext) {
    return Constants.I18N.getString(componentContext.getLocale(), "contextEmpty");
  }

  public boolean isSelectable(@NotNull ComponentContext componentContext, int row) {
    return false;
  }

  /**
   * Tries the cases in order. Null gives null, and a DataObject gives its own type. A List gives
   * the common type of its elements inside the "XList" message, or null when there is none. A
   * class known to TypeRegistry gives that type, and anything else gives its Java class name. With
   * qualified false the class name loses its package, so "a.b.Foo" becomes "Foo", and a name
   * without a dot stays whole because lastIndexOf returns -1.
   */
  private static String getType(ComponentContext componentContext, Object value, boolean qualified) {
    if (value == null) {
      return null;
    }
    if (value instanceof DataObject) {
      Type type = ((DataObject) value).getType();
      return qualified ? type.getQualifiedName() : type.getName(componentContext.getLocale());
    }
    if (value instanceof List) {
      List<?> list = (List<?>) value;
      Locale locale = componentContext.getLocale();
      Type type = TypeSupport.getCommonTypeFromObjectList(list);
      return type == null ? null : Constants.I18N.getString(locale, "XList", new Object[]{qualified ? type.getQualifiedName() : type.getName(locale)});
    }
    Class<?> valueClass = value.getClass();
    Type type = TypeRegistry.getWCFTypeForClass(valueClass);
    if (type != null) {
      return qualified ? type.getQualifiedName() : type.getName(componentContext.getLocale());
    }
    String name = valueClass.getName();
    return qualified ? name : name.substring(name.lastIndexOf('.') + 1);
  }

  private static class MapEntryComparator implements Comparator<Map.Entry<String, Object>> {
    public int compare(Map.Entry<String, Object> e1, Map.Entry<String, Object> e2) {
      // Orders entries by the natural String order of their keys, so "Zeta" sorts before "alpha".
      return e1.getKey().compareTo(e2.getKey());
    }
  }
}
