package com.raldaro.wcf.datasource.units;

import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.UnitAutoScalingMode;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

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
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * A group of units, exposed as a {@link Type} whose instances are the {@link Unit}s of the group.
 */
public class UnitGroup implements Type, IUnmarshallable
{
    /**
     * Resolved once, when the class is initialized; later changes to the registry are not seen by
     * getSuperType or getAnnotation.
     */
    private static final Type RATE_UNIT = TypeRegistry.WCF.getType("RateUnit");
    private static final Type CONVERTIBLE_UNIT = TypeRegistry.WCF.getType("ConvertibleUnit");
    private static final Type AUTOSCALING_MODE = TypeRegistry.WCF.getType("UnitAutoScalingMode");

    private final Units unitsNamespace;

    /**
     * The name of this group. It is unique within its namespace only.
     *
     * @see #getQualifiedName()
     */
    protected String name;

    /**
     * Category of {@link Unit} instances in this group, such as "rate" or "convertible". This is used for lookup of
     * supertypes such as {@link TypeRegistry#WCF_UNIT}, {@link #RATE_UNIT}, and {@link #CONVERTIBLE_UNIT}.
     *
     * @see #getSuperType()
     */
    protected String category;

    /**
     * The mode for automatic scaling of units in this group.
     * @see #autoScalingMethod
     */
    protected UnitAutoScalingMode autoScalingMode;

    /**
     * The implementation of the unit auto-scaling method.
     */
    protected String autoScalingMethod;

    /**
     * All units that belong to this group, in order of definition. Maps the unit name to the {@link Unit} instance.
     */
    private Map<String, Unit> units = new LinkedHashMap<String, Unit>();

    /**
     * Used only through Units.createUnitGroup during unmarshalling. Name, category and
     * auto-scaling fields stay unset until the attribute callback fills them in.
     */
    UnitGroup(Units unitsNamespace)
    {
        this.unitsNamespace = unitsNamespace;
    }

    /**
     * Creates a group using the {@link UnitAutoScalingMode#smallestValue} auto-scaling mode.
     * @param unitsNamespace containing namespace
     * @param name unique name of this group in the {@link #unitsNamespace}
     * @param category Category of {@link Unit} instances in this group, such as "rate" or "convertible". This is used for lookup of
     *      supertypes such as {@link TypeRegistry#WCF_UNIT}, {@link #RATE_UNIT}, and {@link #CONVERTIBLE_UNIT}.
     * @see #getSuperType()
     */
    public UnitGroup(Units unitsNamespace, String name, String category)
    {
        this(unitsNamespace, name, category, UnitAutoScalingMode.smallestValue, null);
    }

    public UnitGroup(Units unitsNamespace, String name, String category, UnitAutoScalingMode autoScalingMode, String autoScalingMethod)
    {
        this.unitsNamespace = unitsNamespace;
        this.name = name;
        this.category = category;
        // A null mode falls back to smallestValue, so getAnnotation can call name() on groups
        // built here.
        this.autoScalingMode = autoScalingMode != null ? autoScalingMode : UnitAutoScalingMode.smallestValue;
        this.autoScalingMethod = autoScalingMethod;
    }

    /**
     * Adds a {@link Unit} to this unit group and sets this unit group on the unit.
     * @param unit the unit to add
     */
    public void addUnit(Unit unit)
    {
        // The unit gets its back-reference before it is stored. A second unit with the same name
        // replaces the first but keeps the first one's position in the map.
        unit.setUnitGroup(this);
        units.put(unit.getName(), unit);
    }

    /**
     * Retrieves the lightweight namespace wrapper.
     */
    public Units getUnitsNamespace()
    {
        return unitsNamespace;
    }

    /* Type interface implementation */

    @NotNull
    public Type getSuperType()
    {
        // Categories match exactly and case-sensitively. Any other value, including null, gives
        // the generic unit type. Every property lookup below delegates to this supertype.
        return "rate".equals(category) 
                ? RATE_UNIT 
                : "convertible".equals(category) ? CONVERTIBLE_UNIT : TypeRegistry.WCF_UNIT;
    }

    @NotNull
    public Collection<Type> getInterfaces()
    {
        return Collections.emptyList();
    }

    @NotNull
    public String getName()
    {
        return name;
    }

    @NotNull
    public String getName(@NotNull Locale locale)
    {
        return name;
    }

    @NotNull
    public String getDescription(@NotNull Locale locale)
    {
        return name;
    }

    @NotNull
    public String getNamespace()
    {
        return unitsNamespace.getName();
    }

    @NotNull
    public Class<?> getInstanceClass()
    {
        return Unit.class;
    }

    @NotNull
    public Collection<Property> getProperties()
    {
        // The group declares no properties of its own; its property set depends only on category.
        return getSuperType().getProperties();
    }

    @NotNull
    public Collection<Property> getPublicProperties()
    {
        return getSuperType().getPublicProperties();
    }

    @NotNull
    public Property getProperty(@NotNull String propertyName)
    {
        return (Property) getSuperType().getProperty(propertyName);
    }

    @Nullable
    public Property findProperty(@NotNull String propertyName)
    {
        return (Property) getSuperType().findProperty(propertyName);
    }

    public boolean isComparable()
    {
        return false;
    }

    @NotNull
    public String getQualifiedName()
    {
        // For example, namespace "std" and group "time" give "std:time".
        return unitsNamespace.getName() + ':' + name;
    }

    public boolean isEnum()
    {
        return false;
    }

    public int getWeight()
    {
        return 0;
    }

    public Object getAnnotation(@NotNull String annotationName)
    {
        if ("autoScalingMode".equals(annotationName))
        {
            // Requires autoScalingMode to be set. Returns the registry instance whose key is the
            // constant's name, not the Java enum itself.
            return AUTOSCALING_MODE.getInstance(autoScalingMode.name());
        }
        else if ("autoScalingMethod".equals(annotationName))
        {
            return autoScalingMethod;
        }
        return null;
    }

    @NotNull
    public Collection<Unit> getInstances()
    {
        // This is a live view in definition order; units added later appear in it.
        return units.values();
    }

    @Nullable
    public Unit getInstance(@NotNull Object key)
    {
        // Keys are unit names, so a key that is not an equal String finds nothing.
        return units.get(key);
    }

    public boolean isReloadable()
    {
        return false;
    }

    public boolean isHiddenInQueryTypeList()
    {
        return false;
    }

    public boolean isHiddenInContextTypeList()
    {
        return false;
    }

    public static UnitGroup JiBX_unit_binding_newinstance_1_0(UnitGroup unitGroup, UnmarshallingContext ctx) throws JiBXException
    {
		// Created through Units so that the final namespace field is taken from the object on top
		// of the unmarshalling stack. That object must be the Units being read.
		if (unitGroup == null) {
			// created through Units so that the group gets its containing namespace
			unitGroup = Units.createUnitGroup(ctx.getStackTop());
		}
		return unitGroup;
	}

    public static UnitGroup JiBX_unit_binding_unmarshalAttr_1_0(UnitGroup unitGroup, UnmarshallingContext ctx) throws JiBXException
    {
		ctx.pushTrackedObject(unitGroup);
		
		unitGroup.name = ctx.attributeText(null, "name");
		unitGroup.category = ctx.attributeText(null, "category");
        // A missing attribute defaults to smallestValue. A value that is not a constant name makes
        // valueOf throw IllegalArgumentException, which is not a JiBXException.
        String autoScalingText = ctx.attributeText(null, "auto-scaling", "smallestValue");
        unitGroup.autoScalingMode = autoScalingText == null ? null : UnitAutoScalingMode.valueOf(autoScalingText);
        // A missing attribute leaves the method null, and getAnnotation then returns null.
        unitGroup.autoScalingMethod = ctx.attributeText(null, "auto-scaling-unit-method", null);
		
		ctx.popObject();
		return unitGroup;
	}

    public static UnitGroup JiBX_unit_binding_unmarshal_1_0(UnitGroup unitGroup, UnmarshallingContext ctx) throws JiBXException
    {
		ctx.pushObject(unitGroup);
		
		// Reads consecutive unit elements. Each one goes through addUnit so that it receives this
		// group.
		while(((IUnmarshallingContext)ctx).getUnmarshaller("com.raldaro.wcf.datasource.units.Unit").isPresent(ctx))
		{
			unitGroup.addUnit((Unit)((IUnmarshallingContext)ctx).getUnmarshaller("com.raldaro.wcf.datasource.units.Unit").unmarshal( null, ctx));
		}
		
		ctx.popObject();
		return unitGroup;
	}

    public String JiBX_className() {
        return "com.raldaro.wcf.datasource.units.UnitGroup";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException
    {
		ctx.getUnmarshaller("com.raldaro.wcf.datasource.units.UnitGroup").unmarshal(this, ctx);
	}

    public String JiBX_getName()
    {
		return "com.raldaro.wcf.datasource.units.UnitGroup";
	}

    public static final String JiBX_bindingList = "|com.raldaro.wcf.datasource.units.JiBX_unit_bindingFactory|";
}
