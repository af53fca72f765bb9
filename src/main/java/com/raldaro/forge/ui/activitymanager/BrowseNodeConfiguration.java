package com.raldaro.forge.ui.activitymanager;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.module.configurations.Configuration;

import org.apache.commons.lang.ObjectUtils;

/**
 * Configuration whose identity follows its "nodeData" value when set, so two instances wrapping
 * the same data are interchangeable in sets and maps.
 */
public class BrowseNodeConfiguration extends Configuration {

  private static final Type M_TYPE = (Type) NameRegistry.getObject("forge.ui.main.BrowseNodeConfiguration");


  public BrowseNodeConfiguration() {
    super(M_TYPE);
  }


  /**
   * Compares the two objects for equality.  Both objects must be of type BrowseNodeConfiguration.
   * If this node has a value assigned to the "nodeData" property, the two are equal when their
   * "nodeData" values are logically equal; otherwise the superclass comparison is used.
   *
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(Object o) {
    // Same-instance check first, so an object always equals itself whether or not "nodeData" is
    // set.
    if (this == o) return true;
    if (!(o instanceof BrowseNodeConfiguration)) return false;
    Writable that = (Writable) o;
    Object thisData = get("nodeData");
    if (thisData != null) {
      Object thatData = that.get("nodeData");
      return ObjectUtils.equals(thisData, thatData);
    }
    else {
      return super.equals(o);
    }
  }


  /**
   * Hashes "nodeData" whenever equals compares by it, keeping equal nodes in the same hash bucket.
   */
  @Override
  public int hashCode() {
    Object currentData = get("nodeData");
    if (currentData != null) {
      return currentData.hashCode();
    }
    else {
      return super.hashCode();
    }
  }
}
