package com.raldaro.wcf.datasupport.util;

/**
 * Defines a filter used to decide whether an object instance
 * should be processed.
 * @param <T> the type of object to be filtered
 */
public interface Filter<T> {
   
   /**
    * Should the object in question be processed.
    * @param obj the object to be checked for filtering.
    * @return true to keep item, false to ignore it.
    */
   public boolean accept(T obj);

}
