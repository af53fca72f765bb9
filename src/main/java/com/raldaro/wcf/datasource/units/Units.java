/*
 * Holds one units namespace: its unit groups as types and a flat name index of all their units,
 * plus a static, synchronized registry of loaded namespaces. loadUnits reads units.xml from a
 * resource path, unmarshals it into a new Units, stores it under the namespace and registers it
 * with TypeRegistry. During unmarshalling the Units object stays on the context stack so each
 * nested group is created against it, and every finished group is added, copying its units into
 * the flat index.
 */
package com.raldaro.wcf.datasource.units;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class Units extends BaseDataObject implements Namespace, IUnmarshallable {
    private static final String UNITS_FILENAME = "units.xml";
    /**
     * Shared registry keyed by namespace name; loading the same namespace again replaces the
     * earlier entry.
     */
    private static final Map<String, Units> UNITS = Collections.synchronizedMap(new LinkedHashMap<String, Units>());
    /**
     * Created lazily by getFactory and reused for every load.
     */
    private static IBindingFactory factory;

    private String name;
    private String displayName;
    private ClassLoader classLoader;
    /**
     * Flat index of units across all groups by unit name; a name used in two groups keeps only the
     * unit added last.
     */
    private Map<String, Unit> units;
    private Map<String, Type> unitGroups;

    public static Units getUnits(String namespace) {
        return UNITS.get(namespace);
    }

    public static void loadUnits(String namespace, String resourcePath) {
        // E.g. resource path "units/metric" gives "units/metric/units.xml".
        String path = resourcePath + '/' + UNITS_FILENAME;
        InputStream is = null;
        try {
            // Resources come from the thread's context class loader, which is also kept as this
            // namespace's class loader.
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            is = classLoader.getResourceAsStream(path);
            IUnmarshallingContext uctx = getFactory().createUnmarshallingContext();
            uctx.setDocument(is, UNITS_FILENAME, "UTF-8");
            Units units = new Units(namespace, classLoader);
            // Unmarshalling into the prepared instance keeps the given name and class loader; only
            // the display name and groups come from the file.
            units.unmarshal(uctx);
            // Stored and registered only after the whole file has been read, so a binding error
            // leaves the registry unchanged.
            UNITS.put(namespace, units);
            TypeRegistry.addNamespace(units);
        } catch (JiBXException e) {
            // Binding errors become unchecked, with the resource path in the message.
            throw new IllegalStateException("Error loading units definitions from: " + path, e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    public Units(String name, ClassLoader classLoader) {
        super(TypeRegistry.WCF_NAMESPACE);
        this.units = new LinkedHashMap<String, Unit>();
        this.unitGroups = new LinkedHashMap<String, Type>();
        this.name = name;
        // Display name defaults to the namespace name until the display-name attribute overwrites
        // it.
        this.displayName = name;
        this.classLoader = classLoader;
    }

    public void addUnitGroup(UnitGroup unitGroup) {
        unitGroups.put(unitGroup.getName(), unitGroup);
        // Copies the units present now; units added to the group later reach this index only
        // through addUnit below.
        for (Unit unit : unitGroup.getInstances()) {
            units.put(unit.getName(), unit);
        }
    }

    public Unit getUnit(String unitName) {
        return units.get(unitName);
    }

    public void addUnit(Unit unit) {
        UnitGroup unitGroup = unit.getUnitGroup();
        // The unit must already carry its group, since the group is taken from the unit rather
        // than passed in.
        if (unitGroup == null) {
            throw new IllegalArgumentException("Unit does not belong to a group.");
        }
        unitGroup.addUnit(unit);
        units.put(unit.getName(), unit);
    }

    public DataObject getUnitDataObject(Unit unit) {
        return unit;
    }

    @Override
    @NotNull
    public String getUniqueId() {
        return name;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    @Override
    @NotNull
    public String getDisplayName(@NotNull Locale locale) {
        return displayName;
    }

    @NotNull
    public String getDescription(@NotNull Locale locale) {
        return displayName;
    }

    @Override
    public Type getType(@NotNull String typeName) {
        return unitGroups.get(typeName);
    }

    @NotNull
    public Collection<Type> getTypes() {
        return unitGroups.values();
    }

    @Override
    @NotNull
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    protected Object get(@NotNull Property property, @Nullable Locale locale, @Nullable SpecificTimeRange timeRange) {
        String propertyName = property.getName();
        if ("uniqueId".equals(propertyName)) {
            return name;
        }
        if ("name".equals(propertyName)) {
            return locale == null ? name : getDisplayName(locale);
        }
        if ("description".equals(propertyName)) {
            return getDescription(locale == null ? Locale.ROOT : locale);
        }
        if ("types".equals(propertyName)) {
            return new ArrayList<Type>(getTypes());
        }
        // Unlike UnitGroup.get, unknown property names throw instead of returning null.
        throw new IllegalArgumentException("Unknown property: " + propertyName);
    }

    protected static UnitGroup createUnitGroup(Object top) {
        // The object on top of the unmarshalling stack must be a Units, or the cast throws
        // ClassCastException.
        return new UnitGroup((Units) top);
    }

    /**
     * Synchronized so concurrent loads create and publish the factory only once.
     */
    private static synchronized IBindingFactory getFactory() throws JiBXException {
        if (factory == null) {
            factory = BindingDirectory.getFactory(Units.class);
        }
        return factory;
    }

    public Units() {
    }

    public static Units JiBX_unit_binding_newinstance_2_0(Units panns, UnmarshallingContext ictx) throws JiBXException {
        if (panns == null) {
            // A new instance is created only when no target is supplied; loadUnits passes its own
            // instance through unmarshal.
            panns = new Units();
        }
        return panns;
    }

    public static Units JiBX_unit_binding_unmarshalAttr_2_0(Units obj, UnmarshallingContext ictx) throws JiBXException {
        ictx.pushTrackedObject(obj);
        obj.displayName = ictx.attributeText(null, "display-name");
        ictx.popObject();
        return obj;
    }

    public static Units JiBX_unit_binding_unmarshal_2_0(Units obj, UnmarshallingContext ictx) throws JiBXException {
        // Pushed so createUnitGroup finds this namespace at the stack top while nested groups are
        // created.
        ictx.pushObject(obj);
        while (true) {
            if (!ictx.getUnmarshaller("com.raldaro.wcf.datasource.units.UnitGroup").isPresent(ictx)) {
                break;
            }
            // Each group is added only after it is fully read, so all of its units are copied into
            // the flat index.
            obj.addUnitGroup((UnitGroup) ictx.getUnmarshaller("com.raldaro.wcf.datasource.units.UnitGroup").unmarshal(null, ictx));
        }
        ictx.popObject();
        return obj;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.datasource.units.Units";
    }

    public void unmarshal(IUnmarshallingContext ictx) throws JiBXException {
        ictx.getUnmarshaller("com.raldaro.wcf.datasource.units.Units").unmarshal(this, ictx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.datasource.units.Units";
    }

    public final static String JiBX_bindingList = "|com.raldaro.wcf.datasource.units.JiBX_unit_bindingFactory|";
}
