package com.raldaro.wcf.datasource;

/** Generic utility methods for aggregating {@link Aggregator}.
 * 
 * @see Aggregator
 * @deprecated use {@link com.raldaro.wcf.datasupport.query.AggregationUtils}
 */
@Deprecated
public class AggregationUtils extends com.raldaro.wcf.datasupport.query.AggregationUtils
{
  /**
   * Private so the class cannot be instantiated; the inherited static methods stay reachable
   * through this name.
   */
  private AggregationUtils()
  {
  }
}
