package com.raldaro.forge.ui.activitymanager;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.SimpleWritable;

import org.apache.commons.lang.ObjectUtils;

/**
 * Writable node whose identity follows its "nodeData" value when set. The equality rules match
 * BrowseNodeConfiguration.
 */
public class BrowseNodeWritable extends SimpleWritable {

  private static final Type TYPE =
      (Type) NameRegistry.getObject("forge.ui.main.BrowseNode");


  public BrowseNodeWritable() {
    super(TYPE);
  }

  /**
   * Compares the two objects for equality.  Both objects must be of type BrowseNodeWritable.
   * If this node has a value assigned to the "nodeData" property, the two are equal when their
   * "nodeData" values are logically equal; otherwise the superclass comparison is used.
   *
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof BrowseNodeWritable)) return false;
    // The instanceof check above guarantees this cast succeeds.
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
   * Uses the same key as equals: the "nodeData" hash when present, otherwise the superclass hash.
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
