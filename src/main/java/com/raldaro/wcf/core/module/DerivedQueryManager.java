package com.raldaro.wcf.core.module;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * This class maintains a simple listing of which queries are derived from which queries. This way, an interested Entity can query this class via a static method to see which queries are derived from a query.
 */
public class DerivedQueryManager
{
   private static final Log LOG = LogFactory.getLog(DerivedQueryManager.class);
   /**
    * Keyed by base query id. Each value holds the fully qualified ids of the queries recorded as
    * directly derived from that base. Lookups and updates synchronize on this map.
    */
   private static final Map<String, Set<String>> baseToDerivedQueriesMap = new HashMap<String, Set<String>>();

   private DerivedQueryManager()
   {
      // prevent instantiation.
   }

   /** If the query is a derived query, add the query to a set of derived query ids keyed by the id of its base query.
    *  Non-derived queries are not tracked by this manager.
    * @param query the QueryEntity to index in regards to its base query
    */
   public static void addQueryToBaseDerivedMap(QueryEntity query)
   {
      // Any other query is ignored without an error.
      if (query instanceof DerivedQueryEntity)
      {
         synchronized (baseToDerivedQueriesMap)
         {
            String baseId = ((DerivedQueryEntity)query).getBaseQueryId();
            Set<String> derivedQueryIds = baseToDerivedQueriesMap.get(baseId);
            if (derivedQueryIds == null)
            {
               // The set is created with the first derived query for a base. Adding the same id
               // twice leaves one entry.
               derivedQueryIds = new HashSet<String>();
               baseToDerivedQueriesMap.put(baseId, derivedQueryIds);
            }

            derivedQueryIds.add(query.getFullyQualifiedId());
         }
      }
   }

   /** Removes a reference to a DerivedQueryEntity from the Map containing the base -&gt; derivedQuery mapping built from
    *  {@link #addQueryToBaseDerivedMap(QueryEntity)}.
    * @param derivedQuery the DerivedQueryEntity to remove from the base -&gt; derivedQuery mapping
    * @return <code>true</code> if the specified derivedQuery was found and removed; <code>false</code> if it wasn't
    *         found.
    */
   public static boolean removeQueryFromBaseDerivedMap(DerivedQueryEntity derivedQuery)
   {
      synchronized (baseToDerivedQueriesMap)
      {
         String baseId = derivedQuery.getBaseQueryId();
         Set<String> derivedQueryIds = baseToDerivedQueriesMap.get(baseId);
         if (derivedQueryIds != null)
         {
            boolean rc = derivedQueryIds.remove(derivedQuery.getFullyQualifiedId());
            // Empty sets are dropped so the map only holds bases that still have derived queries.
            // A later add recreates the set.
            if (derivedQueryIds.isEmpty()) baseToDerivedQueriesMap.remove(baseId);
            return rc;
         }

         // if we get here, it means that there were no queries for the base query; clearly it wasn't in the map.
         return false;
      }
   }

   /** Get a set of DerivedQueryEntity instances that are derived, directly or indirectly, from the query with the
    *  given id.
    * @param fullyQualifiedId the fully qualified id of the query to use as a base.
    * @return a Set of Derived Queries that are derived from the base query.
    */
   @NotNull
   public static Set<DerivedQueryEntity> getQueriesDerivedFrom(@NotNull String fullyQualifiedId)
   {
      // Collects derivations transitively. If B derives from A and C derives from B, asking for A
      // yields B and C.
      Set<DerivedQueryEntity> derivedQueries = new HashSet<DerivedQueryEntity>();
      addDerivedQueriesToSet(fullyQualifiedId, derivedQueries);

      return derivedQueries;
   }

   private static void addDerivedQueriesToSet(String fullyQualifiedId, Set<DerivedQueryEntity> derivedQueries)
   {
      Set<String> derivedQueryIds;
      synchronized (baseToDerivedQueriesMap)
      {
         // Only the map lookup and a copy of its set hold the lock. The query lookups and the recursion run outside it.
         derivedQueryIds = baseToDerivedQueriesMap.get(fullyQualifiedId);
         if (derivedQueryIds != null) derivedQueryIds = new HashSet<String>(derivedQueryIds);
      }

      if (derivedQueryIds == null)
      {
         // No query was recorded as being derived from fullyQualifiedId;
         // that means we have hit the bottom along this line of derived queries.
         return;
      }

      // we have found some Derived Queries from fullyQualifiedId. add them and, recursively, get the queries that are
      // derived from the derived queries.
      for (String derivedId : derivedQueryIds)
      {
         // An id that no longer resolves, or that resolves to a non-derived query, is skipped. The
         // remaining ids are still collected.
         try
         {
            DerivedQueryEntity derivedQuery = (DerivedQueryEntity)ModuleManager.getQuery(derivedId);
            derivedQueries.add(derivedQuery);

            // now, add any queries derived from derivedQuery.
            addDerivedQueriesToSet(derivedQuery.getFullyQualifiedId(), derivedQueries);
         } catch (ClassCastException e)
         {
            // Logged instead of thrown, so one bad entry does not stop the walk.
            LOG.error("The query " + derivedId + " recorded as being derived from the query " + fullyQualifiedId +
                      " is not a derived query!");
         } catch (DefinitionNotFoundException e)
         {
            // the recorded query can no longer be found; nothing is added for it.
         }
      }
   }

}
