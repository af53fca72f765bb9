package com.raldaro.wcf.core.module;

import org.jetbrains.annotations.NotNull;

/** Identifies a query as being a specialization (or derivation) of another query.
 */
public interface DerivedQueryEntity extends QueryEntity
{
   /** Get the ID of the base query which this derived query is derived from.
    * @return the base query ID
    */
   public String getBaseQueryId();

   /** Set the query ID from which this derived query is derived.
    * @param baseDefinitionId the base query ID.
    */
   public void setBaseQueryId(String baseDefinitionId);

   /** Return the base QueryEntity.
    * @return the base QueryEntity
    * @throws DefinitionNotFoundException Thrown when the base query cannot be found.
    */
   @NotNull
   public QueryEntity getBaseQuery() throws DefinitionNotFoundException;
}
