package com.raldaro.wcf.datasource.units;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Namespace of {@link Unit} and {@link UnitGroup} instances loaded from a units XML file.
 * Loaded instances are kept in a static registry by namespace name.
 */
public class Units implements Namespace, IUnmarshallable
{
    private static final String UNITS_FILENAME = "units.xml";
    /**
     * Shared by all callers and keyed by namespace name. Loading the same namespace again replaces
     * the earlier entry.
     */
    private static final Map<String, Units> UNITS = Collections.synchronizedMap(new LinkedHashMap<String, Units>());
    private static IBindingFactory factory;
    private String name;
    private String displayName;
    private ClassLoader classLoader;
    private Map<String, Unit> units;
    private Map<String, Type> unitGroups;

    public Units(String name, ClassLoader classLoader)
    {
        this.units = new LinkedHashMap<String, Unit>();
        this.unitGroups = new LinkedHashMap<String, Type>();
        this.name = name;
        this.displayName = name;
        this.classLoader = classLoader;
    }

    /**
     * Retrieves a {@link Units} instance that was previously {@link #loadUnits(String, String) loaded}.
     * @param namespace the name of the namespace of the units instance
     * @return the instance or null if there is none with that name
     */
    public static Units getUnits(String namespace)
    {
        return UNITS.get(namespace);
    }

    /**
     * Loads all units from an XML file and registers the instance for future {@link #getUnits(String) retrieval}.
     * @param namespace the name of the new {@link Units} instance
     * @param resourcePath the path of the directory where the {@link #UNITS_FILENAME} file is located in.
     * @throws IllegalStateException the unit definitions couldn't be loaded.
     */
    public static void loadUnits(String namespace, String resourcePath)
    {
        // For example, "conf/std" gives "conf/std/units.xml", resolved from the class loader root.
        String path = resourcePath + "/" + UNITS_FILENAME;
        InputStream is = null;
        try
        {
            // The caller's context class loader is kept on the instance and returned by
            // getClassLoader.
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            is = classLoader.getResourceAsStream(path);
            IUnmarshallingContext uctx = getFactory().createUnmarshallingContext();
            uctx.setDocument(is, UNITS_FILENAME, "UTF-8");

            // Built with the full constructor so the maps, name and class loader exist before JiBX
            // adds groups to it.
            Units units = new Units(namespace, classLoader);
            units.unmarshal(uctx);
            // The instance is registered only after unmarshalling succeeds, so a failed load
            // leaves any earlier instance in place.
            UNITS.put(namespace, units);

            // Registered with TypeRegistry as well, so the unit groups can be found there as
            // types.
            TypeRegistry.addNamespace(units);
        }
        catch (JiBXException e)
        {
            // Only JiBXException is wrapped; runtime exceptions from the binding propagate
            // unchanged.
            throw new IllegalStateException("Error loading units definitions from: " + path, e);
        }
        finally
        {
            IOUtils.closeQuietly(is);
        }
    }

    public void addUnitGroup(UnitGroup unitGroup)
    {
        // Unit names form one flat index across all groups, so a later group's unit replaces an
        // earlier one with the same name. Units added to the group afterwards are not indexed
        // here.
        unitGroups.put(unitGroup.getName(), unitGroup);
        for (Unit unit : unitGroup.getInstances())
        {
            units.put(unit.getName(), unit);
        }
    }

    public Unit getUnit(String unitName)
    {
        return units.get(unitName);
    }

    public void addUnit(Unit unit)
    {
        // The unit must already carry its group. It is then added to both that group and this
        // namespace's index.
        UnitGroup group = unit.getUnitGroup();
        if (group == null)
        {
            throw new IllegalArgumentException("Unit does not belong to a group.");
        }
        group.addUnit(unit);
        units.put(unit.getName(), unit);
    }

    public DataObject getUnitDataObject(Unit unit)
    {
        return unit;
    }

    @NotNull
    public String getName()
    {
        return name;
    }

    @NotNull
    public String getDisplayName(@NotNull Locale locale)
    {
        return displayName;
    }

    @NotNull
    public String getDescription(@NotNull Locale locale)
    {
        return this.displayName;
    }

    public com.raldaro.wcf.data.wcfdo.Type getType(@NotNull String typeName)
    {
        return (com.raldaro.wcf.data.wcfdo.Type) unitGroups.get(typeName);
    }

    @NotNull
    public Collection<com.raldaro.wcf.data.wcfdo.Type> getTypes()
    {
        return (java.util.Collection<com.raldaro.wcf.data.wcfdo.Type>) unitGroups.values();
    }

    @NotNull
    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    // JiBX callback to create a UnitGroup, giving us access to the namespace
    protected static UnitGroup createUnitGroup(Object top)
    {
        // top is the object being unmarshalled, which must be a Units.
        return new UnitGroup((Units) top);
    }

    private static synchronized IBindingFactory getFactory() throws JiBXException
    {
        // Created lazily once. The method is synchronized so concurrent first loads share one
        // factory.
        if (factory == null)
        {
            factory = BindingDirectory.getFactory(Units.class);
        }
        return factory;
    }

    /**
     * Leaves the name, class loader and both maps unset. loadUnits always passes a fully
     * constructed instance instead.
     */
    public Units()
    {
    }

    public static Units JiBX_unit_binding_newinstance_1_0(Units units, UnmarshallingContext ctx) throws JiBXException
	{
		if (units == null) {
			units = new Units();
		}
		return units;
	}

    public static Units JiBX_unit_binding_unmarshalAttr_1_0(Units units, UnmarshallingContext ctx) throws JiBXException
	{
		ctx.pushTrackedObject(units);
		
		// Overrides the constructor's default, which is the namespace name.
		units.displayName = ctx.attributeText(null, "display-name");
		
		ctx.popObject();
		return units;
	}

    public static Units JiBX_unit_binding_unmarshal_1_0(Units units, UnmarshallingContext ctx) throws JiBXException
	{
		ctx.pushObject(units);
		
		// Reads consecutive unit-group elements until the next element is not one.
		while(((IUnmarshallingContext)ctx).getUnmarshaller("com.raldaro.wcf.datasource.units.UnitGroup").isPresent(ctx))
		{
			units.addUnitGroup((UnitGroup)((IUnmarshallingContext)ctx).getUnmarshaller("com.raldaro.wcf.datasource.units.UnitGroup").unmarshal( null, ctx));
		}
		
		ctx.popObject();
		return units;
	}

    public String JiBX_className() {
        return "com.raldaro.wcf.datasource.units.Units";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException
    {
		ctx.getUnmarshaller("com.raldaro.wcf.datasource.units.Units").unmarshal(this, ctx);
	}

    public String JiBX_getName()
    {
		return "com.raldaro.wcf.datasource.units.Units";
	}

    public static final String JiBX_bindingList = "|com.raldaro.wcf.datasource.units.JiBX_unit_bindingFactory|";
}
