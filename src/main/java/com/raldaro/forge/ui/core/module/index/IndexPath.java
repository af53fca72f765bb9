/*
 * Follows a list of property names from an object, one property per step, to produce an index key
 * value. evaluate reads the named property at each Structure step and, at each List step, applies
 * the rest of the path to every item and flattens nested list results into one list. isList uses
 * the target type from setTargetType to tell from property types alone whether any step yields a
 * list. equals and hashCode compare only the element list, and toString joins it with slashes.
 */
package com.raldaro.forge.ui.core.module.index;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.index.IndexKey;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.util.PathException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IndexPath extends IndexKey {

  public static final Type TYPE = NamespaceLoader.getType("IndexPath");
  /**
   * Read only by isList, which needs it set before it is called on a non-empty path.
   */
  private Type targetType;

  /**
   * Carries a single flag saying whether a key yields a list.
   */
  public static class Info {
    private final boolean list;

    public Info(boolean list) {
      this.list = list;
    }

    public boolean isList() {
      return list;
    }
  }

  /**
   * The list of strings which represent the path.
   */
  private List<String> elements;

  /**
   * Default constructor
   */
  public IndexPath() {
    super(TYPE);
  }

  public IndexPath(@NotNull List<String> elements) {
    super(TYPE);
    this.elements = elements;
  }

  public IndexPath(@NotNull String... elements) {
    super(TYPE);
    // Arrays.asList gives a fixed-size list backed by the array.
    this.elements = Arrays.asList(elements);
  }

  public void setTargetType(@NotNull Type targetType) {
    this.targetType = targetType;
  }

  @Nullable
  public Object evaluate(@NotNull Object o) throws PathException {
    // Locale is null here, so each step uses the plain property get.
    return evaluate(this.elements, o, null);
  }

  public boolean isList() {
    // An empty path evaluates to the object itself and is reported as non-list.
    if (this.elements.isEmpty()) return false;

    Type resultType = targetType;
    for (String str : this.elements) {
      Property p = resultType.getProperty(str);
      if (p == null) throw new IllegalStateException("Property '" + str + "' not found in type '" + targetType.getResolvablePath() + '\'');
      resultType = p.getValueType();
      // Returns at the first list-valued step, so for path a/b where a is a list, b is never
      // looked up.
      if (StandardType.LIST.isAssignableFrom(resultType)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public String toString() {
    return toString(this.elements);
  }

  @Nullable
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
    if ("elements".equals(propertyName)) return elements;
    throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
  }

  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("elements".equals(propertyName)) {
      List<String> tmp = (List<String>) value;
      // The value must be a List or the cast fails; other property names are ignored.
      this.elements = tmp;
    }
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    // getClass rather than instanceof, so an IndexPath never equals an instance of a subclass.
    if (o == null || getClass() != o.getClass()) return false;

    IndexPath that = (IndexPath) o;
    return elements.equals(that.elements);
  }

  public int hashCode() {
    return elements.hashCode();
  }

  @NotNull
  private static String toString(@NotNull List<String> path) {
    // For ["owner", "name"] this gives "owner/name".
    return StringUtils.join(path, '/');
  }

  @Nullable
  private static Object evaluate(@NotNull List<String> path, @NotNull Object object, @Nullable Locale locale) throws PathException {
    // An object that is both a Structure and a List takes the Structure branch.
    if (object instanceof Structure) return evaluate(path, (Structure) object, locale);
    if (object instanceof List) return evaluate(path, (List) object, locale);
    throw new PathException("Trying to evaluate path '" + toString(path) + "' with an object which is not a DataObject or a List");
  }

  @Nullable
  private static Object evaluate(@NotNull List<String> path, @NotNull Structure object, @Nullable Locale locale) throws PathException {
    // An empty path returns the object unchanged.
    return (path.isEmpty()) ? object : evaluate(path, 0, object, locale);
  }

  @Nullable
  private static List<?> evaluate(@NotNull List<String> path, @NotNull List<?> list, @Nullable Locale locale) throws PathException {
    return evaluateListItems(path, 0, list, locale);
  }

  @Nullable
  private static Object evaluate(@NotNull List<String> path, int index, @NotNull Structure object, @Nullable Locale locale) throws PathException {
    String element = path.get(index);
    Type type = object.getType();
    Property property = type.getProperty(element);
    if (property == null) throw new PathException("Property " + element + " not found in type " + type.getResolvablePath());
    // The locale-aware get is used only when a locale is given, which the public evaluate never
    // does.
    Object value = (locale == null) ? object.get(property) : object.get(property, locale);
    // Advanced before the checks, so index >= path.size() below means the property just read was
    // the last step.
    ++index;
    // Lists are checked before the end of the path, so a list at the last step still goes through
    // evaluateListItems, which returns it whole unless it is empty.
    if (value instanceof List) {
      List<?> list = (List<?>) value;
      return evaluateListItems(path, index, list, locale);
    }
    else if (value == null) {
      // A null value ends the walk with null instead of failing on the remaining steps.
      return null;
    }
    else if (index >= path.size()) {
      return value;
    }
    else if (value instanceof Structure) {
      return evaluate(path, index, (Structure) value, locale);
    }
    else {
      throw new PathException("Leaf element found in element " + (index + 1) + " of path " + toString(path) + ", which is before the end of the path");
    }
  }

  @Nullable
  private static List<?> evaluateListItems(@NotNull List<String> path, int index, @NotNull List<?> list, @Nullable Locale locale) throws PathException {
    // An empty list yields null even at the end of the path, so it reads the same as a missing
    // value.
    if (list.isEmpty()) {
      return null;
    }
    else if (index >= path.size()) {
      return list;
    }
    else {
      // With items [x, y], remaining path "tags", x.tags = [a, b] and y.tags null, x's list is
      // spliced in and y adds one null, giving [a, b, null].
      List<Object> retList = new ArrayList<Object>(list.size());
      for (Object item : list) {
        // Null items keep a null entry rather than being dropped.
        if (item == null) {
          retList.add(null);
        }
        else if (item instanceof Structure) {
          Object result = evaluate(path, index, (Structure) item, locale);
          if (result instanceof List) {
            retList.addAll((List<?>) result);
          }
          else {
            retList.add(result);
          }
        }
        else {
          throw new PathException("Leaf element found in element " + (index + 1) + " of path " + toString(path) + ", which is before the end of the path");
        }
      }
      return retList;
    }
  }
}
