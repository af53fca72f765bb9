/*
 * Builds the core "wcf" type system once, in a static initializer, then serves lookups of
 * namespaces and types. The initializer hand-builds the self-describing meta types and the base
 * structure and primitive types, since they must exist before anything can be read from
 * definitions. It then hands them to an XmlTypeLoader, loads the rest of the namespace, and reads
 * the remaining constants from it by name. A synchronized name-to-namespace map backs the lookup
 * methods. A lazily built map from Java instance class to WCF type backs the class-based lookups.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.StringLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder. Every constant is fixed in the static block, so the first touch of this
 * class runs the whole bootstrap and type loading.
 */
public class TypeRegistry {
    /**
     * Taken from the type loader after loadTypes, so it holds both the hand-built types and those
     * loaded by name.
     */
    public static final Namespace WCF;
	public static final Namespace UNITS;
	public static final Type WCF_OBJECT;
	public static final Type WCF_STRUCTURE;
	public static final Type WCF_TYPE;
	public static final Type WCF_PROPERTY;
	public static final Type WCF_NAMESPACE;
	public static final Type WCF_BOOLEAN;
	public static final Type WCF_INTEGER;
	public static final Type WCF_LONG;
	public static final Type WCF_FLOAT;
	public static final Type WCF_DOUBLE;
	public static final Type WCF_STRING;

	/**
	 * This constant and those below it are not built here. They are read from WCF by name after
	 * loading, so they depend on the loaded definitions.
	 */
	public static final Type WCF_NUMBER;
	public static final Type WCF_RICH_TEXT;
	public static final Type WCF_COLOR;
	public static final Type WCF_PALETTE_ENTRY;
	public static final Type WCF_TIME_RANGE;
	public static final Type WCF_ASSOCIATION_REFERENCE;
	public static final Type WCF_ICON_REFERENCE;
	public static final Type WCF_IMAGE_REFERENCE;
	public static final Type WCF_VIEW_REFERENCE;
	public static final Type WCF_FUNCTION_REFERENCE;
	public static final Type WCF_DATE;

	public static final Type WCF_DATA_OBJECT;
	public static final Type WCF_OBSERVATION;
	public static final Type WCF_OBSERVATION_VALUE;
	public static final Type WCF_METRIC;
	public static final Type WCF_METRIC_VALUE;
	public static final Type WCF_METRICS_MODEL;
	public static final Type WCF_METRICS_MODEL_ENTRY;
	public static final Type WCF_UNIT;
	public static final Type WCF_UNIT_CONVERSION;
	public static final Type WCF_BOUND;
	public static final Type WCF_THRESHOLD_VALUE;
	public static final Type WCF_COUNT;

	public static final Type WCF_ENUM;
	public static final Type WCF_ENUM_OBSERVATION;
	public static final Type WCF_ENUM_OBSERVATION_VALUE;
	public static final Type WCF_STRINGLIST_OBSERVATION;
	public static final Type WCF_STRINGLIST_OBSERVATION_VALUE;

	public static final Type WCF_PAGE_NUMBER;
	public static final Type WCF_LIST;

	private static final Log LOG = LogFactory.getLog(TypeRegistry.class);

	/**
	 * Wrapped as a synchronized map, and also guarded by the synchronized static methods that read
	 * and write it.
	 */
	private static final Map<String, Namespace> NAMESPACES = Collections.synchronizedMap(new HashMap<String, Namespace>());

	/**
	 * Written only by getCachedClassToWCFTypeMap, and only while it is null. It is never rebuilt,
	 * so it reflects the types of WCF at the first class lookup.
	 */
	private static volatile Map<Class<?>, Type> cachedClassToWCFTypeMap;

	static {
		// The context class loader is passed to every type and loader below, so instance classes
		// and resources resolve against the calling thread's loader.
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		final XmlTypeLoader typeLoader = new XmlTypeLoader("wcf", loader);
		final StringLoader stringLoader = typeLoader.getStringLoader();

		// The meta types are built with the short constructor, before any Type exists to be their
		// type. Their type and supertype are set further down.
		final StdType metaObject = new StdType("wcf", "MetaObject", stringLoader, loader);
		final StdType object = new StdType(metaObject, "wcf", "Object", null, Object.class, stringLoader, loader);
		final StdType metaStructure = new StdType("wcf", "MetaStructure", stringLoader, loader);
		final StdType structure = new StdType(metaStructure, "wcf", "Structure", object, DataObject.class, stringLoader,
				loader);
		final StdType metaType = new StdType("wcf", "MetaType", stringLoader, loader);
		final StdType type = new StdType(metaType, "wcf", "Type", structure, StdType.class, stringLoader, loader);

		/**
		 * bootstrap hell here...
		 */
		metaObject.setType(type);
		// This closes the cycle. The meta types are instances of Type, and MetaObject sits under
		// Type, so Type describes itself.
		metaObject.setSuperType(type);
		metaStructure.setType(type);
		metaStructure.setSuperType(metaObject);
		metaType.setType(type);
		metaType.setSuperType(metaStructure);

		// Property and Namespace are structures, so their meta types extend MetaStructure. The
		// primitives below extend Object, and their meta types extend MetaObject.
		final StdType property = createType("Property", structure, metaStructure, type, loader, stringLoader, StdProperty.class);
		final StdType namespace = createType("Namespace", structure, metaStructure, type, loader, stringLoader, Namespace.class);

		final StdType wcfBoolean = createType("Boolean", object, metaObject, type, loader, stringLoader, Boolean.class);
		final StdType wcfInteger = createType("Integer", object, metaObject, type, loader, stringLoader, Integer.class);
		final StdType wcfLong = createType("Long", object, metaObject, type, loader, stringLoader, Long.class);
		final StdType wcfFloat = createType("Float", object, metaObject, type, loader, stringLoader, Float.class);
		final StdType wcfDouble = createType("Double", object, metaObject, type, loader, stringLoader, Double.class);
		final StdType wcfString = createType("String", object, metaObject, type, loader, stringLoader, String.class);

		// Declared on MetaStructure, so the "reloadable" annotation used on Type and Namespace
		// below has a declared property.
		metaStructure.addProperty(new StdProperty(property, metaStructure, "reloadable", wcfBoolean, false, false));

		/**
		 * properties for the Type structure
		 */
		type.addProperty(new StdProperty(property, type, "uniqueId", wcfString, false, false));
		// In the calls that follow, collection-valued properties ("properties", "types",
		// "staticInstances") pass true in the first flag. Those pointing at another type or
		// namespace ("supertype", "namespace", "valueType") pass true in the second.
		type.addProperty(new StdProperty(property, type, "name", wcfString, false, false));
		type.addProperty(new StdProperty(property, type, "description", wcfString, false, false));
		type.addProperty(new StdProperty(property, type, "properties", property, true, false));
		type.addProperty(new StdProperty(property, type, "private", wcfBoolean, false, false));
		type.addProperty(new StdProperty(property, type, "enumeration", wcfBoolean, false, false));
		type.addProperty(new StdProperty(property, type, "supertype", type, false, true));
		type.addProperty(new StdProperty(property, type, "namespace", namespace, false, true));
		type.addProperty(new StdProperty(property, type, "instanceClass", wcfString, false, false));
		// Marks Type as reloadable through the property just declared on MetaStructure.
		type.setAnnotation("reloadable", Boolean.TRUE);

		/**
		 * properties for the Property structure
		 */
		property.addProperty(new StdProperty(property, property, "uniqueId", wcfString, false, false));
		property.addProperty(new StdProperty(property, property, "name", wcfString, false, false));
		property.addProperty(new StdProperty(property, property, "description", wcfString, false, false));
		property.addProperty(new StdProperty(property, property, "valueType", type, false, true));
		property.addProperty(new StdProperty(property, property, "many", wcfBoolean, false, false));
		property.addProperty(new StdProperty(property, property, "reference", wcfBoolean, false, false));
		property.addProperty(new StdProperty(property, property, "localizable", wcfBoolean, false, false));
		property.addProperty(new StdProperty(property, property, "private", wcfBoolean, false, false));
		property.addProperty(new StdProperty(property, property, "identity", wcfBoolean, false, false));
		property.addProperty(new StdProperty(property, property, "defaultValue", object, false, false));
		// Built separately so it can be marked private before being added. Its value type is
		// Object, so any value fits.
		final StdProperty propertyEditorOptions = new StdProperty(property, property, "editorOptions", object, false, false);
		propertyEditorOptions.setAnnotation("private", Boolean.TRUE);
		property.addProperty(propertyEditorOptions);

		/**
		 * properties for the Type structure
		 */
		final StdProperty editorProperty = new StdProperty(property, type, "editor", wcfString, false, false);
		// Type's "editor" property is added only after Property has its own properties. It is
		// private, like editorOptions.
		editorProperty.setAnnotation("private", Boolean.TRUE);
		type.addProperty(editorProperty);

		/**
		 * properties for the Namespace structure
		 */
		namespace.addProperty(new StdProperty(property, namespace, "uniqueId", wcfString, false, false));
		namespace.addProperty(new StdProperty(property, namespace, "name", wcfString, false, false));
		namespace.addProperty(new StdProperty(property, namespace, "description", wcfString, false, false));
		namespace.addProperty(new StdProperty(property, namespace, "types", type, true, false));
		namespace.setAnnotation("reloadable", Boolean.TRUE);

		// Editors are named by class-name strings, not class references, so this module needs no
		// compile-time link to the portal classes.
		type.setAnnotation("editor", "com.raldaro.wcf.portal.editors.type.DataObjectTypeEditor");
		property.setAnnotation("editor", "com.raldaro.wcf.portal.editors.type.DataObjectPropertyEditor");

		wcfBoolean.setAnnotation("editor", "com.raldaro.wcf.portal.editors.type.BooleanEditor");
		wcfInteger.setAnnotation("editor", "com.raldaro.wcf.portal.editors.type.IntegerEditor");
		wcfLong.setAnnotation("editor", "com.raldaro.wcf.portal.editors.type.LongEditor");
		wcfDouble.setAnnotation("editor", "com.raldaro.wcf.portal.editors.type.DoubleEditor");
		wcfString.setAnnotation("editor", "com.raldaro.wcf.portal.editors.type.StringEditor");

		// Assigned before any loading, so the constants for the hand-built types are set whatever
		// the XML contains.
		WCF_OBJECT = object;
		WCF_STRUCTURE = structure;
		WCF_TYPE = type;
		WCF_PROPERTY = property;
		WCF_NAMESPACE = namespace;
		WCF_BOOLEAN = wcfBoolean;
		WCF_INTEGER = wcfInteger;
		WCF_LONG = wcfLong;
		WCF_FLOAT = wcfFloat;
		WCF_DOUBLE = wcfDouble;
		WCF_STRING = wcfString;

		// Each hand-built type is handed to the loader before loadTypes runs.
		typeLoader.addType(object);
		typeLoader.addType(structure);
		typeLoader.addType(type);
		typeLoader.addType(property);
		typeLoader.addType(namespace);
		typeLoader.addType(wcfBoolean);
		typeLoader.addType(wcfInteger);
		typeLoader.addType(wcfLong);
		typeLoader.addType(wcfFloat);
		typeLoader.addType(wcfDouble);
		typeLoader.addType(wcfString);

		// Must follow the addType calls and precede the getNamespace and getType lookups below.
		typeLoader.loadTypes();

		WCF = typeLoader.getNamespace();

		// Looked up by plain name within WCF, for example "Number" rather than "wcf:Number".
		WCF_NUMBER = WCF.getType("Number");

		WCF_RICH_TEXT = WCF.getType("RichText");

		WCF_COLOR = WCF.getType("Color");

		WCF_PALETTE_ENTRY = WCF.getType("PaletteEntry");

		WCF_TIME_RANGE = WCF.getType("TimeRange");

		WCF_ICON_REFERENCE = WCF.getType("IconReference");

		WCF_IMAGE_REFERENCE = WCF.getType("ImageReference");

		WCF_VIEW_REFERENCE = WCF.getType("ViewReference");

		WCF_FUNCTION_REFERENCE = WCF.getType("FunctionReference");

		WCF_ASSOCIATION_REFERENCE = WCF.getType("AssociationReference");

		WCF_DATE = WCF.getType("Date");

		WCF_LIST = WCF.getType("List");

		WCF_DATA_OBJECT = WCF.getType("DataObject");

		WCF_OBSERVATION = WCF.getType("Observation");

		WCF_OBSERVATION_VALUE = WCF.getType("ObservationValue");

		WCF_METRIC = WCF.getType("Metric");

		WCF_METRIC_VALUE = WCF.getType("MetricValue");

		WCF_METRICS_MODEL = WCF.getType("MetricsModel");

		WCF_METRICS_MODEL_ENTRY = WCF.getType("MetricsModelEntry");

		WCF_UNIT = WCF.getType("Unit");

		WCF_UNIT_CONVERSION = WCF.getType("UnitConversion");

		WCF_BOUND = WCF.getType("Bound");

		WCF_THRESHOLD_VALUE = WCF.getType("ThresholdValue");

		WCF_COUNT = WCF.getType("Count");

		WCF_ENUM = WCF.getType("Enum");

		WCF_ENUM_OBSERVATION = WCF.getType("EnumObservation");

		WCF_ENUM_OBSERVATION_VALUE = WCF.getType("EnumObservationValue");

		WCF_STRINGLIST_OBSERVATION = WCF.getType("StringListObservation");

		WCF_STRINGLIST_OBSERVATION_VALUE = WCF.getType("StringListObservationValue");

		WCF_PAGE_NUMBER = WCF.getType("PageNumber");

		/**
		 * now that we have DataObject, we can add a static instances property
		 * to Type
		 */
		assert WCF_DATA_OBJECT != null : "Type not found: DataObject";
		// Added last because its value type, DataObject, only exists once the XML types are
		// loaded. The assert above runs only with assertions enabled.
		type.addProperty(new StdProperty(property, type, "staticInstances", WCF_DATA_OBJECT, true, false));

		// A second namespace, "units", loaded through the static loader call with the same class
		// loader.
		UNITS = XmlTypeLoader.loadTypes("units", loader);
	}

	/**
	 * Private constructor, so the class is never instantiated.
	 */
	private TypeRegistry() {
	}

	/**
	 * Builds a pair: a type named "Meta" plus name, whose own type is Type, and the named type as
	 * an instance of it. For example, "Boolean" gives MetaBoolean under MetaObject with no
	 * instance class, and Boolean under Object with instance class Boolean.
	 */
	private static StdType createType(final String name, final StdType superType, final StdType metaSuperType,
			final StdType type, final ClassLoader loader, final StringLoader stringLoader, final Class<?> instanceClass) {
		final StdType meta = new StdType(type, "wcf", "Meta" + name, metaSuperType, null, stringLoader, loader);
		return new StdType(meta, "wcf", name, superType, instanceClass, stringLoader, loader);
	}

	@Nullable
	public static synchronized Namespace getNamespace(@NotNull String namespaceName) {
		// An exact name match is tried first. The legacy fallback runs only on a miss.
		Namespace namespace = NAMESPACES.get(namespaceName);
		// if a reference to the legacy namespace is repurposed as a new
		// namespace name, it will not be found, but should be found using the
		// new dot-separated name
		if (namespace == null && namespaceName.startsWith("wcf_")) {
			// Every underscore is replaced, not just the first. For example, "wcf_units" is
			// retried as "wcf.units", and a hit logs a warning naming both forms.
			String newName = namespaceName.replace('_', '.');
			namespace = NAMESPACES.get(newName);
			if (namespace != null)
				LOG.warn("Reference to legacy namespace \"" + namespaceName + "\" should be changed to \"" + newName + '"');
		}
		// Null when neither form is registered.
		return namespace;
	}

	public static synchronized void addNamespace(@NotNull Namespace namespace) {
		// Keyed by the namespace's own name. Adding a namespace whose name is already present
		// replaces the earlier entry.
		NAMESPACES.put(namespace.getName(), namespace);
	}

	public static synchronized void removeNamespace(@NotNull String namespaceName) {
		NAMESPACES.remove(namespaceName);
	}

	@NotNull
	public static synchronized List<Namespace> getNamespaces() {
		// A copy, so callers can iterate or change it without holding the registry lock.
		return new ArrayList<Namespace>(NAMESPACES.values());
	}

	@Nullable
	public static Type getType(@NotNull String namespace, @NotNull String name) {
		Namespace ns = getNamespace(namespace);
		// Null when the namespace is unknown. Otherwise the result is whatever the namespace
		// returns for the name.
		return (ns == null) ? null : ns.getType(name);
	}

	/**
	 * Looks up the type by the given qualified name (namespace:name)
	 * 
	 * @param qualifiedName
	 *            the qualified name (namespace:name)
	 * @return the type
	 */
	@Nullable
	public static Type getType(@NotNull String qualifiedName) {
		// Splits at the first colon only. For example, "wcf:Color" gives namespace "wcf" and name
		// "Color", while "a:b:c" gives "a" and "b:c".
		int index = qualifiedName.indexOf(':');
		// A name with no colon is rejected outright rather than returning null.
		if (index == -1)
			throw new IllegalArgumentException("Cannot parse qualifiedName value: " + qualifiedName);
		String namespace = qualifiedName.substring(0, index);
		String typeName = qualifiedName.substring(index + 1);
		// Goes through getNamespace, so legacy underscore names resolve here as well.
		Namespace ns = getNamespace(namespace);
		return (ns == null) ? null : ns.getType(typeName);
	}

	@Nullable
	public static Collection<Type> getTypes(@NotNull String namespace) {
		Namespace ns = getNamespace(namespace);
		// Null for an unknown namespace, as distinct from an empty collection.
		return (ns == null) ? null : ns.getTypes();
	}

	@Nullable
	public static Type getWCFTypeForClass(@NotNull Class<?> instanceClass) {
		Map<Class<?>, Type> classToWCFTypeMap = getCachedClassToWCFTypeMap();

		// Exact match only. A subclass of a mapped class returns null here.
		return classToWCFTypeMap.get(instanceClass);
	}

	@Nullable
	public static Type getWCFTypeForClassOrSuperclass(@Nullable Class<?> instanceClass) {
		// A null input ends the recursion once getSuperclass runs past the top of a hierarchy or
		// an interface.
		if (instanceClass == null)
			return null;

		Map<Class<?>, Type> classToWCFTypeMap = getCachedClassToWCFTypeMap();

		// The exact class is tried first, then each directly implemented interface in
		// getInterfaces order. Each interface is searched depth-first through its own
		// super-interfaces, and only then the superclass chain.
		Type lookupType = classToWCFTypeMap.get(instanceClass);
		if (lookupType != null)
			return lookupType;

		Class<?>[] interfaces = instanceClass.getInterfaces();
		for (Class<?> iface : interfaces) {
			// The first interface subtree with a mapping wins, even if the superclass maps closer.
			lookupType = getWCFTypeForClassOrSuperclass(iface);
			if (lookupType != null)
				return lookupType;
		}

		// Interfaces reach this with a null superclass, which ends their branch.
		return getWCFTypeForClassOrSuperclass(instanceClass.getSuperclass());
	}

	@NotNull
	private static Map<Class<?>, Type> getCachedClassToWCFTypeMap() {
		// Built only from the types of WCF, so types in other registered namespaces are not found
		// by class.
		if (cachedClassToWCFTypeMap == null) {
			Collection<Type> wcfTypes = WCF.getTypes();

			Map<Class<?>, Type> typeMap = new HashMap<Class<?>, Type>();
			// If two types share an instance class, the one iterated later overwrites the earlier.
			for (Type wcfType : wcfTypes)
				typeMap.put(wcfType.getInstanceClass(), wcfType);

			// The map is filled completely before being published to the volatile field, so
			// readers never see a partly built map.
			cachedClassToWCFTypeMap = typeMap;
		}

		return cachedClassToWCFTypeMap;
	}
}
