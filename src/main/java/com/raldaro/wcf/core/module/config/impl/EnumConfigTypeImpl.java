/*
 * Models an enumeration configuration type, read from XML as a list of enum elements. Each element
 * becomes a ConfigDataObjectImpl holding its value, name and running index, stored under its value
 * in document order. Lookups return that data object when the instance class is ConfigDataObject,
 * and otherwise the Java enum constant of that name from the instance class. The supertype name is
 * fixed to "wcf:Enum" and the XML reads only the name and the instance class.
 */
package com.raldaro.wcf.core.module.config.impl;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.datasupport.wcfdo.EnumHolder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class EnumConfigTypeImpl extends ConfigTypeImpl implements EnumConfigType, IUnmarshallable
{
  /**
   * A LinkedHashMap keeps document order for getEnumCollection; a repeated value replaces the
   * earlier object but keeps its position.
   */
  private Map<String, ConfigDataObject> enumMap = new LinkedHashMap<String, ConfigDataObject>();
  /**
   * Next index to assign, starting at 0 and rising by one for each enum element, including
   * repeated values.
   */
  private int currentIndex;

  protected EnumConfigTypeImpl()
  {
    setSuperType("wcf:Enum");
    setNamespace(ConfigTypeRegistry.getNamespace());
  }

  @Override
  public boolean isComparable()
  {
    return true;
  }

  @Override
  public String getEnumValueName(String enumName, Locale locale)
  {
    // Example: type "Color" and enum name "RED" give the key "type.Color.enum.RED.name".
    String key = "type." + getName() + ".enum." + enumName + ".name"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    return ConfigTypeRegistry.getI18N(getNamespace()).getString(locale, key);
  }

  @Override
  public String getEnumValueDescription(String enumName, Locale locale)
  {
    String key = "type." + getName() + ".enum." + enumName + ".description"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    return ConfigTypeRegistry.getI18N(getNamespace()).getString(locale, key);
  }

  @Override
  public Collection<ConfigDataObject> getEnumCollection()
  {
    return this.enumMap.values();
  }

  @Override
  public ConfigDataObject getEnumDataObject(String enumValue)
  {
    ConfigDataObject resultObject = this.enumMap.get(enumValue);
    // An unknown value throws IllegalArgumentException instead of returning null.
    if(resultObject == null)
    {
      throw new IllegalArgumentException("No DataObject for enum Type: " + getName() +
          " and value: " + enumValue);
    }
    return resultObject;
  }

  @Override
  public Object getEnum(String value)
  {
    // The same test as isJavaEnumBased, inverted: ConfigDataObject as the instance class means
    // data objects, and any other class means Java enum constants.
    if(ConfigDataObject.class.equals(getInstanceClass()))
    {
      return getEnumDataObject(value);
    }
    else
    {
      return getJavaEnum(value);
    }
  }

  @Override
  public Enum<?> getJavaEnum(ConfigDataObject cdo)
  {
    // Reads the data object's "value" property, which addEnum set from the enum element.
    return getJavaEnum((String)cdo.get("value"));
  }

  private Enum<?> getJavaEnum(String value)
  {
    Class<?> instanceClass = getInstanceClass();
    // asSubclass throws ClassCastException if the instance class is not an enum, and Enum.valueOf
    // throws IllegalArgumentException for an unknown constant name.
    return Enum.valueOf(instanceClass.asSubclass(Enum.class), value);
  }

  @Override
  public boolean isJavaEnumBased()
  {
    return !getInstanceClass().equals(ConfigDataObject.class);
  }

  @SuppressWarnings({ "UnusedDeclaration", "unused" })   //  used by unmarshalling code
  private void addEnum(EnumHolder e)
  {
    ConfigDataObjectImpl enumDO = new ConfigDataObjectImpl(this);

    enumDO.setEnumProperty("value", e.getValue());
    enumDO.setEnumProperty("name", e.getName());
    // Example: the first enum element gets index 0 and the second gets index 1.
    enumDO.setEnumProperty("index", this.currentIndex++);

    this.enumMap.put(e.getValue(), enumDO);
  }

  @Override
  public boolean isEnum()
  {
    return true;
  }

  public static EnumConfigTypeImpl JiBX_configTypes_newinstance_3_0(EnumConfigTypeImpl enumType, UnmarshallingContext context) throws JiBXException 
  {
    if(enumType == null) 
    {
        enumType = new EnumConfigTypeImpl();
    }
    return enumType;
  }

  public static EnumConfigTypeImpl JiBX_configTypes_unmarshalAttr_3_0(EnumConfigTypeImpl enumType, UnmarshallingContext context) throws JiBXException 
  {
    context.pushTrackedObject(enumType);
    enumType.name = context.attributeText(null, "name");
    // Only the name and instance class are read here; the supertype comes from the constructor.
    enumType.setInstanceClassName(context.attributeText(null, "instance-class", "com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject"));
    context.popObject();
    return enumType;
  }

  public static EnumConfigTypeImpl JiBX_configTypes_unmarshal_3_0(EnumConfigTypeImpl enumType, UnmarshallingContext context) throws JiBXException 
  {
    context.pushObject(enumType);
    // Each enum child has its attributes read into an EnumHolder and its content skipped, and is
    // then added in document order.
    while(context.isAt(null, "enum"))
    {
      context.parseToStartTag(null, "enum");
      EnumHolder holder =  EnumHolder.JiBX_configTypes_unmarshalAttr_1_0(EnumHolder.JiBX_configTypes_newinstance_1_0(null, context), context);
      context.parsePastStartTag(null, "enum");
      context.parsePastCurrentEndTag(null, "enum");
      enumType.addEnum(holder);
    }
    context.popObject();
    return enumType;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.config.impl.EnumConfigTypeImpl";
  }

  @Override
  public void unmarshal(IUnmarshallingContext context) throws JiBXException
  {
    context.getUnmarshaller("com.raldaro.wcf.core.module.config.impl.EnumConfigTypeImpl").unmarshal(this, context);
  }

  @Override
  public String JiBX_getName()
  {
    return "com.raldaro.wcf.core.module.config.impl.EnumConfigTypeImpl";
  }

  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|";
}
