/*
 * Stores the values of one multi-valued property of a ConfigDataObjectImpl as an ArrayList. Values
 * passed to the constructor, add or addAll go through the container's
 * checkSingleValueAndSetContainer, and the list keeps whatever that call returns, not the original
 * argument.
 */
package com.raldaro.wcf.core.module.config.impl;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;

import java.util.ArrayList;
import java.util.Collection;

class ConfigPropertyValueList extends ArrayList<Object>
{
  private ConfigDataObjectImpl container;
  private ConfigProperty property;

  public ConfigPropertyValueList(ConfigDataObjectImpl container, ConfigProperty property, Collection<?> list)
  {
    // The initial contents are checked before the fields are set, which is why the checking
    // helpers are static and take container and property as parameters.
    super(checkCollection(list, container, property));
    this.container = container;
    this.property = property;
  }

  @Override
  public void add(int index, Object value)
  {
    super.add(index, checkValue(value, this.container, this.property));
  }

  @Override
  public boolean add(Object value)
  {
    return super.add(checkValue(value, this.container, this.property));
  }

  @Override
  public boolean addAll(Collection<?> objs)
  {
    return super.addAll(checkCollection(objs, this.container, this.property));
  }

  @Override
  public boolean addAll(int index, Collection<?> objs)
  {
    return super.addAll(index, checkCollection(objs, this.container, this.property));
  }

  private static Collection<?> checkCollection(Collection<?> objs, ConfigDataObjectImpl container, ConfigProperty property)
  {
    // avoid creation of new collection instances if unneeded
    boolean modifyCollection = false;
    // The first pass stops at the first value the check changes; if none changes, the caller's
    // collection is passed on unchanged and no copy is made.
    for(Object val : objs)
    {
      Object checkedVal = checkValue(val, container, property);
      // Null-safe comparison: a null input counts as changed only when the check returns a
      // non-null value.
      if(val == null ? checkedVal != null : !val.equals(checkedVal))
      {
        modifyCollection = true;
        break;
      }
    }
    Collection<?> returnCollection = objs;
    if(modifyCollection)
    {
      // The second pass checks every element again, so an element may be checked twice in total.
      Collection<Object> newCollection = new ArrayList<Object>(objs.size());
      for(Object val : objs)
      {
        newCollection.add(checkValue(val, container, property));
      }
      returnCollection = newCollection;
    }
    return returnCollection;
  }

  private static Object checkValue(Object value, ConfigDataObjectImpl container, ConfigProperty property)
  {
    return container.checkSingleValueAndSetContainer(property, value);
  }
}
