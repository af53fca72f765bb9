/*
 * Builds an enum type whose values are data objects created by a subclass. Each value gets a name,
 * a value, a sequential index and a path-style unique id, and is stored by its value in insertion
 * order. Callers look entries up by value string, and an unknown value is rejected. enumIterator
 * rebuilds value/name holders from the stored objects.
 */
package com.raldaro.wcf.datasource.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.datasupport.wcfdo.EnumHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class EnumTypeImpl extends TypeImpl {

  private final Map<String, DataObject> enumMap;

  /**
   * Index for the next added enum: it starts at 0 and goes up by one on each addEnum call, so it
   * follows insertion order.
   */
  private int currentIndex;

  protected int weight;

  protected EnumTypeImpl() {
    enumMap = new LinkedHashMap<String, DataObject>();
    setSuperType("wcf:Enum");
    setInstanceClassName(DataObject.class.getName());
    setInstanceClass(DataObject.class);
  }

  @Override
  public boolean isComparable() {
    return true;
  }

  public Collection<DataObject> getEnumCollection() {
    return enumMap.values();
  }

  public DataObject getEnumDataObject(String enumValue) {
    DataObject resultObject = enumMap.get(enumValue);

    if(resultObject == null) {
      throw new IllegalArgumentException("No DataObject for enum Type: " + getName() + " and value: " + enumValue);
    }

    return resultObject;
  }

  protected void addEnum(EnumHolder e) {
    DataObjectImpl enumDO = (DataObjectImpl) createEnumDataObject();
    enumDO.set(
            getProperty("name"),
            e.getName(),
            null);

    enumDO.setUniqueId("static/enumTypes[name='" + getQualifiedName() + "']/enumValues[name='" + e.getName() + "']");

    enumDO.set(
            getProperty("value"),
            e.getValue(),
            null);
    enumDO.set(
            getProperty("index"),
            currentIndex++,
            null);

    // The map is keyed by value, not name, so a second enum with the same value replaces the
    // earlier entry even though the index counter has already moved on.
    enumMap.put(e.getValue(), enumDO);
  }

  protected Iterator<EnumHolder> enumIterator() {
    List<EnumHolder> enums = new ArrayList<EnumHolder>();

    for (DataObject dataObject : enumMap.values()) {
      enums.add(new EnumHolder(
              (String) dataObject.get("value", null),
              (String) dataObject.get("name", null)
      ));
    }

    return enums.iterator();
  }

  protected abstract DataObject createEnumDataObject();

  public int getWeight() {
    return weight;
  }

  public void setWeight(int weight) {
    this.weight = weight;
  }
}
