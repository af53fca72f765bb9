/*
 * Holds the process-wide registry of type namespaces and builds the core "wcf" type system when
 * the class is first initialized. The static block creates Object, Structure and Type with their
 * meta types, then links the circular type and supertype references. It adds primitive types and
 * the properties that describe types, properties and namespaces. It then loads more types from a
 * resource file into the same namespace and keeps frequently used ones in constant fields.
 * Namespaces live in a name-keyed map that callers add to, remove from and query, and a lazily
 * built map from Java class names to core types backs the class lookups.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.LocaleBundle;
import com.raldaro.wcf.datasupport.util.StringLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeRegistry {
    public static final Namespace WCF;
    public static final Namespace UNITS;
    public static final StdType WCF_OBJECT;
    public static final StdType WCF_STRUCTURE;
    public static final StdType WCF_TYPE;
    public static final StdType WCF_PROPERTY;
    public static final StdType WCF_NAMESPACE;
    public static final StdType WCF_VOID;
    public static final StdType WCF_BOOLEAN;
    public static final StdType WCF_INTEGER;
    public static final StdType WCF_LONG;
    public static final StdType WCF_FLOAT;
    public static final StdType WCF_DOUBLE;
    public static final StdType WCF_STRING;
    public static final StdType WCF_NUMBER;
    public static final StdType WCF_RICH_TEXT;
    public static final StdType WCF_COLOR;
    public static final StdType WCF_LOCALE;
    public static final StdType WCF_SPECIFIC_TIME_RANGE;
    public static final StdType WCF_PALETTE_ENTRY;
    public static final StdType WCF_TIME_RANGE;
    public static final StdType WCF_ASSOCIATION_REFERENCE;
    public static final StdType WCF_FUNCTION_REFERENCE;
    public static final StdType WCF_ICON_REFERENCE;
    public static final StdType WCF_IMAGE_REFERENCE;
    public static final StdType WCF_VIEW_REFERENCE;
    public static final StdType WCF_DATE;
    public static final StdType WCF_DATA_OBJECT;
    public static final StdType WCF_WRITABLE_DATA_OBJECT;
    public static final StdType WCF_OBSERVATION;
    public static final StdType WCF_OBSERVATION_VALUE;
    public static final StdType WCF_METRIC;
    public static final StdType WCF_METRIC_VALUE;
    public static final StdType WCF_METRICS_MODEL;
    public static final StdType WCF_METRICS_MODEL_ENTRY;
    public static final StdType WCF_UNIT;
    public static final StdType WCF_UNIT_CONVERSION;
    public static final StdType WCF_BOUND;
    public static final StdType WCF_THRESHOLD_VALUE;
    public static final StdType WCF_COUNT;
    public static final StdType WCF_ENUM;
    public static final StdType WCF_ENUM_OBSERVATION;
    public static final StdType WCF_ENUM_OBSERVATION_VALUE;
    public static final StdType WCF_STRINGLIST_OBSERVATION;
    public static final StdType WCF_STRINGLIST_OBSERVATION_VALUE;
    public static final StdType WCF_PAGE_NUMBER;
    public static final StdType WCF_LIST;
    private static final Log LOG = LogFactory.getLog(TypeRegistry.class);
    /**
     * A valid name is one or more dot-separated segments, each starting with a lowercase letter
     * followed by letters, digits or underscores; "abc.d_1" matches, while "Abc" and "a..b" do
     * not.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[a-z][a-zA-Z0-9_]*(\\.[a-z][a-zA-Z0-9_]*)*");
    /**
     * Names here are exempt from the naming warning in addNamespace; they are still registered
     * like any other.
     */
    private static final Set<String> IGNORED = new HashSet<>(Arrays.asList("foglight-5", "foglight-units", "foglight-5-admin", "server-admin3"));
    /**
     * Keyed by namespace name. The public accessors are also synchronized on the class, so
     * compound reads such as the copy in getNamespaces see one consistent state.
     */
    private static final Map<String, Namespace> NAMESPACES = Collections.synchronizedMap(new HashMap<>());
    private static final String DATA_OBJECT_CLASS = DataObject.class.getName();
    /**
     * Built on the first class lookup from the types the core namespace holds at that moment;
     * types added to it later are not reflected, because the map is never rebuilt.
     */
    private static volatile Map<String, Type> cachedClassToWCFTypeMap;

    private TypeRegistry() {
    }

    /**
     * Builds a pair: a meta type named "Meta" + name, whose own type is the given type, whose
     * supertype is metaSuperType and which has no instance class; then the real type, typed by
     * that meta type. For example, ("Integer", wcfNumber, metaObject, ...) yields MetaInteger
     * under MetaObject and Integer under Number.
     */
    private static StdType createType(String name, StdType superType, StdType metaSuperType, StdType type, StringLoader stringLoader, Class<?> instanceClass) {
        StdType meta = new StdType(type, "wcf", "Meta" + name, metaSuperType, null, stringLoader);
        return new StdType(meta, "wcf", name, superType, instanceClass, stringLoader);
    }

    @Nullable
    public static synchronized Namespace getNamespace(@NotNull String namespaceName) {
        return NAMESPACES.get(namespaceName);
    }

    /**
     * A name that fails NAME_PATTERN and is not in IGNORED only triggers a warning; the namespace
     * is registered either way, and a second namespace with the same name replaces the first.
     */
    public static synchronized void addNamespace(@NotNull Namespace namespace) {
        String name = namespace.getName();
        if (!NAME_PATTERN.matcher(name)
                .matches()
                && !IGNORED.contains(name)) {
            LOG.warn("The name '" + name + "' doesn't match the pattern '" + NAME_PATTERN.toString() + "', the namespace won't be accessible from Mystique");
        }

        NAMESPACES.put(name, namespace);
    }

    public static synchronized void removeNamespace(@NotNull String namespaceName) {
        NAMESPACES.remove(namespaceName);
    }

    @NotNull
    public static synchronized List<Namespace> getNamespaces() {
        return new ArrayList<>(NAMESPACES.values());
    }

    @Nullable
    public static Type getType(@NotNull String namespace, @NotNull String name) {
        Namespace ns = getNamespace(namespace);
        return (ns == null) ? null : ns.getType(name);
    }

    @Nullable
    public static Type getType(@NotNull String qualifiedName) {
        // The qualified name is split at the first occurrence of the separator character with code
        // 58; anything after it, including further separators, becomes the type name.
        int index = qualifiedName.indexOf(58);
        // A name without the separator cannot be split, so it is rejected with an exception rather
        // than answered with null; null is kept for an unknown namespace or type.
        if (index == -1) {
            throw new IllegalArgumentException("Cannot parse qualifiedName value: " + qualifiedName);
        }

        // With the separator at index 3, the namespace is characters 0 to 2 and the type name
        // starts at index 4.
        String namespace = qualifiedName.substring(0, index);
        String typeName = qualifiedName.substring(index + 1);
        Namespace ns = getNamespace(namespace);
        return (ns == null) ? null : ns.getType(typeName);
    }

    @Nullable
    public static Collection<Type> getTypes(@NotNull String namespace) {
        Namespace ns = getNamespace(namespace);
        return (ns == null) ? null : ns.getTypes();
    }

    @Nullable
    public static Type getWCFTypeForClass(@NotNull Class<?> instanceClass) {
        Map<String, Type> classToWCFTypeMap = getCachedClassToWCFTypeMap();
        return classToWCFTypeMap.get(instanceClass.getName());
    }

    @Nullable
    public static Type getWCFTypeForClassOrSuperclass(@Nullable Class<?> instanceClass) {
        if (instanceClass == null) {
            return null;
        }
        Map<String, Type> classToWCFTypeMap = getCachedClassToWCFTypeMap();
        Type lookupType = classToWCFTypeMap.get(instanceClass.getName());
        if (null != lookupType) {
            return lookupType;
        }

        //Check the interfaces as well as classes
        for (Class<?> iface : instanceClass.getInterfaces()) {
            lookupType = getWCFTypeForClassOrSuperclass(iface);
            if (null != lookupType) {
                return lookupType;
            }
        }

        // For an interface getSuperclass returns null, so an interface branch ends here with null
        // and the search falls back to the caller's next interface or superclass.
        return getWCFTypeForClassOrSuperclass(instanceClass.getSuperclass());
    }

    @NotNull
    private static Map<String, Type> getCachedClassToWCFTypeMap() {
        // Only types from the core namespace are indexed; types in other registered namespaces are
        // never found by class.
        if (cachedClassToWCFTypeMap == null) {
            Collection<Type> wcfTypes = WCF.getTypes();
            Map<String, Type> typeMap = new HashMap<>();
            for (Type wcfType : wcfTypes) {
                String className = ((StdType) wcfType).getInstanceClassName();
                // Several core types may share the DataObject instance class (Structure is created
                // with it), so those entries are skipped and the class is then bound to DataObject
                // explicitly below. This keeps the result independent of iteration order.
                if (className != null && !DATA_OBJECT_CLASS.equals(className)) {
                    typeMap.put(className, wcfType);
                }
            }
            typeMap.put(DATA_OBJECT_CLASS, WCF_DATA_OBJECT);
            cachedClassToWCFTypeMap = typeMap;
        }
        return cachedClassToWCFTypeMap;
    }

    static {
        // Resources are resolved through the context class loader of whichever thread first
        // triggers class initialization.
        ClassLoader loader = Thread.currentThread()
                .getContextClassLoader();
        String basePath = "META-INF/wcf-datasource/wcf";

        // load the StringLoader
        StringLoader stringLoader = LocaleBundle.getInstance(basePath, loader);

        // Bootstrap the type system
        StdType metaObject = new StdType("wcf", "MetaObject", stringLoader, loader);
        // Object, Structure and Type form the root chain Object -> Structure -> Type. Their meta
        // types are created without a type or supertype, because Type does not exist yet.
        StdType object = new StdType(metaObject, "wcf", "Object", null, Object.class, stringLoader);
        StdType metaStructure = new StdType("wcf", "MetaStructure", stringLoader, loader);
        StdType structure = new StdType(metaStructure, "wcf", "Structure", object, DataObject.class, stringLoader);
        StdType metaType = new StdType("wcf", "MetaType", stringLoader, loader);
        StdType type = new StdType(metaType, "wcf", "Type", structure, Type.class, stringLoader);
        // Closes the bootstrap cycle once Type exists: every root meta type is typed by Type, and
        // the meta chain becomes MetaType -> MetaStructure -> MetaObject -> Type.
        metaObject.setType(type);
        metaObject.setSuperType(type);
        metaStructure.setType(type);
        metaStructure.setSuperType(metaObject);
        metaType.setType(type);
        metaType.setSuperType(metaStructure);

        // Create all the primitive types
        StdType property = createType("Property", structure, metaStructure, type, stringLoader, Property.class);
        // Every primitive is a subtype of Object with MetaObject as its meta supertype, except
        // Property and Namespace, which derive from Structure, and the four numeric types, which
        // derive from Number.
        final StdType namespace = createType("Namespace", structure, metaStructure, type, stringLoader, Namespace.class);
        final StdType wcfVoid = createType("Void", object, metaObject, type, stringLoader, Void.TYPE);
        final StdType wcfBoolean = createType("Boolean", object, metaObject, type, stringLoader, Boolean.class);
        final StdType wcfNumber = createType("Number", object, metaObject, type, stringLoader, Number.class);
        final StdType wcfInteger = createType("Integer", wcfNumber, metaObject, type, stringLoader, Integer.class);
        final StdType wcfLong = createType("Long", wcfNumber, metaObject, type, stringLoader, Long.class);
        final StdType wcfFloat = createType("Float", wcfNumber, metaObject, type, stringLoader, Float.class);
        final StdType wcfDouble = createType("Double", wcfNumber, metaObject, type, stringLoader, Double.class);
        final StdType wcfString = createType("String", object, metaObject, type, stringLoader, String.class);

        // Create properties for the meta-types
        metaStructure.addProperty(new StdProperty(property, metaStructure, "reloadable", wcfBoolean, false, false));
        // In these property definitions the first boolean is true only for properties, subtypes,
        // types and staticInstances; the second is true only for supertype, subtypes, namespace
        // and valueType.
        type.addProperty(new StdProperty(property, type, "uniqueId", wcfString, false, false));
        type.addProperty(new StdProperty(property, type, "name", wcfString, false, false));
        type.addProperty(new StdProperty(property, type, "description", wcfString, false, false));
        type.addProperty(new StdProperty(property, type, "properties", property, true, false));
        type.addProperty(new StdProperty(property, type, "private", wcfBoolean, false, false));
        type.addProperty(new StdProperty(property, type, "supertype", type, false, true));
        type.addProperty(new StdProperty(property, type, "subtypes", type, true, true));
        type.addProperty(new StdProperty(property, type, "namespace", namespace, false, true));
        type.addProperty(new StdProperty(property, type, "instanceClass", wcfString, false, false));
        type.setAnnotation("reloadable", true);
        property.addProperty(new StdProperty(property, property, "uniqueId", wcfString, false, false));
        property.addProperty(new StdProperty(property, property, "name", wcfString, false, false));
        property.addProperty(new StdProperty(property, property, "description", wcfString, false, false));
        property.addProperty(new StdProperty(property, property, "valueType", type, false, true));
        property.addProperty(new StdProperty(property, property, "many", wcfBoolean, false, false));
        property.addProperty(new StdProperty(property, property, "reference", wcfBoolean, false, false));
        property.addProperty(new StdProperty(property, property, "localizable", wcfBoolean, false, false));
        property.addProperty(new StdProperty(property, property, "private", wcfBoolean, false, false));
        property.addProperty(new StdProperty(property, property, "transient", wcfBoolean, false, false));
        property.addProperty(new StdProperty(property, property, "required", wcfBoolean, false, false));
        property.addProperty(new StdProperty(property, property, "nullable", wcfBoolean, false, false));
        property.addProperty(new StdProperty(property, property, "identity", wcfBoolean, false, false));
        property.addProperty(new StdProperty(property, property, "defaultValue", object, false, false));
        // editorOptions and editor are built separately so they can be annotated private before
        // being attached; the editor property is owned by Type, not Property.
        StdProperty propertyEditorOptions = new StdProperty(property, property, "editorOptions", object, false, false);
        propertyEditorOptions.setAnnotation("private", true);
        property.addProperty(propertyEditorOptions);
        StdProperty editorProperty = new StdProperty(property, type, "editor", wcfString, false, false);
        editorProperty.setAnnotation("private", true);
        type.addProperty(editorProperty);
        namespace.addProperty(new StdProperty(property, namespace, "uniqueId", wcfString, false, false));
        namespace.addProperty(new StdProperty(property, namespace, "name", wcfString, false, false));
        namespace.addProperty(new StdProperty(property, namespace, "description", wcfString, false, false));
        namespace.addProperty(new StdProperty(property, namespace, "types", type, true, false));
        namespace.setAnnotation("reloadable", true);

        // Assign editors for all the primitive types
        type.setAnnotation("editor", "com.raldaro.wcf.portal.editors.type.DataObjectTypeEditor");
        // Number shares the editor class used for Double; Void, Float and Namespace receive no
        // editor annotation here.
        property.setAnnotation("editor", "com.raldaro.wcf.portal.editors.type.DataObjectPropertyEditor");
        wcfBoolean.setAnnotation("editor", "com.raldaro.wcf.portal.editors.type.BooleanEditor");
        wcfNumber.setAnnotation("editor", "com.raldaro.wcf.portal.editors.type.DoubleEditor");
        wcfInteger.setAnnotation("editor", "com.raldaro.wcf.portal.editors.type.IntegerEditor");
        wcfLong.setAnnotation("editor", "com.raldaro.wcf.portal.editors.type.LongEditor");
        wcfDouble.setAnnotation("editor", "com.raldaro.wcf.portal.editors.type.DoubleEditor");
        wcfString.setAnnotation("editor", "com.raldaro.wcf.portal.editors.type.StringEditor");

        // Save some static references
        WCF_OBJECT = object;
        WCF_STRUCTURE = structure;
        WCF_TYPE = type;
        WCF_PROPERTY = property;
        WCF_NAMESPACE = namespace;
        WCF_VOID = wcfVoid;
        WCF_BOOLEAN = wcfBoolean;
        WCF_NUMBER = wcfNumber;
        WCF_INTEGER = wcfInteger;
        WCF_LONG = wcfLong;
        WCF_FLOAT = wcfFloat;
        WCF_DOUBLE = wcfDouble;
        WCF_STRING = wcfString;

        // Create a namespace
        StdNamespace ns = new StdNamespace("wcf", stringLoader, loader);
        ns.addType(object);
        ns.addType(structure);
        ns.addType(type);
        ns.addType(property);
        ns.addType(namespace);
        ns.addType(wcfVoid);
        ns.addType(wcfBoolean);
        ns.addType(wcfNumber);
        ns.addType(wcfInteger);
        ns.addType(wcfLong);
        ns.addType(wcfFloat);
        ns.addType(wcfDouble);
        ns.addType(wcfString);

        // WCF is assigned before the XML load, so lookups through WCF during and after loading see
        // the bootstrap types.
        WCF = ns;

        // Load the XML-based types
        XmlTypeLoader typeLoader = new XmlTypeLoader(stringLoader, loader, basePath + "/types.xml", ns);
        // Reads type definitions from types.xml under the base path; the constant fields below are
        // only filled if those names were defined there.
        typeLoader.loadTypes();

        // Load some specific WCF types we want to have handy
        WCF_SPECIFIC_TIME_RANGE = (StdType) WCF.getType("SpecificTimeRange");
        WCF_LOCALE = (StdType) WCF.getType("Locale");
        WCF_RICH_TEXT = (StdType) WCF.getType("RichText");
        WCF_COLOR = (StdType) WCF.getType("Color");
        WCF_PALETTE_ENTRY = (StdType) WCF.getType("PaletteEntry");
        WCF_TIME_RANGE = (StdType) WCF.getType("TimeRange");
        WCF_ICON_REFERENCE = (StdType) WCF.getType("IconReference");
        WCF_IMAGE_REFERENCE = (StdType) WCF.getType("ImageReference");
        WCF_VIEW_REFERENCE = (StdType) WCF.getType("ViewReference");
        WCF_ASSOCIATION_REFERENCE = (StdType) WCF.getType("AssociationReference");
        WCF_FUNCTION_REFERENCE = (StdType) WCF.getType("FunctionReference");
        WCF_DATE = (StdType) WCF.getType("Date");
        WCF_LIST = (StdType) WCF.getType("List");
        WCF_DATA_OBJECT = (StdType) WCF.getType("DataObject");
        WCF_WRITABLE_DATA_OBJECT = (StdType) WCF.getType("WritableDataObject");
        WCF_OBSERVATION = (StdType) WCF.getType("Observation");
        WCF_OBSERVATION_VALUE = (StdType) WCF.getType("ObservationValue");
        WCF_METRIC = (StdType) WCF.getType("Metric");
        WCF_METRIC_VALUE = (StdType) WCF.getType("MetricValue");
        WCF_METRICS_MODEL = (StdType) WCF.getType("MetricsModel");
        WCF_METRICS_MODEL_ENTRY = (StdType) WCF.getType("MetricsModelEntry");
        WCF_UNIT = (StdType) WCF.getType("Unit");
        WCF_UNIT_CONVERSION = (StdType) WCF.getType("UnitConversion");
        WCF_BOUND = (StdType) WCF.getType("Bound");
        WCF_THRESHOLD_VALUE = (StdType) WCF.getType("ThresholdValue");
        WCF_COUNT = (StdType) WCF.getType("Count");
        WCF_ENUM = (StdType) WCF.getType("Enum");
        WCF_ENUM_OBSERVATION = (StdType) WCF.getType("EnumObservation");
        WCF_ENUM_OBSERVATION_VALUE = (StdType) WCF.getType("EnumObservationValue");
        WCF_STRINGLIST_OBSERVATION = (StdType) WCF.getType("StringListObservation");
        WCF_STRINGLIST_OBSERVATION_VALUE = (StdType) WCF.getType("StringListObservationValue");
        WCF_PAGE_NUMBER = (StdType) WCF.getType("PageNumber");

        // This check runs only when assertions are enabled; without them a missing DataObject goes
        // unreported here and staticInstances gets a null value type.
        assert WCF_DATA_OBJECT != null : "Type not found: DataObject";

        // Add the staticInstances property now that DataObject is available
        type.addProperty(new StdProperty(property, type, "staticInstances", WCF_DATA_OBJECT, true, false));

        // Units come from a separate "units" definition set, loaded through the same class loader
        // after the core namespace is complete.
        UNITS = XmlTypeLoader.loadTypes("units", loader);
    }
}
