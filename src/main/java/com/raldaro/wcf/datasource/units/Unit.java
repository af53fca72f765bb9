/*
 * Holds one unit of measure and exposes it as a data object whose type is its UnitGroup. A Unit is
 * either built directly with the full constructor or read from XML through JiBX. Reading runs in
 * three steps: the newinstance method makes an empty Unit, the attribute method fills the scalar
 * fields, and the content method reads optional bounds and any conversions. The get method maps
 * property names to fields and returns bounds and conversions as StdDataObject values. Bound
 * objects are built lazily and cached, while a conversion object is built at the moment each
 * conversion is added.
 */
package com.raldaro.wcf.datasource.units;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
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

public class Unit extends BaseDataObject implements IUnmarshallable {
    protected String name;
    protected String shortName;
    protected String singularLongName;
    protected String pluralLongName;
    /**
     * The lower and upper bounds are null when the XML has no matching bound element.
     */
    protected Bound lowerBound;
    protected Bound upperBound;
    /**
     * Null when the precision attribute is missing.
     */
    protected Integer precision;
    protected String quantityUnitName;
    protected String durationUnitName;
    /**
     * On the XML path this defaults to 1.0 when the attribute is absent.
     */
    protected double multiplier;

    /**
     * Data-object views of the bounds are built on the first get and reused after that.
     */
    private DataObject upperBoundDO;
    private DataObject lowerBoundDO;
    /**
     * Stays null until the first addConversion, so get returns null for a unit with no
     * conversions.
     */
    private List<DataObject> conversions;

    public static final String JiBX_bindingList = "|com.raldaro.wcf.datasource.units.JiBX_unit_bindingFactory|";

    /**
     * The type starts as the generic WCF_UNIT type. getUnitGroup and the quantityUnit and
     * durationUnit lookups cast type to UnitGroup, so they rely on setUnitGroup having stored a
     * group.
     */
    protected Unit() {
        super(TypeRegistry.WCF_UNIT);
    }

    /**
     * upperBound comes before lowerBound in this parameter list, the reverse of the field order,
     * so callers must pass the bounds in this order.
     */
    public Unit(String name
            , String shortName
            , String singularLongName
            , String pluralLongName
            , Bound upperBound
            , Bound lowerBound
            , Integer precision
            , String quantityUnitName
            , String durationUnitName
            , UnitGroup unitGroup
            , double multiplier
    ) {
        // The group becomes this object's type, which getUnitGroup and getUniqueId read back.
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

    public String getDurationUnitName() {
        return durationUnitName;
    }

    public String getQuantityUnitName() {
        return quantityUnitName;
    }

    public Bound getLowerBound() {
        return lowerBound;
    }

    public Bound getUpperBound() {
        return upperBound;
    }

    public Integer getPrecision() {
        return precision;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getSingularLongName() {
        return singularLongName;
    }

    public String getPluralLongName() {
        return pluralLongName;
    }

    public UnitGroup getUnitGroup() {
        return (UnitGroup) type ;
    }

    public void setUnitGroup( UnitGroup group ){
        this.type = group;
    }

    public double getMultiplier() {
        return multiplier;
    }

    /**
     * Each conversion becomes a data object right away. Duplicates are kept, and the list is
     * created on the first call.
     */
    public void addConversion( UnitConversion conversion ){
        if ( conversions == null ){
            conversions = new ArrayList<DataObject>();
        }

        conversions.add( createConversionDO(conversion) );
    }

    /**
     * For example, group name "Time" and unit name "second" give "UnitGroup.Time:Unit.second", and
     * a null name gives "UnitGroup.Time:Unit.none".
     */
    @NotNull
    public String getUniqueId() throws IllegalArgumentException {
        String groupName = type.getName();
        StringBuilder sb = new StringBuilder(256);

        sb.append( "UnitGroup." ).append( groupName ).append( ":Unit." );

        if( name != null ) {
            sb.append( name );
        } else {
            sb.append( "none" );
        }

        return sb.toString();
    }

    @NotNull
    public String getLabel(@NotNull Locale locale, SpecificTimeRange timeRange) {
        return name;
    }

    /**
     * Matches property names one after another and never reads locale or timeRange. Both "name"
     * and "label" return name, and any unknown name throws IllegalArgumentException.
     */
    @Nullable
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange ) {
        String propertyName = property.getName();

        if( "name".equals( propertyName ) ) {
            return name;
        }

        if( "label".equals( propertyName ) ) {
            return name;
        }

        if( "multiplier".equals( propertyName ) ) {
            // The double is autoboxed to a Double here.
            return multiplier;
        }

        if( "precision".equals( propertyName ) ) {
            return precision;
        }

        if ( "shortName".equals( propertyName ) ){
            return shortName;
        }

        if ( "singularLongName".equals( propertyName ) ){
            return singularLongName;
        }

        if ( "pluralLongName".equals( propertyName ) ){
            return pluralLongName;
        }

        if ( "upperBound".equals( propertyName ) ){
            return upperBound == null ? null : getUpperBoundDO();
        }

        if ( "lowerBound".equals( propertyName ) ){
            return lowerBound == null ? null : getLowerBoundDO();
        }

        // The stored name is resolved to a Unit object through the group's units namespace. A null
        // name gives null without a lookup.
        if ( "quantityUnit".equals( propertyName ) ){
            return quantityUnitName == null ? null : ((UnitGroup)type).getUnitsNamespace().getUnit(quantityUnitName);
        }

        if ( "durationUnit".equals( propertyName ) ){
            return durationUnitName == null ? null : ((UnitGroup)type).getUnitsNamespace().getUnit(durationUnitName);
        }

        if ( "conversions".equals( propertyName ) ){
            // Returns the live list rather than a copy.
            return conversions;
        }

        throw new IllegalArgumentException( "Property not valid: " + propertyName );
    }

    private Object getUpperBoundDO() {
        if ( upperBoundDO == null ){
            upperBoundDO = createBoundDO(upperBound);
        }

        return upperBoundDO;
    }

    private Object getLowerBoundDO() {
        if ( lowerBoundDO == null ){
            lowerBoundDO = createBoundDO(lowerBound);
        }

        return lowerBoundDO;
    }

    /**
     * Copies the bound's value and its exclusive flag, then calls setup only after both fields are
     * set.
     */
    private static DataObject createBoundDO( Bound bound ){
        StdDataObject boundDO = new StdDataObject(TypeRegistry.WCF_BOUND);
        boundDO.set( "value", bound.getValue() );
        boundDO.set("exclusive", bound.isExclusive() );
        boundDO.setup();
        return boundDO;
    }

    /**
     * Stores the target and method as plain name strings; the target unit is not resolved here.
     */
    private static DataObject createConversionDO( UnitConversion conversion ){
        StdDataObject unitConDO = new StdDataObject(TypeRegistry.WCF_UNIT_CONVERSION);
        unitConDO.set( "target", conversion.getTargetUnitName() );
        unitConDO.set( "method", conversion.getConversionMethodName() );
        unitConDO.setup();
        return unitConDO;

    }

    public static Unit JiBX_unit_binding_newinstance_2_0(Unit inst, UnmarshallingContext ctx)
            throws JiBXException {
        // Reuses the given instance when there is one, so unmarshalling can fill an existing Unit.
        if (inst == null) {
            inst = new Unit();
        }
        return inst;
    }

    /**
     * Attributes are read while the instance is pushed as the tracked object. Defaults apply when
     * an attribute is missing: multiplier is 1.0, precision is null, the three display names are
     * "", and the quantity and duration unit names are null. For example, precision="3" gives
     * Integer 3, while a non-numeric value makes Integer.valueOf throw NumberFormatException.
     */
    public static Unit JiBX_unit_binding_unmarshalAttr_2_0(Unit inst, UnmarshallingContext ctx)
            throws JiBXException {
        ctx.pushTrackedObject(inst);
        inst.name = ctx.attributeText(null, "name");
        inst.multiplier = ctx.attributeDouble(null, "multiplier", 1.0);
        String attVal = ctx.attributeText(null, "precision", null);
        inst.precision = attVal == null ? null : Integer.valueOf(attVal);

        inst.shortName = ctx.attributeText(null, "short-name", "");
        inst.singularLongName = ctx.attributeText(null, "singular-long-name", "");
        inst.pluralLongName = ctx.attributeText(null, "plural-long-name", "");
        inst.quantityUnitName = ctx.attributeText(null, "quantityUnit", null);
        inst.durationUnitName = ctx.attributeText(null, "durationUnit", null);
        ctx.popObject();
        return inst;
    }

    public static Unit JiBX_unit_binding_unmarshal_2_0(Unit inst, UnmarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(inst);
        // Each bound is optional, and lower-bound must come before upper-bound because isAt checks
        // only the current element. A missing element resets that bound to null.
        if (ctx.isAt(null, "lower-bound")) {
            ctx.parseToStartTag(null, "lower-bound");
            inst.lowerBound = Bound.JiBX_unit_binding_unmarshalAttr_1_0(Bound.JiBX_unit_binding_newinstance_1_0(inst.lowerBound,
                    ctx), ctx);
            ctx.parsePastStartTag(null, "lower-bound");
            ctx.parsePastCurrentEndTag(null, "lower-bound");
        } else {
            inst.lowerBound = (Bound) null;
        }

        if (ctx.isAt(null, "upper-bound")) {
            ctx.parseToStartTag(null, "upper-bound");
            inst.upperBound = Bound.JiBX_unit_binding_unmarshalAttr_1_0(Bound.JiBX_unit_binding_newinstance_1_0(inst.upperBound,
                    ctx), ctx);
            ctx.parsePastStartTag(null, "upper-bound");
            ctx.parsePastCurrentEndTag(null, "upper-bound");
        } else {
            inst.upperBound = (Bound) null;
        }


        // Reads consecutive conversion elements for as long as the UnitConversion unmarshaller
        // reports one present. Each one goes through addConversion, so it is stored as a data
        // object.
        while (((IUnmarshallingContext) ctx).getUnmarshaller("com.raldaro.wcf.datasource.units.UnitConversion").isPresent(ctx)) {
            inst.addConversion((UnitConversion) ((IUnmarshallingContext) ctx).getUnmarshaller(
                    "com.raldaro.wcf.datasource.units.UnitConversion").unmarshal(null, ctx));
        }

        ctx.popObject();
        return inst;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.datasource.units.Unit";
    }

    /**
     * Passes this to the registered unmarshaller so the object is filled in place instead of
     * replaced.
     */
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller( "com.raldaro.wcf.datasource.units.Unit" ).unmarshal( this , ctx );
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.datasource.units.Unit";
    }
}
