/*
 * Represents a named group of units as a Type in the type registry, whose instances are the
 * group's Unit objects. Units are kept by name in insertion order, and adding one also points the
 * unit back at this group. Naming and namespace data come from the owning Units namespace, while
 * property metadata is borrowed from a supertype chosen by category. Groups are filled from XML in
 * two steps: the attribute step sets name, category and scaling settings, then the content step
 * reads each nested unit element and adds it.
 */
package com.raldaro.wcf.datasource.units;

import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.UnitAutoScalingMode;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;
import com.raldaro.wcf.datasupport.wcfdo.PropertyWrapper;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.UnmarshallingContext;

public class UnitGroup extends BaseDataObject implements Type, IUnmarshallable {
    /**
     * Supertypes looked up once per class load; getSuperType picks among these and the generic
     * unit type by category.
     */
    private static final Type RATE_UNIT = TypeRegistry.WCF.getType("RateUnit");
    private static final Type CONVERTIBLE_UNIT = TypeRegistry.WCF.getType("ConvertibleUnit");
    private static final Type AUTOSCALING_MODE = TypeRegistry.WCF.getType("UnitAutoScalingMode");

    private final Units unitsNamespace;
    protected String name;
    protected String category;
    protected Boolean hideWhenUnscaled;
    protected UnitAutoScalingMode autoScalingMode;
    protected String autoScalingMethod;
    /**
     * Keyed by unit name; LinkedHashMap keeps declaration order for getInstances, and a repeated
     * name replaces the earlier unit while keeping its original position.
     */
    private Map<String, Unit> units = new LinkedHashMap<String, Unit>();

    /**
     * Used during unmarshalling, where name, category and scaling fields stay unset until the
     * attribute step fills them.
     */
    UnitGroup(Units unitsNamespace) {
        super(TypeRegistry.WCF_TYPE, "types", "default", null, null);
        this.unitsNamespace = unitsNamespace;
    }

    public UnitGroup(Units unitsNamespace, String name, String category) {
        // Defaults the scaling mode to smallestValue with no scaling method.
        this(unitsNamespace, name, category, UnitAutoScalingMode.smallestValue, null);
    }

    public UnitGroup(Units unitsNamespace, String name, String category, UnitAutoScalingMode autoScalingMode, String autoScalingMethod) {
        super(TypeRegistry.WCF_TYPE, "types", "default", null, null);
        this.unitsNamespace = unitsNamespace;
        this.name = name;
        this.category = category;
        // A null mode is replaced by smallestValue, so getAnnotation can call name() on it for
        // groups built through this constructor.
        this.autoScalingMode = autoScalingMode == null ? UnitAutoScalingMode.smallestValue : autoScalingMode;
        this.autoScalingMethod = autoScalingMethod;
    }

    public void addUnit(Unit unit) {
        // The back reference is set before storing so the unit knows its group; Units.addUnit
        // reads that group from the unit.
        unit.setUnitGroup(this);
        units.put(unit.getName(), unit);
    }

    public Units getUnitsNamespace() {
        return unitsNamespace;
    }

    @Override
    @NotNull
    public String getUniqueId() {
        return getQualifiedName();
    }

    @Override
    @NotNull
    public Type getSuperType() {
        // Category decides the supertype: "rate" gives RateUnit, "convertible" gives
        // ConvertibleUnit, and any other value, null included, gives the generic unit type.
        return "rate".equals(category) ? RATE_UNIT : "convertible".equals(category) ? CONVERTIBLE_UNIT : TypeRegistry.WCF_UNIT;
    }

    @Override
    @NotNull
    public Collection<Type> getInterfaces() {
        return Collections.emptyList();
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    @Override
    @NotNull
    public String getName(@NotNull Locale locale) {
        return name;
    }

    @Override
    @NotNull
    public String getDescription(@NotNull Locale locale) {
        return name;
    }

    @Override
    @NotNull
    public String getNamespace() {
        return unitsNamespace.getName();
    }

    @Override
    @NotNull
    public Class<?> getInstanceClass() {
        return Unit.class;
    }

    @Override
    @NotNull
    public Collection<Property> getProperties() {
        // Groups declare no properties of their own, so this and the property lookups below are
        // all answered by the supertype.
        return getSuperType().getProperties();
    }

    @Override
    @NotNull
    public Collection<Property> getPublicProperties() {
        return getSuperType().getPublicProperties();
    }

    @NotNull
    public Collection<Property> getDeclaredProperties() {
        return Collections.emptyList();
    }

    @Override
    @NotNull
    public Property getProperty(@NotNull String propertyName) {
        return getSuperType().getProperty(propertyName);
    }

    @Override
    @Nullable
    public Property findProperty(@NotNull String propertyName) {
        return getSuperType().findProperty(propertyName);
    }

    @Override
    public boolean isComparable() {
        return false;
    }

    @Override
    @NotNull
    public String getQualifiedName() {
        // Prefixes the namespace name, e.g. namespace "metric" and group "length" give
        // "metric:length"; this is also the unique id.
        return unitsNamespace.getName() + ':' + name;
    }

    @Override
    public boolean isEnum() {
        return false;
    }

    @Override
    public int getWeight() {
        return 0;
    }

    @Override
    public Object getAnnotation(@NotNull String annotationName) {
        if ("autoScalingMode".equals(annotationName)) {
            // Returns the registered type's instance for the enum constant's name rather than the
            // enum itself; unknown annotation names give null.
            return AUTOSCALING_MODE.getInstance(autoScalingMode.name());
        }
        if ("autoScalingMethod".equals(annotationName)) {
            return autoScalingMethod;
        }
        if ("hideWhenUnscaled".equals(annotationName)) {
            return hideWhenUnscaled;
        }
        return null;
    }

    @Override
    @NotNull
    public Collection<Unit> getInstances() {
        // Live view of the map values, not a copy.
        return units.values();
    }

    @Override
    @Nullable
    public Unit getInstance(@NotNull Object key) {
        return units.get(key);
    }

    @NotNull
    public Collection<? extends Type> getSubtypes() {
        return Collections.emptyList();
    }

    @Override
    public boolean isReloadable() {
        return false;
    }

    public boolean isHiddenInQueryTypeList() {
        return false;
    }

    public boolean isHiddenInContextTypeList() {
        return false;
    }

    /**
     * Resolves type properties by name for the data object layer; a null locale means the plain
     * name for "name" and Locale.ROOT for "description".
     */
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
        String propertyName = property.getName();
        if ("uniqueId".equals(propertyName)) {
            return getQualifiedName();
        }
        if ("name".equals(propertyName)) {
            return locale == null ? getName() : getName(locale);
        }
        if ("description".equals(propertyName)) {
            return getDescription(locale == null ? Locale.ROOT : locale);
        }
        if ("properties".equals(propertyName)) {
            Collection<Property> properties = getProperties();

            ArrayList<Object> list = new ArrayList<Object>(properties.size());
            for (Property prop : properties) {
                // Each property is wrapped together with this object's data source id.
                list.add(new PropertyWrapper(prop, dataSourceId));
            }
            return list;
        }
        if ("supertype".equals(propertyName)) {
            return getSuperType();
        }
        if ("namespace".equals(propertyName)) {
            return unitsNamespace;
        }
        if ("instanceClass".equals(propertyName)) {
            return getInstanceClass().getName();
        }
        if ("staticInstances".equals(propertyName)) {
            // Copied so callers get a snapshot unaffected by later addUnit calls.
            return new ArrayList<Unit>(getInstances());
        }
        // Any other name is tried as an annotation, so "autoScalingMode", "autoScalingMethod" and
        // "hideWhenUnscaled" read as properties and all other names give null.
        return getAnnotation(propertyName);
    }

    public static UnitGroup JiBX_unit_binding_newinstance_2_0(UnitGroup panns, UnmarshallingContext ictx) throws JiBXException {
        if (panns == null) {
            // With no target object, the group is created against the object on top of the
            // unmarshalling stack, which is the Units being read because its content step pushes
            // itself before reading groups.
            panns = Units.createUnitGroup(ictx.getStackTop());
        }
        return panns;
    }

    public static UnitGroup JiBX_unit_binding_unmarshalAttr_2_0(UnitGroup obj, UnmarshallingContext ictx) throws JiBXException {
        ictx.pushTrackedObject(obj);
        // name and category are read without a default value, unlike the optional attributes
        // below.
        obj.name = ictx.attributeText(null, "name");
        obj.category = ictx.attributeText(null, "category");
        String str = ictx.attributeText(null, "hide-when-unscaled", null);
        // Stays null when the attribute is absent, so hideWhenUnscaled has three states.
        obj.hideWhenUnscaled = (str==null ? null : Utility.deserializeBoolean(str));
        str = ictx.attributeText(null, "auto-scaling", "smallestValue");
        // Because of the default, str is never null here; a value that is not an enum constant
        // name makes valueOf throw IllegalArgumentException.
        obj.autoScalingMode = (str==null ? null : UnitAutoScalingMode.valueOf(str));
        obj.autoScalingMethod = ictx.attributeText(null, "auto-scaling-unit-method", null);
        ictx.popObject();
        return obj;
    }

    public static UnitGroup JiBX_unit_binding_unmarshal_2_0(UnitGroup obj, UnmarshallingContext ictx) throws JiBXException {
        ictx.pushObject(obj);
        // Reads consecutive unit elements until the next element is not a unit; each one is
        // attached through addUnit so it gets this group as owner.
        while (true) {
            if (!ictx.getUnmarshaller("com.raldaro.wcf.datasource.units.Unit").isPresent(ictx)) break;
            obj.addUnit((Unit)ictx.getUnmarshaller("com.raldaro.wcf.datasource.units.Unit").unmarshal(null, ictx));
        }
        ictx.popObject();
        return obj;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.datasource.units.UnitGroup";
    }

    public void unmarshal(IUnmarshallingContext ictx) throws JiBXException {
        // Passes this so the binding fills the existing object instead of creating a new one.
        ictx.getUnmarshaller("com.raldaro.wcf.datasource.units.UnitGroup").unmarshal(this, ictx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.datasource.units.UnitGroup";
    }

    public final static String JiBX_bindingList = "|com.raldaro.wcf.datasource.units.JiBX_unit_bindingFactory|";
}
