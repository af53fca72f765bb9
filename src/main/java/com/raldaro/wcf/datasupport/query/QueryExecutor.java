/*
 * Runs one configured query in memory over the data objects reachable from a QueryInfo's root,
 * using its arguments and time range. execute picks a starting point, which is the root itself or
 * the result of the root selection's path. getResults then collects matching objects by walking
 * the type schema up to the query's max depth, then filters, sorts, applies top-N and aggregates.
 * The filter, sort and top-N steps are skipped once the list is empty, but aggregation is not.
 * evaluate turns parameter references and paths into values. getParameterValue checks arguments
 * against the declared parameters, logging mismatches instead of failing. The long loops poll the
 * thread's interrupt flag and throw RequestCancelled when it is set.
 */
package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Parameter;
import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.RequestCancelled;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.data.query.Aggregation;
import com.raldaro.wcf.data.query.AggregationType;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConfigurableQuery;
import com.raldaro.wcf.data.query.DataReference;
import com.raldaro.wcf.data.query.OrderByKey;
import com.raldaro.wcf.data.query.ParameterReference;
import com.raldaro.wcf.data.query.QueryInfo;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.datasupport.util.QueryUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every field is final and set from one QueryInfo, so an instance is tied to a single query run.
 */
public class QueryExecutor extends BaseEvaluatorHelper
{
  private static final Log LOG = LogFactory.getLog(QueryExecutor.class);

  /**
   * Initial capacity of the buffer that starts the schema path search; it is only a sizing hint,
   * and longer paths grow the buffer.
   */
  private static final int SMALL_SB = 64;

  /**
   * Id of the data source type, or null when none was given; doAggregation uses it to find a data
   * source instance when the query root carries no data source id.
   */
  final protected String dataSourceTypeName;
  final protected ConfigurableQuery query;
  /**
   * Time range used for every path evaluation and property read in this executor.
   */
  final protected SpecificTimeRange str;
  /**
   * Starting point of the query: null, a single object, or a list that may hold nested lists and
   * nulls.
   */
  final protected Object root;
  final protected Map<String, ?> arguments;
  final protected QueryInfo queryInfo;

  /**
   * Reads the query, time range, root and arguments out of info once; a null dataSourceType leaves
   * dataSourceTypeName null.
   */
  public QueryExecutor(@Nullable DataSourceType dataSourceType, @NotNull QueryInfo info)
  {
    query = info.getQuery();
    str = info.getTimeRange();
    root = info.getRoot();
    arguments = info.getArguments();
    queryInfo = info;
    dataSourceTypeName = dataSourceType == null ? null : dataSourceType.getId();
  }

  /**
   * Returns null only when the root is null or an empty list and the query has no aggregations.
   * With aggregations in that case, doAggregation runs on an empty list, so only count
   * aggregations produce rows.
   */
  @Nullable
  public List<?> execute() throws DataSourceException
  {
    if (root == null || (root instanceof List && ((List<?>)root).isEmpty()))
    {
      // if null parameter reference is passed into select, null should be used as the starting point for
      // querying, independent of selection path; if it is empty backing list, it also means null.
      final Collection<Aggregation> aggregationInfos = query.getAggregations();
      if (aggregationInfos.isEmpty())
      {
        return null;
      }
      else
      {
        // The same empty list serves as both the objects and the query root, so doAggregation
        // finds no data source id there and falls back to the data source type.
        final List<DataObject> dataObjects = Collections.emptyList();
        return doAggregation(dataObjects, dataObjects, query.getSelectionType(), aggregationInfos);
      }
    }
    else
    {
      final DataReference rootSelection = query.getRootSelection();
      // The assert only runs with assertions enabled; otherwise a null root selection fails with a
      // NullPointerException at getPath.
      assert rootSelection != null : "The root selection should not be null";

      Object rootObject;
      final Path path = rootSelection.getPath();
      if (path == null)
        rootObject = root;
      else
        rootObject = applyPath(path, query.getSelectionType());
      return getResults(rootObject);
    }
  }

  /**
   * Thread.interrupted clears the interrupt flag as it reads it, so a cancellation surfaces once
   * as RequestCancelled and the flag is not left set.
   */
  private static void checkIfCancelled()
  {
    if (Thread.interrupted())
      throw new RequestCancelled();
  }

  @Override
  @NotNull
  public String getQueryDescription()
  {
    return query.getQualifiedName();
  }

  /**
   * A parameter reference goes through getValue and a path is evaluated against object; any other
   * value comes back unchanged, e.g. a literal 5 returns 5.
   */
  @Override
  @Nullable
  public Object evaluate(@NotNull Object value, @NotNull Object object, @NotNull SpecificTimeRange timeRange)
    throws DataSourceException
  {
    Object o = value;
    if (o instanceof ParameterReference)
    {
      final ParameterReference pr = (ParameterReference)o;
      o = getValue(pr);
    }
    else if (o instanceof Path)
    {
      o = ((Path)o).evaluate(object, str);
    }
    return o;
  }

  /**
   * A null argument returns null without touching the reference's path; otherwise the path, if
   * present, is evaluated on the argument.
   */
  private Object getValue(@NotNull ParameterReference ref) throws DataSourceException
  {
    Object o;
    final String parameterName = ref.getParameterName();
    o = getParameterValue(parameterName);
    if (o != null)
    {
      final Path path = ref.getPath();
      if (path != null)
      {
        o = path.evaluate(o, str);
      }
    }
    return o;
  }

  /**
   * Only declared parameters with a resolvable value type yield their argument; undeclared or
   * untyped ones give null with a warning. List-ness and element types are checked by logging
   * only, so a mismatched argument is still returned.
   */
  @Nullable
  protected Object getParameterValue(@NotNull String parameterName)
  {
    Object object;
    final Parameter param = query.getParameter(parameterName);
    if (param == null)
    {
      LOG.warn("In " + getQueryDescription() + ", there is a reference to {" + parameterName +
               "} which is not declared.");
      object = null;
    }
    else
    {
      object = arguments.get(parameterName);
      if (object == null)
      {
        if (LOG.isDebugEnabled())
          LOG.debug("In " + getQueryDescription() + ", the actual value for parameter {" +
                    parameterName + "} was null.");
      }
      else
      {
        final Type type = param.getValueType();
        if (type == null)
        {
          LOG.warn("In " + getQueryDescription() +
                   ", failed to resolve type of the parameter {" + parameterName + "}");
          object = null;
        }
        else
        {
          // TRUE expects a list and FALSE expects a non-list; any other list flag skips this
          // check.
          if (TriState.TRUE == param.getList())
          {
            if (!(object instanceof List<?>))
            {
              LOG.warn("In " + getQueryDescription() + ", parameter {" + parameterName +
                       "} is supposed " +
                       "to be a list, but the actual parameter passed " +
                       "to it was " + TypeSupport.getObjectTypeDescription(object) + ".");
            }
          }
          else if (TriState.FALSE == param.getList())
          {
            if (object instanceof List<?>)
            {
              LOG.warn("In " + getQueryDescription() + ", parameter {" + parameterName +
                       "} is not supposed " +
                       "to be a list, but the actual parameter passed " +
                       "to it was a list.");
            }
          }

          // A list argument is copied through QueryUtils.flattenList into a new list, and its
          // nulls are dropped, e.g. [a, null, b] becomes [a, b]. Each remaining element is then
          // type-checked, and the new list is returned in place of the argument, leaving the
          // arguments map untouched.
          if (object instanceof List)
          {
            List<Object> list = new ArrayList<Object>();
            QueryUtils.flattenList(list, (List<?>)object);
            List<Object> tmpList = new ArrayList<Object>();
            for (Object o : list)
            {
              if (o != null)
              {
                checkIfCancelled();
                tmpList.add(o);
              }
            }
            list = tmpList;
            Class<?> c = type.getInstanceClass();
            for (Object o : list)
            {
              checkParameterType(type, o, c, parameterName);
            }
            object = list;
          }
          else
          {
            Class<?> c = type.getInstanceClass();
            checkParameterType(type, object, c, parameterName);
          }
        }
      }
    }
    return object;
  }

  /**
   * For a non-data-object type, o must be an instance of clas; for a data-object type, o must be a
   * DataObject of a matching type. Null passes both checks, and failures are only logged.
   */
  private void checkParameterType(@NotNull Type type, @Nullable Object o, @NotNull Class<?> clas,
                                  String parameterName)
  {
    if (!TypeSupport.isDataObject(type))
    {
      if (o != null && !clas.isInstance(o))
      {
        LOG.warn("In " + getQueryDescription() + ", parameter {" + parameterName +
                 "} is supposed to be a " +
                 clas.getName() + ", but the actual parameter " +
                 "passed to it was a " + o.getClass().getName() + ".");
      }
    }
    else if (o != null)
    {
      if (!(o instanceof DataObject))
      {
        LOG.warn("In " + getQueryDescription() + ", parameter {" + parameterName +
                 "} is supposed to be a DataObject" +
                 ", but the actual parameter passed to it was a " +
                 o.getClass().getName() + ".");
      }
      else
      {
        final DataObject dataObject = (DataObject)o;
        if (!TypeSupport.isInstance(dataObject, type))
        {
          LOG.warn("In " + getQueryDescription() + ", parameter {" + parameterName +
                   "} is supposed to be a DataObject " +
                   "of type " + type.getQualifiedName() + ", but " +
                   "the actual parameter passed to it was of type " +
                   dataObject.getType().getQualifiedName() + ".");
        }
      }
    }
  }

  /**
   * For a list root, each non-null item is evaluated and list results are spliced in, so items
   * yielding [x, y] and z give [x, y, z]. A non-list result, including null, is added as one
   * element. A non-list root is evaluated directly, and a null root gives null.
   */
  @Nullable
  protected Object applyPath(@NotNull Path path, @NotNull Type selectionType) throws DataSourceException
  {
    Object rootObject;
    if (root instanceof List)
    {
      final List<Object> list = new ArrayList<Object>();
      for (Object item : ((List<?>)root))
      {
        checkIfCancelled();
        if (item != null)
        {
          final Object result = path.evaluate(item, str);
          if (result instanceof List)
            list.addAll((List<?>)result);
          else
            list.add(result);
        }
      }
      rootObject = list;
    }
    else
    {
      if (root != null)
        rootObject = path.evaluate(root, str);
      else
        rootObject = null;
    }
    return rootObject;
  }

  /**
   * The order matters. Filtering before sorting means only kept rows are sorted, and sorting
   * before top-N means the first N follow the sort keys. Aggregation runs last, even on an empty
   * list, and receives queryRoot so it can find a data source id.
   */
  @NotNull
  protected List<DataObject> getResults(@Nullable Object queryRoot) throws DataSourceException
  {
    final Type selectionType = query.getSelectionType();

    List<DataObject> results = findDataObjects(queryRoot, selectionType);

    if (!results.isEmpty())
    {
      final Condition condition = query.getCondition();
      if (condition != null)
        results = filter(results, condition);
    }

    if (!results.isEmpty())
    {
      final Collection<OrderByKey> sortKeys = query.getSortKeys();
      if (!sortKeys.isEmpty())
        sort(results, selectionType, sortKeys);
    }

    if (!results.isEmpty())
    {
      // topN is read with the arguments, so it can depend on them; zero or a negative value means
      // no limit.
      int topN = query.getTopN(arguments);
      if (topN > 0)
        results = getTopObjects(results, topN);
    }

    final Collection<Aggregation> aggregationInfos = query.getAggregations();
    if (!aggregationInfos.isEmpty())
      results = doAggregation(results, queryRoot, selectionType, aggregationInfos);

    return results;
  }

  /**
   * Results are collected in a LinkedHashSet, so an object reached by several paths appears once,
   * in first-found order. A list root goes through QueryUtils.flattenList first, a null root
   * yields an empty list, and any other non-data-object root throws IllegalStateException.
   */
  @NotNull
  protected List<DataObject> findDataObjects(@Nullable Object queryRoot, @NotNull Type selectionType)
  {
    final Set<DataObject> results = new LinkedHashSet<DataObject>();
    if (queryRoot instanceof List)
    {
      final List<Object> newList = new ArrayList<Object>();
      QueryUtils.flattenList(newList, (List<?>)queryRoot);
      findDataObjects(results, newList, selectionType, query.getMaxDepth());
    }
    else if (queryRoot instanceof DataObject)
    {
      final DataObject queryRootNode = (DataObject)queryRoot;
      findDataObjects(results, queryRootNode, selectionType, query.getMaxDepth());
    }
    else if (queryRoot != null)
    {
      throw new IllegalStateException("Root of the query cannot be a simple property, found: " +
                                      queryRoot.toString());
    }

    if (LOG.isTraceEnabled())
      LOG.trace(getQueryDescription() + " initially returned " + results.size() + " rows.");

    return new ArrayList<DataObject>(results);
  }

  /**
   * Null elements are skipped. A list element throws IllegalStateException with a configuration
   * hint, and any other non-DataObject element rethrows the ClassCastException.
   */
  private void findDataObjects(@NotNull Set<DataObject> results,
                               @NotNull List<Object> roots,
                               @NotNull Type selection,
                               int maxDepth)
  {
    for (Object rootDO : roots)
    {
      checkIfCancelled();
      final DataObject dataObject;
      try
      {
        dataObject = (DataObject)rootDO;
      }
      catch (ClassCastException e)
      {
        if (rootDO instanceof List<?>)
        {
          throw new IllegalStateException("In " + getQueryDescription() +
                                          ", the passed-in root parameter is a List of Lists.\n" +
                                          "Perhaps you need to add iterate-over-first-parameter='true' " +
                                          "to your query-selection-rv if this is in a RowTable.", e);
        }
        else
        {
          throw e;
        }
      }
      if (dataObject != null)
        findDataObjects(results, dataObject, selection, maxDepth);
    }
  }

  /**
   * The root itself counts if it is an instance of the selection. Paths to compatible types are
   * computed once from the root's type and then followed on the actual data.
   */
  private void findDataObjects(@NotNull Set<DataObject> results, @NotNull DataObject rootDO,
                               @NotNull Type selection, int maxDepth)
  {
    if (TypeSupport.isInstance(rootDO, selection))
      results.add(rootDO);

    // try to optimize the navigation in case result type is not the same as selection
    final Set<String> paths = new LinkedHashSet<String>();
    findTypeInSchema(paths, rootDO.getType(), selection, maxDepth, new StringBuffer(SMALL_SB));
    for (String path : paths)
    {
      checkIfCancelled();
      findDataObjectsInPath(results, rootDO, selection, path);
    }
  }

  /**
   * Depth-first walk over the type schema building slash-separated paths such as "a/b". A path is
   * recorded when its value type and the selection are assignable in either direction. With
   * maxDepth 2, "a" and "a/b" can be recorded but not "a/b/c". Reference properties are skipped
   * when the query ignores references.
   */
  private void findTypeInSchema(@NotNull Set<String> paths, @NotNull Type startType, @NotNull Type selection,
                                int maxDepth, @NotNull StringBuffer path)
  {
    if (maxDepth <= 0)
      return;

    for (Property p : startType.getProperties())
    {
      checkIfCancelled();
      if (query.ignoreReferences() && p.isReference())
        continue;
      // A fresh buffer per property keeps sibling paths apart: from prefix "a", properties b and c
      // give "a/b" and "a/c", not "a/b/c".
      final StringBuffer propertyPath = new StringBuffer(path.toString());
      if (propertyPath.length() > 0)
        propertyPath.append('/');
      propertyPath.append(p.getName());
      final Type valueType = p.getValueType();
      if (valueType != null)
      {
        if (TypeSupport.isAssignableFrom(selection, valueType) ||
            TypeSupport.isAssignableFrom(valueType, selection))
        {
          paths.add(propertyPath.toString());
        }
        // Recursion goes on even when this property did not match, because a deeper property may;
        // only maxDepth bounds schemas whose types refer to each other.
        findTypeInSchema(paths, valueType, selection, maxDepth - 1, propertyPath);
      }
    }
  }

  /**
   * Follows one slash path segment by segment, and every object reached along the way is added if
   * it is an instance of the selection, not only objects at the end. For "a/b", the values of a
   * are checked as well as those of a/b.
   */
  private void findDataObjectsInPath(@NotNull Set<DataObject> results, @Nullable DataObject rootDO,
                                     @NotNull Type selection, @NotNull String path)
  {
    if (rootDO == null)
      return;

    final String propertyName;
    final String nextPath;

    int index = path.indexOf('/');
    if (index == -1)
    {
      propertyName = path;
      nextPath = null;
    }
    else
    {
      propertyName = path.substring(0, index);
      nextPath = path.substring(index + 1);
    }
    final Property p = rootDO.getType().getProperty(propertyName);
    // A single-valued property is read as one DataObject, and a many-valued one as a list of
    // DataObject that may be null or empty.
    if (!p.isMany())
    {
      final DataObject value = (DataObject)rootDO.get(p, str);
      if (value != null)
      {
        if (TypeSupport.isInstance(value, selection))
          results.add(value);
        if (nextPath != null)
          findDataObjectsInPath(results, value, selection, nextPath);
      }
    }
    else
    {
      final List<DataObject> list = (List<DataObject>)rootDO.get(p, str);
      if (list != null && !list.isEmpty())
      {
        for (DataObject value : list)
        {
          checkIfCancelled();
          if (TypeSupport.isInstance(value, selection))
            results.add(value);
          if (nextPath != null)
            findDataObjectsInPath(results, value, selection, nextPath);
        }
      }
    }
  }

  /**
   * The evaluator is built once, and the objects for which it returns true are kept in input
   * order.
   */
  @NotNull
  protected List<DataObject> filter(@NotNull List<DataObject> dataObjects, @NotNull Condition condition)
    throws DataSourceException
  {
    final List<DataObject> results = new ArrayList<DataObject>();
    final ConditionEvaluator evaluator = createEvaluator(condition);
    for (DataObject obj : dataObjects)
    {
      checkIfCancelled();
      if (evaluator.evaluate(obj, str))
        results.add(obj);
    }

    if (LOG.isTraceEnabled())
      LOG.trace(getQueryDescription() + " returned " + results.size()
                + " rows after applying the where clause.");
    return results;
  }

  /**
   * Sorting happens only if at least one key path is sortable for the selection type; non-sortable
   * keys are logged here and skipped in the comparator. Collections.sort is stable, so ties keep
   * the order from findDataObjects.
   */
  protected void sort(@NotNull List<DataObject> dataObjects, @NotNull Type selectionType,
                      @NotNull Collection<OrderByKey> sortKeys)
  {
    boolean hasSortableKeys = false;
    for (OrderByKey key : sortKeys)
    {
      final String path = key.getPath();
      if (TypeSupport.isPathSortable(selectionType, path))
      {
        hasSortableKeys = true;
      }
      else
      {
        LOG.warn(getQueryDescription() + " has OrderBy with " +
                 "non-sortable key: " + key.getPath());
      }
    }

    if (hasSortableKeys)
      Collections.sort(dataObjects, new QueryComparator(selectionType));
  }

  /**
   * Normally keeps the first count objects; when top-N is excluded, those are dropped instead.
   * With 10 objects and count 3, this keeps indexes 0 to 2 or 3 to 9; with count 12, it keeps all
   * 10 or none. subList returns a view of dataObjects.
   */
  @NotNull
  protected List<DataObject> getTopObjects(@NotNull List<DataObject> dataObjects, int count)
  {
    int size = dataObjects.size();

    final List<DataObject> results;
    if (!query.isTopNExcluded())
    {
      results = dataObjects.subList(0, Math.min(count, size));
    }
    else
    {
      if (count > size)
        results = Collections.emptyList();
      else
        results = dataObjects.subList(count, size);
    }

    if (LOG.isTraceEnabled())
      LOG.trace(getQueryDescription() + " returned " + results.size() + " rows after applying the topN clause.");
    return results;
  }

  /**
   * The data source id comes from the query root, either a data object or the first non-null leaf
   * of a list. Failing that, it is the first instance id of the type's handler, and it may stay
   * null. Each aggregation then yields one row built by AggregationUtils, so an empty input with a
   * sum and a count yields one row.
   */
  @NotNull
  protected List<DataObject> doAggregation(@NotNull List<DataObject> dataObjects,
                                           @Nullable Object queryRoot,
                                           @NotNull Type selectionType,
                                           @NotNull Collection<Aggregation> aggregationInfos)
      throws DataSourceException
  {
    String dataSourceId = null;
    if (queryRoot instanceof DataObject)
    {
      final DataObject co = (DataObject)queryRoot;
      dataSourceId = co.getDataSourceId();
    }
    else if (queryRoot instanceof List)
    {
      Object ds = getFirstLeaf((List<?>)queryRoot);
      if (ds instanceof DataObject)
      {
        dataSourceId = ((DataObject)ds).getDataSourceId();
      }
    }
    if (dataSourceId == null)
    {
      if (dataSourceTypeName != null)
      {
        final InstanceHandler handler = DataSourceManager.getInstanceHandler(dataSourceTypeName);
        if (handler != null && !handler.getInstanceIds().isEmpty())
        {
          // With several instances, the first one in the handler's iteration order is used.
          dataSourceId = handler.getInstanceIds().iterator().next();
        }
      }
    }

    final List<DataObject> results = new ArrayList<DataObject>();
    for (Aggregation aggregation : aggregationInfos)
    {
      // without objects only count aggregations produce a row
      if (dataObjects.isEmpty() && !AggregationType.count.equals(aggregation.getAggregationType()))
        continue;

      DataObject aggrObject = AggregationUtils.getAggregatedObject(dataObjects, aggregation, dataSourceTypeName,
          dataSourceId, selectionType, str);
      results.add(aggrObject);
    }
    if (LOG.isTraceEnabled())
      LOG.trace(getQueryDescription() + " returned " + results.size() + " aggregated rows.");
    return results;
  }

  /**
   * Compares by each sortable key in turn until one differs. A null object or null value sorts
   * before a non-null one, even for descending keys, since the swap happens only when both values
   * are present.
   */
  private class QueryComparator implements Comparator<DataObject>
  {
    private Type selectionType;

    private QueryComparator(Type selectionType)
    {
      this.selectionType = selectionType;
    }

    @Override
    public int compare(@Nullable DataObject o1, @Nullable DataObject o2)
    {
      int compareValue = 0;
      // The keys are read from the query itself, which are the same keys sort received from
      // getResults.
      final Collection<OrderByKey> sortKeys = query.getSortKeys();
      for (OrderByKey key : sortKeys)
      {
        if (compareValue != 0)
          break;
        final String path = key.getPath();
        boolean sortable = TypeSupport.isPathSortable(selectionType, path);
        if (!sortable)
          continue;
        // Identical objects, or two nulls, compare equal on every key.
        if (o1 == o2)
          continue;
        Object value1 = null;
        Object value2 = null;
        if (o1 != null)
        {
          try
          {
            value1 = o1.get(path, str);
          }
          catch (IllegalArgumentException e)
          {
            LOG.debug("Invalid sort path " + path + " for DataObject of type " + o1.getType().getName() +
                      ":\n\t" + e.getMessage());
          }
        }
        if (o2 != null)
        {
          try
          {
            value2 = o2.get(path, str);
          }
          catch (IllegalArgumentException e)
          {
            LOG.debug("Invalid sort path " + path + " for DataObject of type " + o2.getType().getName() +
                      ":\n\t" + e.getMessage());
          }
        }

        if (value1 == null)
        {
          compareValue = value2 == null ? 0 : -1;
        }
        else if (value2 == null)
        {
          compareValue = 1;
        }
        else
        {
          if (key.isDescending())
          {
            Object temp = value1;
            value1 = value2;
            value2 = temp;
          }
          // Branches are tried in order. Strings compare ignoring case, so "abc" comes before
          // "ABD". Booleans put false before true, and dates and calendars compare by
          // milliseconds. BigInteger and BigDecimal compare exactly, so 1.0 equals 1.00. Other
          // numbers compare as doubles, so Integer 3 equals Long 3. Then come comparable data
          // objects, metrics by "current/average", and finally any Comparable. If no branch
          // applies, the key counts as equal.
          if (value1 instanceof String && value2 instanceof String)
          {
            compareValue = ((String)value1).compareToIgnoreCase((String)value2);
          }
          else if (value1 instanceof Boolean && value2 instanceof Boolean)
          {
            final Boolean v1 = (Boolean)value1;
            final Boolean v2 = (Boolean)value2;
            compareValue = v1.compareTo(v2);
          }
          else if (value1 instanceof Date && value2 instanceof Date)
          {
            final Long v1 = ((Date)value1).getTime();
            final Long v2 = ((Date)value2).getTime();
            compareValue = v1.compareTo(v2);
          }
          else if (value1 instanceof Calendar && value2 instanceof Calendar)
          {
            final Long v1 = ((Calendar)value1).getTimeInMillis();
            final Long v2 = ((Calendar)value2).getTimeInMillis();
            compareValue = v1.compareTo(v2);
          }
          else if (value1 instanceof BigInteger && value2 instanceof BigInteger)
          {
            compareValue = ((BigInteger)value1).compareTo((BigInteger)value2);
          }
          else if (value1 instanceof BigDecimal && value2 instanceof BigDecimal)
          {
            compareValue = ((BigDecimal)value1).compareTo((BigDecimal)value2);
          }
          else if (value1 instanceof Number && value2 instanceof Number)
          {
            final Double v1 = ((Number)value1).doubleValue();
            final Double v2 = ((Number)value2).doubleValue();
            compareValue = v1.compareTo(v2);
          }
          else if (value1 instanceof DataObject && value2 instanceof DataObject &&
              ((DataObject)value1).getType().isComparable() && ((DataObject)value2).getType().isComparable())
          {
            compareValue = ((DataObject)value1).compareTo((DataObject)value2);
          }
          else if (value1 instanceof DataObject && value2 instanceof DataObject &&
              TypeSupport.isMetric((DataObject)value1) && TypeSupport.isMetric((DataObject)value2))
          {
            compareValue = AggregationUtils.compareMetric("current/average", (DataObject)value1,
                (DataObject)value2, str);
          }
          else if(value1 instanceof Comparable && value2 instanceof Comparable)
          {
            // Comparable values of unrelated classes can throw ClassCastException; it is logged,
            // and the key counts as equal.
            try
            {
              Comparable<Object>comparable = (Comparable<Object>)value1;
              compareValue = comparable.compareTo(value2);
            }
            catch (ClassCastException ignored)
            {
              LOG.debug("Unexpected non-Comparable types found in sorting on path " + path +
                        " on DataObjects of types " + o1.getType().getName() + " and " +
                        o2.getType().getName() + ". Types of extracted path values are " +
                        value1.getClass().getName() + " and " + value2.getClass().getName() + '.');
            }
          }
        }
      }
      return compareValue;
    }
  }

  /**
   * Depth-first search for the first non-null, non-list element, e.g. [[], [null, x], y] gives x;
   * an empty or all-null list gives null.
   */
  protected static Object getFirstLeaf(List<?> list)
  {
    for (Object o : list)
    {
      if (o instanceof List)
      {
        Object result = getFirstLeaf((List)o);
        if (result != null)
          return result;
      }
      else if (o != null)
      {
        return o;
      }
    }
    return null;
  }
}
