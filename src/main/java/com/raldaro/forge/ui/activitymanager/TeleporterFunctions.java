/*
 * Static helpers that answer UI lookups for data objects and types by querying indexes from
 * EditableType.INDEX_MANAGER, each fetched on first use and then kept in a static field. Browse
 * lookups walk from a type up through its supertypes until some index entry matches. The
 * scope-path and tree-path conversions ask the browse configuration found for an object's type for
 * a closure, use its result when it is non-null, and otherwise fall back to a simple default.
 * objectName turns solutions, named structures and lists into display text.
 */
package com.raldaro.forge.ui.activitymanager;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.data.index.Index;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.core.module.viewdefinitions.CustomViewDefinition;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TeleporterFunctions {
  private static final Log LOG = LogFactory.getLog(TeleporterFunctions.class);

  private static final Type SOLUTION_TYPE = (Type) NameRegistry.getObject("forge.ui.main.Solution");
  private static final StandardType BROWSE_NODE_TYPE = (StandardType) NameRegistry.getObject("forge.ui.main.BrowseNodeConfiguration");

  /**
   * List type whose elements are browse node configurations, used as the declared type of the
   * lists getSubDomains returns.
   */
  private static final Type BROWSE_NODE_LIST_TYPE = StandardType.LIST.construct(new TypeArgument(BROWSE_NODE_TYPE));

  /**
   * Indexes are fetched lazily on first use and cached in static fields.
   */
  private static Index<CustomViewDefinition> quickViewDetailForType;
  private static Index<CustomViewDefinition> activityPageForActivityAndType;

  private static Index<Configuration> browseSubNodesIndex;
  private static Index<Configuration> browseTypeConfiguration;

  /**
   * The Activity type's MONITOR structure, used as the fixed activity key in
   * getQuickViewDetailForType.
   */
  private static final Structure MONITOR = (Structure) ((Type) NameRegistry.getObject("forge.ui.main.Activity")).get("MONITOR");

  /**
   * Only static members are used, so instances are never created.
   */
  private TeleporterFunctions() {
  }

  /**
   * A null type returns null before the index is fetched. Otherwise each find uses the current
   * type, which is then replaced by its supertype. For example, if B extends A and only A has an
   * entry, the find with B is empty and the next find with A returns it.
   */
  @Nullable
  public static Type findActivityPageForActivityAndType(@Nullable final KeyedObject activity, @Nullable Type type) {
    if (type == null) {
      return null;
    }

    if (activityPageForActivityAndType == null) {
      activityPageForActivityAndType = EditableType.INDEX_MANAGER.getIndex("forge.ui.main:activityPageForActivityAndScope");
      assert activityPageForActivityAndType != null;
    }

    Set<CustomViewDefinition> set;
    do {
      set = activityPageForActivityAndType.find(activity, type);
      type = type.getSuperType();
    } while (set.isEmpty() && type != null);

    // When several definitions match, the result is whichever one the set's iterator yields first.
    return set.isEmpty() ? null : set.iterator().next();
  }

  /**
   * Walks the same supertype chain but looks up by type alone. Setting tmpType to null on a hit
   * ends the loop, so configurations keeps the first non-empty result.
   */
  @Nullable
  private static Configuration getBrowseTypeConfiguration(@NotNull final Type type) {
    if (browseTypeConfiguration == null) {
      browseTypeConfiguration = EditableType.INDEX_MANAGER.getIndex("forge.ui.main:browseTypeConfiguration");
      assert browseTypeConfiguration != null;
    }

    Type tmpType = type;
    Set<Configuration> configurations;
    do {
      configurations = browseTypeConfiguration.find(tmpType);
      if (configurations.isEmpty()) {
        tmpType = tmpType.getSuperType();
      } else {
        tmpType = null;
      }
    } while (tmpType != null);

    // configurations is still empty here only when no type in the chain had an entry.
    if (!CollectionUtils.isEmpty(configurations)) {
      return configurations.iterator().next();
    }

    return null;
  }

  @NotNull
  public static DataList<Configuration> getRootDomains() {
    // Root nodes are the ones indexed under a null parent.
    return getSubDomains(null);
  }

  @NotNull
  public static DataList<Configuration> getSubDomains(@Nullable final BrowseNodeConfiguration parentDomain) {
    if (browseSubNodesIndex == null) {
      browseSubNodesIndex = EditableType.INDEX_MANAGER.getIndex("forge.ui.main:browseSubNodes");
      assert browseSubNodesIndex != null;
    }

    final Set<Configuration> set = browseSubNodesIndex.find(parentDomain);

    return new ArrayDataList(BROWSE_NODE_LIST_TYPE, set);
  }

  /**
   * A node is selectable exactly when its data's type, or one of its supertypes, has a browse
   * configuration.
   */
  @NotNull
  public static Boolean isBrowseNodeSelectable(@Nullable final Object data) {
    final Type type = TypeUtils.getType(data);

    final Configuration c = getBrowseTypeConfiguration(type);

    return c != null;
  }

  /**
   * The path comes from the configuration's closure when that closure returns a list. If there is
   * no configuration or closure, the closure returns null, or the invocation fails, the path is a
   * single element holding the data itself.
   */
  @NotNull
  public static DataList<?> getScopePathFromObject(@Nullable final Object data) {
    final Type type = TypeUtils.getType(data);
    final Configuration configuration = getBrowseTypeConfiguration(type);

    if (configuration != null) {
      final Function closure = (Function) configuration.get("objectToNaturalScopePathClosure");
      if (closure != null) {
        try {
          final DataList<?> list = (DataList<?>) closure.invoke(data);
          if (list != null)
            return list;
        } catch (InvocationException e) {
          LOG.error("Failed to evaluate 'objectToNaturalScopePathClosure'", e);
        }
      }
    }

    DataList<Object> scopePath = new ArrayDataList(StandardType.OBJECT_LIST);
    scopePath.add(data);

    return scopePath;
  }

  /**
   * Copies each node's nodeData in tree order. A null or empty tree path yields an empty list.
   */
  @NotNull
  public static DataList<?> getScopePathFromTreePath(@Nullable final DataList<BrowseNodeWritable> treePath) {
    DataList<Object> scopePath = new ArrayDataList(StandardType.OBJECT_LIST);

    if ((treePath != null) && !treePath.isEmpty()) {
      for (Structure nodeWritable : treePath) {
        Object data = nodeWritable.get("nodeData");
        // Entries whose nodeData is not a Structure are skipped, so the scope path can be shorter
        // than the tree path.
        if (data instanceof Structure) {
          scopePath.add(data);
        }
      }
    }

    return scopePath;
  }

  /**
   * The type that picks the browse configuration is the first element's type, or the second
   * element's type when the first is a Solution.
   */
  @NotNull
  public static DataList<?> getTreePathFromScopePath(@Nullable final DataList<?> scopePath) {
    if ((scopePath != null) && !scopePath.isEmpty()) {
      // get topmost object type
      final Iterator<?> iterator = scopePath.iterator();
      Object data = iterator.next();
      Type type = TypeUtils.getType(data);

      // A leading Solution is not used for the lookup. The type of the next element decides, and a
      // path holding only a Solution yields an empty tuple.
      if (TypeUtils.isAssignableFrom(SOLUTION_TYPE, type)) {
        if (iterator.hasNext()) {
          data = iterator.next();
          type = TypeUtils.getType(data);
        } else {
          type = null;
        }
      }

      if (type != null) {
        // try to ask browse configuration
        final Configuration configuration = getBrowseTypeConfiguration(type);
        if (configuration != null) {
          final Function closure = (Function) configuration.get("treePathFromScopePathClosure");
          if (closure != null) {
            try {
              // The closure receives the full scope path, including any leading Solution.
              DataList<?> list = (DataList<?>) closure.invoke(scopePath);
              if (list != null)
                return list;
            } catch (InvocationException e) {
              LOG.error("Failed to evaluate 'treePathFromScopePath'", e);
            }
          }
        }
      }
    }

    // Reached for a null or empty path, a lone Solution, a type without configuration or closure,
    // a null closure result or a failed invocation.
    return DataListUtils.emptyTuple();
  }

  /**
   * Checks run in order: null gives the text null. A Solution gives its title for the locale, or
   * toString when there is no title. Another Structure gives its non-null name property, or else
   * its type's resolvable path. Lists are named element by element.
   */
  @NotNull
  public static String objectName(@Nullable final Object object, @NotNull final Locale locale) {
    if (object == null) {
      return "null";
    } else if (object instanceof Structure) {
      Type type = TypeUtils.getType(object);

      if (TypeUtils.isAssignableFrom(SOLUTION_TYPE, type)) {
        final String title = (String) ((Structure) object).get("title", locale);
        return (title != null) ? title : object.toString();
      }

      Property p = ((Structure) object).getType().getProperty("name");
      if (p != null) {
        Object o = ((Structure) object).get(p);
        if (o != null) {
          return o.toString();
        }
      }

      return ((Structure) object).getType().getResolvablePath();
    } else if (object instanceof List) {
      // Recurses into each element, so a list holding a Solution titled X and a null renders as
      // [X, null], and nested lists nest their brackets.
      Iterator<?> iterator = ((List) object).iterator();
      if (!iterator.hasNext()) {
        return "[]";
      }

      StringBuilder sb = new StringBuilder(16);
      sb.append("[");
      while (iterator.hasNext()) {
        Object o = iterator.next();

        sb.append(objectName(o, locale));
        if (iterator.hasNext()) {
          sb.append(", ");
        }
      }

      return sb.append(']').toString();
    } else {
      return object.toString();
    }
  }

  /**
   * Copies the elements at positions 0 through index inclusive, so index 1 on [a, b, c] gives [a,
   * b]. A negative index gives an empty list, and an index past the end copies the whole path.
   */
  @NotNull
  public static DataList<?> constructScopePathFromParentTrail(@NotNull final DataList<?> scopePath,
                                                              @NotNull final Integer index) {

    DataList<Object> result = new ArrayDataList(StandardType.OBJECT_LIST);

    int count = 0;
    for (final Object o : scopePath) {
      // The check runs before adding, so the element at position index is still included.
      if (count > index) {
        break;
      }

      result.add(o);

      ++count;
    }

    return result;
  }

  /**
   * Unlike the other lookups, a null type returns null without fetching the index.
   */
  @Nullable
  public static CustomViewDefinition getQuickViewDetailForType(@Nullable final Type type) {
    if (type == null) {
      return null;
    }

    if (quickViewDetailForType == null) {
      quickViewDetailForType = EditableType.INDEX_MANAGER.getIndex("forge.ui.main:quickViewDetailForType");
      assert quickViewDetailForType != null;
    }

    // Looks up only the exact type under the MONITOR activity, without walking supertypes.
    final Set<CustomViewDefinition> set = quickViewDetailForType.find(MONITOR, type);
    return set.isEmpty() ? null : set.iterator().next();
  }
}
