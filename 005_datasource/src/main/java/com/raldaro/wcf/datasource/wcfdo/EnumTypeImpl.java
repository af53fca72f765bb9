/*
 * Base for enum types whose values are data objects made by the subclass's createEnumDataObject.
 * addEnum fills each object's name, value, unique id and running index, then stores it keyed by
 * value in the order added. getEnumDataObject looks values up by that key, and enumIterator
 * rebuilds EnumHolder pairs from the stored objects.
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

public abstract class EnumTypeImpl extends TypeImpl
{
    private final Map<String, DataObject> enumMap = new LinkedHashMap<String, DataObject>();
    /**
     * Next index that addEnum assigns, starting at 0: the first value added gets 0, the second
     * gets 1.
     */
    private int currentIndex;
    protected int weight;

    protected EnumTypeImpl()
    {
        setSuperType("wcf:Enum");
        setInstanceClassName(DataObject.class.getName());
        setInstanceClass(DataObject.class);
    }
    
    public boolean isComparable()
    {
        return true;
    }
    
    public Collection<DataObject> getEnumCollection()
    {
        return enumMap.values();
    }
    
    public DataObject getEnumDataObject(String enumValue)
    {
        DataObject resultObject = enumMap.get(enumValue);
        if(resultObject == null)
        {
            // An unknown value throws instead of returning null.
            throw new IllegalArgumentException("No DataObject for enum Type: " + getName() + " and value: " + enumValue);
        }
        return resultObject;
    }

    protected void addEnum(EnumHolder e)
    {
        DataObjectImpl enumDO = (DataObjectImpl) createEnumDataObject();
        enumDO.set((Property) getProperty("name"), e.getName(), null);
        // The id embeds the qualified type name and the enum name, so it stays stable across
        // loads.
        enumDO.setUniqueId("static/enumTypes[name='" + getQualifiedName() + "']/enumValues[name='" + e.getName() + "']");
        enumDO.set((Property) getProperty("value"), e.getValue(), null);
        enumDO.set((Property) getProperty("index"), currentIndex++, null);
        // The map is keyed by value, so a later holder with an equal value replaces the earlier
        // object. It keeps the earlier slot in the order, yet it has still used up a new index.
        enumMap.put(e.getValue(), enumDO); 
    }
    
    protected Iterator<EnumHolder> enumIterator()
    {
        List<EnumHolder> enums = new ArrayList<EnumHolder>();
        for (DataObject dataObject : enumMap.values())
        {
            enums.add(new EnumHolder((String) dataObject.get("value", null), (String) dataObject.get("name", null)));
        }
        return enums.iterator();
    }
    
    protected abstract DataObject createEnumDataObject();

    public int getWeight()
    {
        return weight;
    }

    public void setWeight(int weight)
    {
        this.weight = weight;
    }
}
