/*
 * Models a unit of measure as a data object whose type is its UnitGroup, filled either by the
 * public constructor or by the JiBX runtime from a unit element. Unmarshalling runs in a fixed
 * order: the newinstance method supplies the object, the attribute method reads name, multiplier,
 * precision and labels, and the content method reads optional bounds and then any conversions. The
 * get method then exposes these by property name, turning bounds and conversions into
 * StdDataObject instances and resolving quantity and duration unit names through the group's units
 * namespace.
 */
package com.raldaro.wcf.datasource.units;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.UnitUtils;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;
import com.raldaro.wcf.datasupport.wcfdo.StdDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Represents a logical unit of measure.
 */
public class Unit extends BaseDataObject implements IUnmarshallable
{
  /**
   * The unique name of this unit. The name should be used as the value of all node property values that represent a unit type.
   */
  protected String name;

  /**
   * The abbreviation used for this unit.
   */
  protected String shortName;

  /**
   * The long name for this unit.
   */
  protected String singularLongName;

  /**
   * The long plural name for this unit.
   */
  protected String pluralLongName;

  /**
   * The lower bound of the unit measure.
   */
  protected Bound lowerBound;

  /**
   * The upper bound of the unit measure.
   */
  protected Bound upperBound;

  /**
   * The number of decimal places supported by an object.
   */
  protected Integer precision;

  /**
   * The quantity unit's name.
   */
  protected String quantityUnitName;

  /**
   * The duration unit's name.
   */
  protected String durationUnitName;

   /**
   * The multiplier to use for this unit
   */
  protected double multiplier;

  /**
   * Data-object views of the bounds, built on the first upperBound or lowerBound property read and
   * reused afterwards.
   */
  private DataObject upperBoundDO;
  private DataObject lowerBoundDO;
  /**
   * Conversion data objects in the order they were added. It stays null until the first
   * addConversion, so the conversions property yields null for a unit with none.
   */
  private List<@NotNull DataObject> conversions;

  public static final String JiBX_bindingList = "|com.raldaro.wcf.datasource.units.JiBX_unit_bindingFactory|";

  /**
   * Protected constructor used by JiBX binding.
   */
  protected Unit(){
    // The type starts as the registry's unit type. getUnitGroup and the quantityUnit and
    // durationUnit properties read type as a UnitGroup, and setUnitGroup is what supplies one on
    // this path.
    super(TypeRegistry.WCF_UNIT);
  }

  public Unit(String name, String shortName, String singularLongName, String pluralLongName, Bound upperBound,
              Bound lowerBound, Integer precision, String quantityUnitName,
              String durationUnitName, UnitGroup unitGroup, double multiplier){
    super(unitGroup);
    this.name = name;
    this.shortName = shortName;
    this.singularLongName = singularLongName;
    this.pluralLongName = pluralLongName;
    this.upperBound = upperBound;
    this.lowerBound = lowerBound;
    this.precision = precision;
    this.quantityUnitName = quantityUnitName;
    this.durationUnitName = durationUnitName;
    this.multiplier = multiplier;
  }


  
  public String getDurationUnitName()
  {
    return durationUnitName;
  }

  public String getQuantityUnitName()
  {
    return quantityUnitName;
  }

  public Bound getLowerBound()
  {
    return lowerBound;
  }

  public Bound getUpperBound()
  {
    return upperBound;
  }

  public Integer getPrecision()
  {
    return precision;
  }

  public String getName()
  {
    return name;
  }

  public String getShortName()
  {
    return shortName;
  }

  public String getSingularLongName()
  {
    return singularLongName;
  }

  public String getPluralLongName()
  {
    return pluralLongName;
  }

  public UnitGroup getUnitGroup() {
    return (UnitGroup) type;
  }

  public void setUnitGroup(UnitGroup unitGroup) {
    this.type = unitGroup;
  }

  public double getMultiplier() {
    return multiplier;
  }

  /**
   * Each conversion is turned into a data object with target and method values at once, so the
   * list holds only data objects; duplicates are kept.
   */
  public void addConversion(UnitConversion conversion) {
    if (conversions == null) {
      conversions = new ArrayList<DataObject>();
    }
    conversions.add(createConversionDO(conversion));
  }

  @Override
  @NotNull
  public String getUniqueId() throws IllegalArgumentException
  {
    return UnitUtils.createUnitUniqueId(type.getName(), name);
  }

  @NotNull
  public String getLabel(@NotNull Locale locale, SpecificTimeRange timeRange) {
     // Locale and time range are ignored; the label is always the unique name, never a long name.
     return name;
  }

  @Nullable
  protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {
    // Dispatches on the property name. name and label give the same value, and an unknown name
    // throws IllegalArgumentException rather than returning null.
    final String propertyName = property.getName();
    if ("name".equals(propertyName)) {
      return name;
    }
    else if ("label".equals(propertyName)) {
      return name;
    }
    else if ("multiplier".equals(propertyName)) {
      return multiplier;
    }
    else if ("precision".equals(propertyName)) {
      return precision;
    }
    else if ("shortName".equals(propertyName)) {
      return shortName;
    }
    else if ("singularLongName".equals(propertyName)) {
      return singularLongName;
    }
    else if ("pluralLongName".equals(propertyName)) {
      return pluralLongName;
    }
    else if ("upperBound".equals(propertyName)) {
      return (upperBound == null) ? null : getUpperBoundDO();
    }
    else if ("lowerBound".equals(propertyName)) {
      // A missing bound gives null. Otherwise the cached object is returned; for example, a
      // lower-bound with value 0 and exclusive true yields value 0.0 and exclusive true.
      return (lowerBound == null) ? null : getLowerBoundDO();
    }
    else if ("quantityUnit".equals(propertyName)) {
      // Resolved by name through the group's units namespace on every read, not cached.
      return (quantityUnitName == null) ? null : ((UnitGroup) type).getUnitsNamespace().getUnit(quantityUnitName);
    }
    else if ("durationUnit".equals(propertyName)) {
      return (durationUnitName == null) ? null : ((UnitGroup) type).getUnitsNamespace().getUnit(durationUnitName);
    }
    else if ("conversions".equals(propertyName)) {
      return conversions;
    }
    else {
      throw new IllegalArgumentException("Property not valid: " + propertyName);
    }
  }

  private Object getUpperBoundDO() {
    if (upperBoundDO == null) {
      upperBoundDO = createBoundDO(upperBound);
    }
    return upperBoundDO;
  }

  private Object getLowerBoundDO() {
    if (lowerBoundDO == null) {
      lowerBoundDO = createBoundDO(lowerBound);
    }
    return lowerBoundDO;
  }

  private static DataObject createBoundDO(Bound bound) {
    StdDataObject boundDO = new StdDataObject(TypeRegistry.WCF_BOUND);
    boundDO.set("value", bound.getValue());
    boundDO.set("exclusive", bound.isExclusive());
    return boundDO;
  }

  private static DataObject createConversionDO(UnitConversion conversion) {
    StdDataObject boundDO = new StdDataObject(TypeRegistry.WCF_UNIT_CONVERSION);
    boundDO.set("target", conversion.getTargetUnitName());
    boundDO.set("method", conversion.getConversionMethodName());
    return boundDO;
  }

  public static Unit JiBX_unit_binding_newinstance_2_0
   (Unit unit
   ,UnmarshallingContext ctx
   ) throws JiBXException {
    // A supplied instance is reused so the runtime can fill an existing Unit; null creates one
    // through the protected constructor.
    if(unit == null) { unit = new Unit(); } return unit;
  }

  public static Unit JiBX_unit_binding_unmarshalAttr_2_0
   (Unit unit
   ,UnmarshallingContext ctx
   ) throws JiBXException {
    // Tracks the unit on the context's object stack while attributes are read; popObject below
    // restores the stack.
    ctx.pushTrackedObject(unit);
    // name is required, because attributeText without a default fails when the attribute is
    // absent.
    unit.name = ctx.attributeText(null , "name");
    unit.multiplier = ctx.attributeDouble(null , "multiplier" , 1.0D);
    String precisionText;
    precisionText = ctx.attributeText(null , "precision" , null);
    // precision stays null when the attribute is absent. precision="3" becomes Integer 3, and
    // non-numeric text makes the Integer constructor throw NumberFormatException.
    unit.precision = ((precisionText==null)?null:(new Integer(precisionText))); 
    // Label attributes default to the empty string, while quantityUnit and durationUnit default to
    // null so get reports no such unit.
    unit.shortName = ctx.attributeText(null , "short-name" , "");
    unit.singularLongName = ctx.attributeText(null , "singular-long-name" , "");
    unit.pluralLongName = ctx.attributeText(null , "plural-long-name" , "");
    unit.quantityUnitName = ctx.attributeText(null , "quantityUnit" , null);
    unit.durationUnitName = ctx.attributeText(null , "durationUnit" , null);

    ctx.popObject();
    return unit;
  }

  public static Unit JiBX_unit_binding_unmarshal_2_0
   (Unit unit
   ,UnmarshallingContext ctx
   ) throws JiBXException {
    ctx.pushObject(unit);
    // Children are checked in a fixed order: lower-bound, then upper-bound, then conversions. Each
    // bound is optional, and an absent one sets its field to null.
    if(((IUnmarshallingContext)ctx).isAt(null , "lower-bound")) {
      Bound lower = unit.lowerBound;
      ctx.parseToStartTag(null , "lower-bound");
      // Bound elements are read from their start-tag attributes alone; the parser then skips
      // straight past the end tag.
      lower = com.raldaro.wcf.datasource.units.Bound.JiBX_unit_binding_newinstance_1_0((Bound)lower, ctx);
      lower = com.raldaro.wcf.datasource.units.Bound.JiBX_unit_binding_unmarshalAttr_1_0((Bound)lower,ctx);
      ctx.parsePastStartTag(null , "lower-bound");
      ctx.parsePastCurrentEndTag(null , "lower-bound");
      unit.lowerBound = (Bound)lower;
    } else {
      unit.lowerBound = (Bound)null;
    }
    if(((IUnmarshallingContext)ctx).isAt(null , "upper-bound")) {
      Bound upper = unit.upperBound;
      ctx.parseToStartTag(null , "upper-bound");
      upper = com.raldaro.wcf.datasource.units.Bound.JiBX_unit_binding_newinstance_1_0((Bound)upper, ctx);
      upper = com.raldaro.wcf.datasource.units.Bound.JiBX_unit_binding_unmarshalAttr_1_0((Bound)upper,ctx);
      ctx.parsePastStartTag(null , "upper-bound");
      ctx.parsePastCurrentEndTag(null , "upper-bound");
      unit.upperBound = (Bound)upper;
    } else {
      unit.upperBound = (Bound)null;
    }

    // Keeps reading conversions while the UnitConversion unmarshaller finds one at the current
    // position; with none, the list stays null.
    while(((IUnmarshallingContext)ctx).getUnmarshaller("com.raldaro.wcf.datasource.units.UnitConversion").isPresent(ctx)) {
      UnitConversion conversion = (UnitConversion) ((IUnmarshallingContext)ctx).getUnmarshaller("com.raldaro.wcf.datasource.units.UnitConversion").unmarshal(null, ctx);
      unit.addConversion(conversion);
    }

    ctx.popObject();
    return unit;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.datasource.units.Unit";
  }

  @Override
  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    // Delegates to the unmarshaller registered under this class name, passing this object so it is
    // filled in place.
    ctx.getUnmarshaller("com.raldaro.wcf.datasource.units.Unit").unmarshal(this, ctx);
  }

  @Override
  public String JiBX_getName() {
    return "com.raldaro.wcf.datasource.units.Unit";
  }
}
