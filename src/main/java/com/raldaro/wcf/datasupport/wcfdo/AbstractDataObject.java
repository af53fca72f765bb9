package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SimpleProperty;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.ConversionUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractDataObject implements DataObject {

  private static final Log LOG = LogFactory.getLog(AbstractDataObject.class);

  private Type type;
  /**
   * Keys are resolved property names, and insertion order is kept. getPropertyValues hands out
   * this map itself.
   */
  protected Map<String, Object> propertyValues;
  private DataObject container;
  protected Property containmentProperty;
  /**
   * Cache for hashCode; 0 means not yet computed.
   */
  private int hashCode = 0;
  /**
   * Only suppresses the conversion warning in checkSingleValueAndSetContainer; conversion happens
   * regardless.
   */
  protected boolean isLooselyTyped;
  protected String dataSourceId;
  protected String dataSourceType;

  protected AbstractDataObject(@Nullable Type type) {
    // Called before type is assigned, so an override sees a null type. Because it runs from the
    // constructor, a subclass override also runs before that subclass's own field initializers.
    initObject();
    this.type = type;
  }

  protected void initObject() {
    this.propertyValues = new LinkedHashMap<String, Object>();
  }

  public void setType(@NotNull Type type) {
    this.type = type;
  }

  /**
   * Sets the container object.
   *
   * @param container         the new container
   * @param containmentProperty the new containment property
   */
  public void setContainer(DataObject container, Property containmentProperty) {
    // Nothing is checked here. createDataObject and checkSingleValueAndSetContainer pass this
    // object and the property the child is stored under.
    this.container = container;
    this.containmentProperty = containmentProperty;
  }

  @NotNull
  public Map<String, Object> getPropertyValues() {
    return this.propertyValues;
  }

  @Nullable
  protected Object getPropertyValue(@NotNull Property property,
                                    @NotNull String resolvedName) {
    return this.propertyValues.get(resolvedName);
  }

  protected void setPropertyValue(@NotNull Property property,
                                  @NotNull String resolvedName,
                                  @Nullable Object value) {
    this.propertyValues.put(resolvedName, value);
  }

  protected void unsetPropertyValue(@NotNull Property property,
                                    @NotNull String resolvedName) {
    this.propertyValues.remove(resolvedName);
  }

  @Nullable
  protected Object getPropertyValue(@NotNull Property property,
                                    SpecificTimeRange timeRange) {
    return getPropertyValue(property, getResolvedName(property, timeRange));
  }

  protected void setPropertyValue(@NotNull Property property,
                                  SpecificTimeRange timeRange,
                                  @Nullable Object value) {
    setPropertyValue(property, getResolvedName(property, timeRange), value);
  }

  protected void unsetPropertyValue(@NotNull Property property,
                                    SpecificTimeRange timeRange) {
    unsetPropertyValue(property, getResolvedName(property, timeRange));
  }

  //Deprecated junk

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public boolean getBoolean(@NotNull String path) {
    // Each deprecated accessor logs a warning on every call and delegates with a null time range.
    LOG.warn("Call to deprecated method: getBoolean");
    return ConversionUtils.convertToBoolean(get(path, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public byte getByte(@NotNull String path) {
    LOG.warn("Call to deprecated method: getByte");
    return ConversionUtils.convertToByte(get(path, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public char getChar(@NotNull String path) {
    LOG.warn("Call to deprecated method: getChar");
    return ConversionUtils.convertToChar(get(path, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public double getDouble(@NotNull String path) {
    LOG.warn("Call to deprecated method: getDouble");
    return ConversionUtils.convertToDouble(get(path, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public float getFloat(@NotNull String path) {
    LOG.warn("Call to deprecated method: getFloat");
    return ConversionUtils.convertToFloat(get(path, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public int getInt(@NotNull String path) {
    LOG.warn("Call to deprecated method: getInt");
    return ConversionUtils.convertToInt(get(path, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public long getLong(@NotNull String path) {
    LOG.warn("Call to deprecated method: getLong");
    return ConversionUtils.convertToLong(get(path, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public short getShort(@NotNull String path) {
    LOG.warn("Call to deprecated method: getShort");
    return ConversionUtils.convertToShort(get(path, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  @Nullable
  public byte[] getBytes(@NotNull String path) {
    LOG.warn("Call to deprecated method: getBytes");
    return ConversionUtils.convertToBytes(get(path, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  @Nullable
  public BigDecimal getBigDecimal(@NotNull String path) {
    LOG.warn("Call to deprecated method: getBigDecimal");
    return ConversionUtils.convertToBigDecimal(get(path, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  @Nullable
  public BigInteger getBigInteger(@NotNull String path) {
    LOG.warn("Call to deprecated method: getBigInteger");
    return ConversionUtils.convertToBigInteger(get(path, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  @Nullable
  public DataObject getDataObject(@NotNull String path) {
    LOG.warn("Call to deprecated method: getDataObject");
    // A value that is not a DataObject fails here with ClassCastException.
    return (DataObject) get(path, null);
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  @Nullable
  public Date getDate(@NotNull String path) {
    LOG.warn("Call to deprecated method: getDate");
    return ConversionUtils.convertToDate(get(path, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  @Nullable
  public String getString(@NotNull String path) {
    LOG.warn("Call to deprecated method: getString");
    return ConversionUtils.convertToString(get(path, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  @Nullable
  public <E> List<E> getList(@NotNull String path) {
    LOG.warn("Call to deprecated method: getList");
    return (List) get(path, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setBoolean(@NotNull String path, boolean value) {
    LOG.warn("Call to deprecated method: setBoolean");
    set(path, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setByte(@NotNull String path, byte value) {
    LOG.warn("Call to deprecated method: setByte");
    set(path, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setChar(@NotNull String path, char value) {
    LOG.warn("Call to deprecated method: setChar");
    set(path, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setDouble(@NotNull String path, double value) {
    LOG.warn("Call to deprecated method: setDouble");
    set(path, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setFloat(@NotNull String path, float value) {
    LOG.warn("Call to deprecated method: setFloat");
    set(path, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setInt(@NotNull String path, int value) {
    LOG.warn("Call to deprecated method: setInt");
    set(path, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setLong(@NotNull String path, long value) {
    LOG.warn("Call to deprecated method: setLong");
    set(path, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setShort(@NotNull String path, short value) {
    LOG.warn("Call to deprecated method: setShort");
    set(path, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setBytes(@NotNull String path, @Nullable byte[] value) {
    LOG.warn("Call to deprecated method: setBytes");
    set(path, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setBigDecimal(@NotNull String path, @Nullable BigDecimal value) {
    LOG.warn("Call to deprecated method: setBigDecimal");
    set(path, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setBigInteger(@NotNull String path, @Nullable BigInteger value) {
    LOG.warn("Call to deprecated method: setBigInteger");
    set(path, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setDataObject(@NotNull String path, @Nullable DataObject value) {
    LOG.warn("Call to deprecated method: setDataObject");
    set(path, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setDate(@NotNull String path, @Nullable Date value) {
    LOG.warn("Call to deprecated method: setDate");
    set(path, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setString(@NotNull String path, @Nullable String value) {
    LOG.warn("Call to deprecated method: setString");
    set(path, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public <E> void setList(@NotNull String path, @Nullable List<E> value) {
    LOG.warn("Call to deprecated method: setList");
    set(path, value, null);
  }

  /**
   * @deprecated Please use get method with timeRange parameter set to null.
   */
  @Deprecated
  @Nullable public <T> T get(@NotNull Property property) {
    LOG.warn("Call to deprecated method: get");
    return get(property, null);
  }

  /**
   * @deprecated Please use set method with timeRange parameter set to null.
   */
  @Deprecated
  public void set(@NotNull Property property, @Nullable Object value) {
    LOG.warn("Call to deprecated method: set");
    set(property, value, null);
  }

  /**
   * Checks a single-valued property for the correct type.
   */
  protected Object checkSingleValueAndSetContainer(@NotNull Property property, @Nullable Object value) throws IllegalArgumentException {
    // Null passes through unchecked; set never reaches this method with null.
    if (value == null) {
      return value;
    }

    Type valueType = property.getValueType();

    // Conversion runs whether or not the object is loosely typed; isLooselyTyped only silences the
    // warning.
    if (!valueType.getInstanceClass().isInstance(value)) {
      if (!isLooselyTyped) {
        LOG.warn("For property " + property.getName() + " of type " + type.getName() + ", converting from type "
            + value.getClass().getName() + " to expected base type " + valueType.getInstanceClass().getName());
      }

      value = convertValue(property, value);
    }

    // Non-leaf value types accept only DataObjects whose type is assignable to the property's
    // value type. This check runs on the converted value.
    if (!TypeSupport.isLeaf((SimpleType) valueType)) {
      if (!(value instanceof DataObject)) {
        throw new IllegalArgumentException(
            "Values of property '" +  property.getName() + "' " +
                "of WCFDO Type " + '\'' + type.getName() + '\'' + " must be WCFDO DataObjects.");
      }

      DataObject dobj = (DataObject) value;
      if (!TypeSupport.isAssignableFrom(valueType, dobj.getType())) {
        throw new IllegalArgumentException(
            "Wrong WCFDO Type for the WCFDO Property '" + property.getName() + "' " +
                "of the WCFDO Type " + '\'' + type.getQualifiedName() + "'. " +
                "Expected: " + valueType.getQualifiedName() + ", " +
                "Actual: " + dobj.getType().getQualifiedName());
      }

      // Only containment properties take ownership; a referenced object keeps its existing
      // container. Values that are not AbstractDataObject are stored without a container being
      // set.
      if (!property.isReference() && value instanceof AbstractDataObject) {
        AbstractDataObject ado = (AbstractDataObject) value;
        ado.setContainer(this, property);
      }
    }

    return value;
  }

  protected boolean isSet(@NotNull Property property, @Nullable Object value) {
    if (!property.isMany()) {
      // A single value equal to the property's default counts as unset. Setting a property to its
      // default stores the value, yet isSet reports false.
      return value != null && !value.equals(property.getDefault());
    } else {
      // For many-valued properties, a null or empty list counts as unset.
      return value != null && !((List) value).isEmpty();
    }
  }

  protected Object getDefault(@NotNull Property property) {
    if (property.isMany()) {
      // Reading a many-valued property with no stored list creates an empty PropertyValueList and
      // stores it, so a plain get adds an entry to propertyValues. This path always passes a null
      // time range.
      return getPropertyValueList(property, null);
    } else {
      return property.getDefault();
    }
  }

  /**
   * @deprecated Please use unset method by providing Property and null for time period.
   */
  @Deprecated
  public void unset(Property property) {
    LOG.warn("Call to deprecated method: unset");
    unset(property, null);
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public boolean getBoolean(@NotNull Property property) {
    LOG.warn("Call to deprecated method: getBoolean");
    return ConversionUtils.convertToBoolean(get(property, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public byte getByte(@NotNull Property property) {
    LOG.warn("Call to deprecated method: getByte");
    return ConversionUtils.convertToByte(get(property, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public char getChar(@NotNull Property property) {
    LOG.warn("Call to deprecated method: getChar");
    return ConversionUtils.convertToChar(get(property, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public double getDouble(@NotNull Property property) {
    LOG.warn("Call to deprecated method: getDuble");
    return ConversionUtils.convertToDouble(get(property, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public float getFloat(@NotNull Property property) {
    LOG.warn("Call to deprecated method: getFloat");
    return ConversionUtils.convertToFloat(get(property, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public int getInt(@NotNull Property property) {
    LOG.warn("Call to deprecated method: getInt");
    return ConversionUtils.convertToInt(get(property, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public long getLong(@NotNull Property property) {
    LOG.warn("Call to deprecated method: getLong");
    return ConversionUtils.convertToLong(get(property, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  public short getShort(@NotNull Property property) {
    LOG.warn("Call to deprecated method: getShort");
    return ConversionUtils.convertToShort(get(property, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  @Nullable
  public byte[] getBytes(@NotNull Property property) {
    LOG.warn("Call to deprecated method: getBytes");
    return ConversionUtils.convertToBytes(get(property, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  @Nullable
  public BigDecimal getBigDecimal(@NotNull Property property) {
    LOG.warn("Call to deprecated method: getBigDecimal");
    return ConversionUtils.convertToBigDecimal(get(property, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  @Nullable
  public BigInteger getBigInteger(@NotNull Property property) {
    LOG.warn("Call to deprecated method: getBigInteger");
    return ConversionUtils.convertToBigInteger(get(property, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  @Nullable
  public DataObject getDataObject(@NotNull Property property) {
    LOG.warn("Call to deprecated method: getDataObject");
    return (DataObject) get(property, null);
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  @Nullable
  public Date getDate(@NotNull Property property) {
    LOG.warn("Call to deprecated method: getDate");
    return ConversionUtils.convertToDate(get(property, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  @Nullable
  public String getString(@NotNull Property property) {
    LOG.warn("Call to deprecated method: getString");
    return ConversionUtils.convertToString(get(property, null));
  }

  /**
   * @deprecated Please use get method that doesn't require the property.
   */
  @Deprecated
  @NotNull
  public <E> List<E> getList(@NotNull Property property) {
    LOG.warn("Call to deprecated method: getList");
    return getList(property, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setBoolean(@NotNull Property property, boolean value) {
    LOG.warn("Call to deprecated method: setBoolean");
    set(property, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setByte(@NotNull Property property, byte value) {
    LOG.warn("Call to deprecated method: setByte");
    set(property, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setChar(@NotNull Property property, char value) {
    LOG.warn("Call to deprecated method: setChar");
    set(property, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setDouble(@NotNull Property property, double value) {
    LOG.warn("Call to deprecated method: setDouble");
    set(property, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setFloat(@NotNull Property property, float value) {
    LOG.warn("Call to deprecated method: setFloat");
    set(property, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setInt(@NotNull Property property, int value) {
    LOG.warn("Call to deprecated method: setInt");
    set(property, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setLong(@NotNull Property property, long value) {
    LOG.warn("Call to deprecated method: setLong");
    set(property, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setShort(@NotNull Property property, short value) {
    LOG.warn("Call to deprecated method: setShort");
    set(property, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setBytes(@NotNull Property property, @Nullable byte[] value) {
    LOG.warn("Call to deprecated method: setBytes");
    set(property, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setBigDecimal(@NotNull Property property, @Nullable BigDecimal value) {
    LOG.warn("Call to deprecated method: setBigDecimal");
    set(property, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setBigInteger(@NotNull Property property, @Nullable BigInteger value) {
    LOG.warn("Call to deprecated method: setBigInteger");
    set(property, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setDataObject(@NotNull Property property, @Nullable DataObject value) {
    LOG.warn("Call to deprecated method: setDataObject");
    set(property, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setDate(@NotNull Property property, @Nullable Date value) {
    LOG.warn("Call to deprecated method: setDate");
    set(property, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public void setString(@NotNull Property property, @Nullable String value) {
    LOG.warn("Call to deprecated method: setString");
    set(property, value, null);
  }

  /**
   * @deprecated Please use set method that doesn't require the property.
   */
  @Deprecated
  public <E> void setList(@NotNull Property property, @Nullable List<E> value) {
    LOG.warn("Call to deprecated method: setList");
    set(property, value, null);
  }

  /**
   * @deprecated Please use addChild with timeRange parameter set to null.
   */
  @Deprecated
  public void addChild(@NotNull Property property, Object child) {
    LOG.warn("Call to deprecated method: addChild");
    addChild(property, child, null);
  }

  /**
   * @deprecated Please use addChildren with timeRange parameter set to null.
   */
  @Deprecated
  public void addChildren(@NotNull Property property, Collection<?> children) {
    LOG.warn("Call to deprecated method: addChildren");
    addChildren(property, children, null);
  }

  /**
   * Gets the container.
   *
   * @return the container
   */
  @Nullable
  public DataObject getContainer() {
    return container;
  }

  /**
   * Gets the container property pointing to the container.
   *
   * @return the container property
   */
  @Nullable
  public Property getContainmentProperty() {
    return containmentProperty;
  }

  @NotNull
  public Type getType() {
    return type;
  }

  @Deprecated
  @NotNull
  public String getNamespace() {
    // The exception is created only to attach the caller's stack trace to the warning; it is never
    // thrown.
    LOG.warn("The method DataObject.getNamespace is deprecated, please use "
             + "DataObject.getDataSourceType or DataObject.getType.getNamespace "
             + "depending on the required information",
             new UnsupportedOperationException().fillInStackTrace());
    return type.getNamespace();
  }

  /**
   * Checks that the property is not null and is known to the type of this object.
   *
   * @param property the property
   * @throws IllegalArgumentException if property null or unknown
   */
  protected void checkPropertyArgument(Property property)
      throws IllegalArgumentException {
    if (property == null) {
      throw new IllegalArgumentException("Parameter property cannot be null");
    }

    // The check is by name only, so a different Property object with the same name passes.
    if (type.findProperty(property.getName()) == null) {
      throw new IllegalArgumentException(
          "Property " + property.getName() + " is not a known property of type " + type.getName());
    }
  }

  protected void checkContainmentAndPropertyType(@NotNull Property property,
                                                 @NotNull Type checkedType) {
    if (property.isReference()) {
      throw new IllegalArgumentException("Property " + property.getName() + " can't be a reference");
    }

    if (!isCorrectType(property.getValueType(), checkedType)) {
      throw new IllegalArgumentException(
          "Property " + property.getName() + " is not a property of type " + checkedType.getName());
    }
  }

  protected boolean isCorrectType(@NotNull Type aType) {
    return isCorrectType(aType, null);
  }

  protected boolean isCorrectType(@NotNull Type superType,
                                  @Nullable Type checkedType) {
    Type subType;
    if (checkedType != null) {
      // A null checkedType means this object's own type is tested.
      subType = checkedType;
    } else {
      subType = type;
    }

    return TypeSupport.isAssignableFrom(superType, subType);
  }

  /**
   * Compares this object with the specified object for order.
   */
  public int compareTo(@NotNull DataObject obj2) throws ClassCastException {
    Type type1 = type;
    Type type2 = obj2.getType();

    // Both types must be comparable, or ClassCastException is thrown. Enums of the same type order
    // by their "index" value, so index 3 against index 1 gives 2. Enums of different types order
    // by type weight. Any other comparable pair compares as 0.
    if (type1.isComparable() && type2.isComparable()) {
      if (type1.isEnum() && type2.isEnum()) {
        if (type1.equals(type2)) {
          int index1 = ConversionUtils.convertToInt(get("index", null));
          int index2 = ConversionUtils.convertToInt(obj2.get("index", null));

          return index1 - index2;
        } else {
          return type1.getWeight() - type2.getWeight();
        }
      }

      return 0;
    }

    throw new ClassCastException("At least one of two provided types is not comparable: "
                                 + type1.getName() + " and " + type2.getName());
  }

  @Deprecated
  @NotNull
  public String getLabel(@NotNull Locale locale) {
    LOG.warn("Call to deprecated method: getLabel");
    return getLabel(locale, null);
  }

  /**
   * Defaults to the localized name or the type name, but implementations can
   * choose to determine a different label if applicable
   *
   * @param locale is used to define a specific language
   * @param timeRange is used to switch context in time
   * @return the object label
   */
  @NotNull
  public String getLabel(@NotNull Locale locale, SpecificTimeRange timeRange) {
    String result = null;
    // Falls back to the type's localized name when the type has no "name" property or its value
    // reads as null.
    if (TypeSupport.hasProperty((SimpleType) getType(), "name")) {
      result = getLocalizedValue("name", locale, timeRange);
    }
    if (result == null) {
      result = getType().getName(locale);
    }
    return result;
  }

  // Abstract Methods

  @NotNull
  public abstract AbstractDataObject createDataObject(@NotNull Type type);

  @NotNull
  public AbstractDataObject createDataObject(@NotNull Property property, @NotNull Type newType,
                                             SpecificTimeRange timeRange) {
    // Fails for reference properties, and when newType is not assignable to the property's value
    // type, before any object is created.
    checkContainmentAndPropertyType(property, newType);

    AbstractDataObject child = createDataObject(newType);
    // The container is set before set is called, and set sets it again through
    // checkSingleValueAndSetContainer. Many-valued children go through addChild, which sets no
    // container itself.
    if (!property.isMany()) {
      child.setContainer(this, property);
      set(property, child, timeRange);
    } else {
      addChild(property, child, timeRange);
    }

    return child;
  }

  /**
   * @deprecated Please use createDataObject(property, type, timeRange).
   */
  @Deprecated
  public AbstractDataObject createDataObject(Property property, Type newType) {
    LOG.warn("Call to deprecated method: createDataObject");
    return createDataObject(property, newType, null);
  }

  public void addChild(@NotNull Property property, Object child, SpecificTimeRange timeRange) {
    if (!property.isMany()) {
      throw new IllegalArgumentException("Property has to be many-valued...");
    }

    // No conversion or type check happens here; the child goes straight into the property's list.
    List<Object> list = getPropertyValueList(property, timeRange);
    list.add(child);
  }

  public void addChildren(@NotNull Property property,
                          @NotNull Collection<?> children,
                          SpecificTimeRange timeRange) {
    if (!property.isMany()) {
      throw new IllegalArgumentException("Property has to be many-valued...");
    }

    List<Object> list = getPropertyValueList(property, timeRange);
    // The whole collection is appended as is, with no per-element conversion in this method.
    list.addAll(children);
  }

  @NotNull protected List<Object> getPropertyValueList(@NotNull Property property, SpecificTimeRange timeRange) {
    // Creates the list lazily and stores it under the resolved name, so later adds land in the
    // stored list. A stored value that is not a List fails here with ClassCastException.
    List<Object> list = (List<Object>) getPropertyValue(property, timeRange);
    if (list == null) {
      list = new PropertyValueList(this, property);
      setPropertyValue(property, timeRange, list);
    }
    return list;
  }

  /**
   * @deprecated Please use getLocalizedValue method.
   *
   * Evaluates a property path for a given locale.
   */
  @Deprecated
  @Nullable public Object evaluatePath(@NotNull String path, @NotNull Locale locale) {
    LOG.warn("Call to deprecated method: evaluatePath");
    return evaluatePath(path, locale, null);
  }

  @Nullable public <T> T get(@NotNull String path, SpecificTimeRange timeRange) {
    // A name that is a direct property of this type is read without checkPropertyArgument. Any
    // other path is handed to Accessor.
    Property property = getType().findProperty(path);
    if (property != null) {
      return (T) getInternal(property, timeRange);
    } else {
      Accessor accessor = new Accessor(this, path, timeRange);
      return (T) accessor.get();
    }
  }

  @Deprecated
  @Nullable public <T> T get(@NotNull String path) {
    LOG.warn("Call to deprecated method: get");
    return get(path, null);
  }

  @Deprecated
  @Nullable public <T> List<T> getList(@NotNull String path, SpecificTimeRange timeRange) {
    LOG.warn("Call to deprecated method: getList");
    return (List<T>) get(path, timeRange);
  }

  @Deprecated
  @NotNull public <T> List<T> getList(@NotNull Property property, SpecificTimeRange timeRange) {
    LOG.warn("Call to deprecated method: getList");
    List<T> tmpList = (List<T>) get(property, timeRange);
    // Holds for many-valued properties, whose reads always yield a list. A single-valued property
    // can yield null, and the assertion only runs when assertions are enabled.
    assert tmpList != null;
    return tmpList;
  }

  @Deprecated
  public void set(@NotNull String path, @Nullable Object value, SpecificTimeRange timeRange) {
    // Direct properties go through set(Property, ...); any other path is handed to Accessor.
    Property property = getType().findProperty(path);
    if (property != null) {
      set(property, value, timeRange);
    } else {
      Accessor accessor = new Accessor(this, path, timeRange);
      accessor.set(value);
    }
  }

  /**
   * @deprecated Please use set method with timeRange parameter set to null.
   */
  @Deprecated
  public void set(@NotNull String path, Object value) {
    LOG.warn("Call to deprecated method: set");
    set(path, value, null);
  }

  public boolean isSet(@NotNull String path, SpecificTimeRange timeRange) {
    Property property = getType().findProperty(path);
    // Direct properties are checked without checkPropertyArgument; other paths are handed to
    // Accessor.
    if (property != null) {
      return isSetInternal(property, timeRange);
    } else {
      Accessor accessor = new Accessor(this, path, timeRange);
      return accessor.isSet();
    }
  }

  /**
   * @deprecated Please use isSet method with timeRange parameter set to null.
   */
  @Deprecated
  public boolean isSet(@NotNull String path) {
    LOG.warn("Call to deprecated method: isSet");
    return isSet(path, null);
  }

  /**
   * @deprecated Please use unset method with timeRange parameter set to null.
   */
  @Deprecated
  public void unset(String path) {
    LOG.warn("Call to deprecated method: unset");
    unset(path, null);
  }

  public void unset(String path, SpecificTimeRange timeRange) {
    Property property = getType().findProperty(path);
    if (property != null) {
      unset(property, timeRange);
    } else {
      Accessor accessor = new Accessor(this, path, timeRange);
      accessor.unset();
    }
  }

  /**
   * Gets the property value of the specified property.
   *
   * @param property the property
   * @return the value
   * @throws IllegalArgumentException if property null
   */
  @Nullable public <T> T get(@NotNull Property property, SpecificTimeRange timeRange) throws IllegalArgumentException {
    // Rejects null and properties not found by name on this object's type. It then applies the
    // same default fallback as the path-based get.
    checkPropertyArgument(property);
    return (T) getInternal(property, timeRange);
  }

  @Nullable protected Object getInternal(@NotNull Property property, SpecificTimeRange timeRange)
      throws IllegalArgumentException {
    Object value = getPropertyValue(property, timeRange);
    // A single-valued property that is unset or equal to its default reads as the default. A
    // many-valued property falls back only when nothing is stored; a stored empty list is returned
    // as it is.
    if (!isSet(property, value) && (!property.isMany() || value == null)) {
      value = getDefault(property);
    }
    return value;
  }

  @NotNull
  protected String getResolvedName(@NotNull Property property, SpecificTimeRange timeRange) {
    return property.getName();
  }

  /**
   * Sets the property value of the specified property.
   *
   * @param property the property
   * @param value    the value
   * @throws IllegalArgumentException if the property does not belong to this type or the value does not fit it
   */
  public void set(@NotNull Property property, @Nullable Object value, SpecificTimeRange timeRange) throws IllegalArgumentException {
    // A null value removes the stored entry instead of storing null. Afterwards isSet is false and
    // get returns the default.
    if (value == null) {
      unsetPropertyValue(property, timeRange);
    } else {
      // Reference properties skip the containing-type check. For all others, this object's type
      // must be assignable to the type that declares the property.
      if (!property.isReference() && !isCorrectType(property.getContainingType())) {
        throw new IllegalArgumentException(
            "Property " + property.getName() + " is not a known property of type " + type.getName());
      }

      if (property.isMany()) {
        // Any Collection is accepted here, not only a List.
        if (!(value instanceof Collection)) {
          throw new IllegalArgumentException("If the property " + property.getName() + " is many-valued. "
                                             + "The new value needs to be a List instead of " + value.getClass()
                                               .getName());
        }
        // The stored list is cleared and refilled rather than replaced, so holders of a list
        // returned by an earlier get see the new contents.
        List<Object> list = getPropertyValueList(property, timeRange);
        if (list != value) {
          list.clear();
          list.addAll((Collection) value);
        }
      } else {
        // Single values go through conversion and type checking, and contained DataObjects get
        // this object as their container.
        setPropertyValue(property, timeRange, checkSingleValueAndSetContainer(property, value));
      }
    }
  }

  /**
   * Checks if the property is set.
   *
   * @param property the property
   * @return true, if is set
   * @throws IllegalArgumentException if property null
   */
  public boolean isSet(@NotNull Property property, SpecificTimeRange timeRange) throws IllegalArgumentException {
    checkPropertyArgument(property);
    return isSetInternal(property, timeRange);
  }

  /**
   * Unsets the property.
   *
   * @param property the property
   */
  public void unset(@NotNull Property property, SpecificTimeRange timeRange) {
    unsetPropertyValue(property, timeRange);
  }

  protected boolean isSetInternal(@NotNull Property property, SpecificTimeRange timeRange) throws IllegalArgumentException {
    Object value = getPropertyValue(property, timeRange);
    return isSet(property, value);
  }

  /**
   * @deprecated Please use isSet method with timeRange parameter set to null.
   */
  @Deprecated
  public boolean isSet(@NotNull Property property) {
    LOG.warn("Call to deprecated method: isSet");
    return isSet(property, null);
  }

  /**
   * Returns the unique id of this DataObject.
   *
   * @return the unique id
   * @throws IllegalArgumentException if the unique id is not set
   */
  @NotNull
  public String getUniqueId() throws IllegalArgumentException {
    // Throws IllegalArgumentException rather than returning null when get yields no id, including
    // when the property's default is null.
    String id = (String) get("uniqueId", null);
    if (id == null) {
      throw new IllegalArgumentException("id cannot be null");
    }
    return id;
  }

  public void setUniqueId(@NotNull String value) throws IllegalArgumentException {
    Property prop = getType().getProperty("uniqueId");
    set(prop, value, null);
  }

  /**
   * @deprecated getName is deprecated please use getLabel
   */
  @Deprecated
  @NotNull
  public String getName() throws IllegalArgumentException {
    LOG.warn("Call to deprecated method: getName");
    Property prop = getType().getProperty("name");
    String name = (String) get(prop, null);
    // Throws rather than returning null, matching the @NotNull contract.
    if (name == null) {
      throw new IllegalArgumentException("name cannot be null");
    }
    return name;
  }

  /**
   * @deprecated setName is deprecated
   */
  @Deprecated
  public void setName(@NotNull String value) throws IllegalArgumentException {
    LOG.warn("Call to deprecated method: setName");
    Property prop = getType().getProperty("name");
    set(prop, value, null);
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder("DataObject of type '");
    result.append(getType().getNamespace());
    result.append(':');
    result.append(getType().getName());
    result.append("' for datasource: '");
    result.append(dataSourceType);
    // A null dataSourceId is left out, while a null dataSourceType prints as "null".
    if (dataSourceId != null) {
      result.append(':').append(dataSourceId);
    }
    result.append('\'');
    if (TypeSupport.hasProperty((SimpleType) getType(), "uniqueId")) {
      result.append(':').append((Object) get("uniqueId", null));
    } else {
      // super.hashCode is Object's identity hash, not the cached hash of this class, so distinct
      // instances print differently.
      result.append('#').append(super.hashCode());
    }

    return result.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AbstractDataObject)) return false;

    AbstractDataObject that = (AbstractDataObject) o;

    if (dataSourceId != null ? !dataSourceId.equals(that.dataSourceId) :
        that.dataSourceId != null) return false;
    // dataSourceType is dereferenced without a null check, so both objects need it set before they
    // are compared.
    if (!dataSourceType.equals(that.dataSourceType)) return false;
    if (!type.equals(that.type)) return false;

    // When the type declares uniqueId, identity is decided by that id alone. getUniqueId throws
    // IllegalArgumentException if either side has none.
    if (TypeSupport.hasProperty((SimpleType) getType(), "uniqueId")) {
      return StringUtils.equals(getUniqueId(), that.getUniqueId());
    }

    // Without a uniqueId, only comparable types can be equal, and only when compareTo returns 0.
    // Two distinct instances of a non-comparable type are never equal.
    return getType().isComparable() ? compareTo(that) == 0 : false;
  }

  @Override
  public int hashCode() {
    // Zero means "not computed yet". The hash is computed on the first call and kept, so it
    // reflects type, data source and uniqueId as they were then. If the computed value is 0, it is
    // recomputed on every call.
    if (hashCode == 0) {
      hashCode = makeHashCode();
    }
    return hashCode;
  }

  /**
   * Uses the same fields that equals compares: type, dataSourceId, dataSourceType and, when the
   * type has a uniqueId property, its value. dataSourceType must be non-null here. getUniqueId
   * throws IllegalArgumentException if the type declares uniqueId but the value reads as null.
   */
  private int makeHashCode() {
    int result = type.hashCode();
    result = 31 * result + (dataSourceId != null ? dataSourceId.hashCode() : 0);
    result = 31 * result + dataSourceType.hashCode();

    if (TypeSupport.hasProperty((SimpleType) getType(), "uniqueId")) {
      String uniqueId = getUniqueId();
      result = 31 * result + uniqueId.hashCode();
    }

    return result;
  }

  /**
   * @deprecated Please use getLocalizedValue method.
   */
  @Deprecated
  @Nullable public Object evaluatePath(@NotNull String path, @NotNull Locale locale, SpecificTimeRange timeRange) {
    LOG.warn("Call to deprecated method: evaluatePath");
    return getLocalizedValue(path, locale, timeRange);
  }

  /**
   * @deprecated Please use getLocalizedValue method.
   */
  @Deprecated
  @Nullable public Object evaluateProperty(@NotNull Property property, @NotNull Locale locale, SpecificTimeRange timeRange) {
    LOG.warn("Call to deprecated method: evaluateProperty");
    return getLocalizedValue(property, locale, timeRange);
  }

  /**
   * Evaluates a property path for a given locale.
   */
  @Nullable public <T> T getLocalizedValue(@NotNull String path, @NotNull Locale locale, SpecificTimeRange timeRange) {
    T o = get(path, timeRange);
    if (o instanceof String) {
      // The string value itself becomes the resource key: "Host" is looked up as "property.Host",
      // with "Host" as the fallback. Non-string values are returned unchanged.
      String key = "property." + o;
      o = (T) getLocalizedValue(locale, key, (String) o);
    }

    return o;
  }

  /**
   * Evaluates a property for a given locale.
   */
  @Nullable public <T> T getLocalizedValue(@NotNull Property property, @NotNull Locale locale, SpecificTimeRange timeRange) {
    T o = get(property, timeRange);
    if (o instanceof String) {
      // Same key scheme as the path-based variant: "property." plus the string value, with the
      // value as fallback.
      o = (T) getLocalizedValue(locale, "property." + o, (String) o);
    }
    return o;
  }

  /**
   * Looks up a key as resource key for a given locale.
   * @param locale the locale to be localized for
   * @param key the resource key to be used for lookup
   * @param defaultValue the default value in case of failure
   * @return the resolved string or the default value as fallback
   */
  @NotNull
  protected abstract String getLocalizedValue(@NotNull Locale locale, @NotNull String key, @NotNull String defaultValue);

  @Nullable public String getDataSourceId() {
    return dataSourceId;
  }

  @NotNull public String getDataSourceType() {
    return dataSourceType;
  }

  @Nullable
  protected Object convertValue(@NotNull Property property,
                                @Nullable Object value) {
    return ConversionUtils.convertValue(property, value);
  }
}
