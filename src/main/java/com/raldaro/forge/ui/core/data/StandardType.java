/*
 * Builds the built-in type system when the class loads, and implements a named type whose own
 * description as an object comes from a paired meta type. The static block creates the root, forge
 * and lang namespaces and hand-wires the Object, Structure, TypeDescriptor, Type and Metatype
 * chain. It then declares the value, member, collection, function and enum types with their
 * properties, methods and events; each step depends on constants made before it. Each type merges
 * its declared members with its super type's into cached lists and tracks subtypes through weak
 * references so cache resets can spread down the tree. Reading a property of a type asks the meta
 * type for the Property, then answers from fields, a string bundle, the values map, the super type
 * or the property default.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.Accessor;
import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Event;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Storable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.TypeMember;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.util.BaseEventEmitter;
import com.raldaro.forge.datasupport.util.ObjectUtils;

import java.awt.Color;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ReferenceIdentityMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardType extends BaseEventEmitter implements Type {

    public static final SimpleNamespace ROOT;
    public static final SimpleNamespace FORGE;
    public static final SimpleNamespace LANG;

    public static final StandardType OBJECT;
    public static final StandardType STRUCTURE;
    public static final StandardType TYPE_DESCRIPTOR;
    public static final StandardType TYPE;
    public static final StandardType METATYPE;

    public static final StandardType VOID;
    public static final StandardType BOOLEAN;
    public static final StandardType NUMBER;
    public static final StandardType INTEGER;
    public static final StandardType LONG;
    public static final StandardType FLOAT;
    public static final StandardType DOUBLE;
    public static final StandardType STRING;
    public static final StandardType NULL;

    public static final StandardType UNKNOWN;

    public static final StandardType BLOCK_RICH_TEXT;

    public static final StandardType TEMPLATE;
    public static final StandardType DATE;
    public static final StandardType LOCALE;
    public static final StandardType COLOR;
    public static final StandardType STRING_BUNDLE;

    public static final StandardType PROPERTY;
    public static final StandardType METHOD;
    public static final StandardType EVENT;
    public static final StandardType PARAMETER;
    public static final StandardType PROPERTY_ACCESSOR;
    public static final StandardType TYPE_PROPERTY;
    public static final StandardType PROPERTY_PROPERTY;
    public static final StandardType NAMESPACE;

    public static final StandardType LIST;
    public static final TupleType TUPLE;
    public static final StandardType SET;
    public static final StandardType MAP;
    public static final StandardType FUNCTION;

    public static final StandardType TIME_RANGE;
    public static final StandardType WRITABLE;
    public static final StandardType STORABLE;

    public static final StandardType KEYED_OBJECT;
    public static final StandardType ENUM;
    public static final StandardType PROPERTY_ACCESS;
    public static final StandardType METHOD_ACCESS;
    public static final StandardType OBJECT_ACCESS;
    public static final StandardType OBJECT_STATE;

    public static final StandardType THROWABLE;

    public static final Type OBJECT_LIST;
    public static final Type NULLABLE_OBJECT_LIST;
    public static final Type INTEGER_LIST;
    public static final Type STRING_LIST;
    public static final Type STRUCTURE_LIST;
    public static final Type TYPE_LIST;
    public static final Type PROPERTY_LIST;
    public static final Type METHOD_LIST;
    public static final Type EVENT_LIST;
    public static final Type PARAMETER_LIST;
    public static final Type NAMESPACE_LIST;
    public static final Type KEYED_OBJECT_LIST;
    public static final Type STRING_OBJECT_MAP;

    public static final DataList<Structure> EMPTY_STRUCTURE_LIST;
    public static final DataList<Type> EMPTY_TYPE_LIST;
    public static final DataList<Property> EMPTY_PROPERTY_LIST;
    public static final DataList<Method> EMPTY_METHOD_LIST;
    public static final DataList<Event> EMPTY_EVENT_LIST;

    public static final KeyedObject READ_ONLY;
    public static final KeyedObject WRITE_ONLY;
    public static final KeyedObject READ_WRITE;
    public static final KeyedObject PROTECTED;

    public static final KeyedObject METHOD_PUBLIC;
    public static final KeyedObject METHOD_PROTECTED;
    public static final KeyedObject METHOD_PRIVATE;

    public static final KeyedObject OBJECT_PUBLIC;
    public static final KeyedObject OBJECT_PRIVATE;

    static {
        // The constructor installs this object as the registry implementation. Its getRoot reads
        // ROOT when called rather than when built, so ROOT being unassigned at this point is not a
        // problem.
        new NameRegistryImpl(); // Does its own initialization

        // Uses the same self-installing pattern to put ObjectUtilsImpl in place, so object-to-type
        // lookups go through TypeUtils.
        new ObjectUtilsImpl(); // Does its own initialization

        // Each namespace keeps this class loader, and getInstanceClass later resolves class names
        // through namespace.getClassLoader().
        ClassLoader classLoader = StandardType.class.getClassLoader();

        ROOT = new SimpleNamespace(classLoader);
        FORGE = new SimpleNamespace("forge", ROOT, classLoader);
        LANG = new SimpleNamespace("lang", FORGE, classLoader);
        // Namespaces are created with their parent and then added as children, so ROOT holds FORGE
        // and FORGE holds LANG.
        ROOT.addObject(FORGE);
        FORGE.addObject(LANG);

        // The bootstrap types below share this one bundle. Types built with the public
        // constructors instead look up their bundle through namespace.getObject("STRING_BUNDLE").
        StringBundle stringBundle = new ReadOnlyStringBundle("META-INF/namespace/forge/lang/strings", LANG);

        LANG.addObject(stringBundle);

        // The bootstrap types use the private and protected constructors, which neither build a
        // meta type nor register with the super type. As a result, Structure, TypeDescriptor, Type
        // and Metatype do not appear in their super types' subtype lists. Each meta type starts
        // with a null type and a null super type, because METATYPE, which every meta type needs as
        // its type, does not exist yet.
        StandardType metaObject = new StandardType("MetaObject");
        OBJECT = new StandardType("Object", LANG, metaObject, null, null, Object.class, stringBundle);
        StandardType metaStructure = new StandardType("MetaStructure");
        STRUCTURE = new StandardType("Structure", LANG, metaStructure, null, OBJECT, Structure.class, stringBundle);
        StandardType metaTypeDescriptor = new StandardType("MetaTypeDescriptor");
        TYPE_DESCRIPTOR = new StandardType("TypeDescriptor", LANG, metaTypeDescriptor, null, STRUCTURE, Type.class, stringBundle);
        StandardType metaType = new StandardType("MetaType");
        TYPE = new StandardType("Type", LANG, metaType, null, TYPE_DESCRIPTOR, Type.class, stringBundle);
        StandardType metaMetatype = new StandardType("MetaMetatype");
        METATYPE = new StandardType("Metatype", LANG, metaMetatype, null, TYPE_DESCRIPTOR, Type.class, stringBundle);

        // Meta types mirror the instance hierarchy one level up: MetaStructure extends MetaObject
        // just as Structure extends Object, and MetaObject extends Type, so every meta type is
        // itself a Type. Every meta type, MetaMetatype included, is an instance of Metatype. This
        // wiring has to come before the public constructors are used, because they call
        // buildMetaType, which reads superType.getType().
        metaObject.setType(METATYPE);
        metaObject.setSuperType(TYPE);
        metaStructure.setType(METATYPE);
        metaStructure.setSuperType(metaObject);
        metaTypeDescriptor.setType(METATYPE);
        metaTypeDescriptor.setSuperType(metaStructure);
        metaType.setType(METATYPE);
        metaType.setSuperType(metaTypeDescriptor);
        metaMetatype.setType(METATYPE);
        metaMetatype.setSuperType(metaTypeDescriptor);

        // From here on, types use the public constructors, so each one gets its own meta type and
        // registers with its super type. For Integer, buildMetaType makes "MetaInteger" with
        // NUMBER.getType(), that is MetaNumber, as super type; MetaNumber's super type is
        // MetaObject.
        VOID = new StandardType("Void", LANG, OBJECT, void.class);
        BOOLEAN = new StandardType("Boolean", LANG, OBJECT, Boolean.class);
        NUMBER = new StandardType("Number", LANG, OBJECT, Number.class);
        INTEGER = new StandardType("Integer", LANG, NUMBER, Integer.class);
        LONG = new StandardType("Long", LANG, NUMBER, Long.class);
        FLOAT = new StandardType("Float", LANG, NUMBER, Float.class);
        DOUBLE = new StandardType("Double", LANG, NUMBER, Double.class);
        STRING = new StandardType("String", LANG, OBJECT, String.class);
        // NULL and UNKNOWN both report Object.class as their instance class. isAssignableFrom
        // treats NULL as assignable to every type.
        NULL = new StandardType("Null", LANG, OBJECT, Object.class);
        UNKNOWN = new StandardType("Unknown", LANG, OBJECT, Object.class);

        BLOCK_RICH_TEXT = new StandardType("BlockRichText", LANG, OBJECT, BlockRichText.class);

        THROWABLE =  new StandardType("Throwable", LANG, OBJECT, Throwable.class);

        // Common super type of Property, Method and Event. It stays a local variable and is added
        // to LANG further down.
        StandardType typeMember = new StandardType("TypeMember", LANG, STRUCTURE, TypeMember.class);

        PROPERTY = new StandardType("Property", LANG, typeMember, Property.class);
        METHOD = new StandardType("Method", LANG, typeMember, Method.class);
        EVENT = new StandardType("Event", LANG, typeMember, Event.class);

        PARAMETER = new StandardType("Parameter", LANG, STRUCTURE, Parameter.class);
        PROPERTY_ACCESSOR = new StandardType("PropertyAccessor", LANG, STRUCTURE, Accessor.class);
        NAMESPACE = new StandardType("Namespace", LANG, STRUCTURE, Namespace.class);

        // The List parameter is created now but attached to LIST only after TYPE_LIST exists.
        TypeParameter listE = new TypeParameter("E");

        // LIST is created without type parameters, because wrapping them needs TYPE_LIST, and
        // TYPE_LIST is itself built by LIST.construct. While typeParameters is still null,
        // construct treats LIST as having one parameter.
        LIST = new StandardType("List", LANG, OBJECT, DataList.class);

        // This argument instance is reused wherever an Integer argument is needed. construct
        // caches by argument identity, so reusing the instance returns the same constructed type,
        // while every new TypeArgument builds a new one.
        TypeArgument intArgument = new TypeArgument(INTEGER);

        OBJECT_LIST = LIST.construct(new TypeArgument(OBJECT));
        NULLABLE_OBJECT_LIST = LIST.construct(new TypeArgument(OBJECT, true));
        INTEGER_LIST = LIST.construct(intArgument);
        STRING_LIST = LIST.construct(new TypeArgument(STRING));
        STRUCTURE_LIST = LIST.construct(new TypeArgument(STRUCTURE));
        TYPE_LIST = LIST.construct(new TypeArgument(TYPE));
        PROPERTY_LIST = LIST.construct(new TypeArgument(PROPERTY));
        EVENT_LIST = LIST.construct(new TypeArgument(EVENT));
        METHOD_LIST = LIST.construct(new TypeArgument(METHOD));
        PARAMETER_LIST =  LIST.construct(new TypeArgument(PARAMETER));
        NAMESPACE_LIST =  LIST.construct(new TypeArgument(NAMESPACE));

        // Now that TYPE_LIST exists, LIST gets its real one-element parameter list.
        LIST.typeParameters = new DataListUtils.FromArray<Type>(TYPE_LIST, listE);

        // These need the constructed list types above. getTypeParameters, getProperties and
        // similar getters fall back to them when nothing is declared.
        EMPTY_STRUCTURE_LIST = new DataListUtils.EmptyDataList<Structure>(STRUCTURE_LIST);
        EMPTY_TYPE_LIST = new DataListUtils.EmptyDataList<Type>(TYPE_LIST);
        EMPTY_PROPERTY_LIST = new DataListUtils.EmptyDataList<Property>(PROPERTY_LIST);
        EMPTY_METHOD_LIST = new DataListUtils.EmptyDataList<Method>(METHOD_LIST);
        EMPTY_EVENT_LIST = new DataListUtils.EmptyDataList<Event>(EVENT_LIST);

        // TUPLE must exist before the Function parameter P is created with it.
        TUPLE = new TupleType();

        TypeParameter setE = new TypeParameter("E");
        // This constructor wraps the varargs with fromArray(TYPE_LIST, ...), which is why SET, MAP
        // and FUNCTION are built only after TYPE_LIST.
        SET = new StandardType("Set", LANG, OBJECT, Set.class, setE);

        TypeParameter mapK = new TypeParameter("K");
        TypeParameter mapV = new TypeParameter("V");
        MAP = new StandardType("Map", LANG, OBJECT, Map.class, mapK, mapV);
        // MAP has two parameters, so construct does not cache this result; each call builds a new
        // ConstructedType.
        STRING_OBJECT_MAP = MAP.construct(new TypeArgument(STRING), new TypeArgument(OBJECT));

        TypeParameter functionP = new TypeParameter("P", TUPLE, true);
        TypeParameter functionR = new TypeParameter("R");
        FUNCTION = new StandardType("Function", LANG, OBJECT, Function.class, functionP, functionR);

        KEYED_OBJECT = new StandardType("KeyedObject", LANG, STRUCTURE, KeyedObject.class);
        // Built right after KEYED_OBJECT, because it needs that type as its argument.
        KEYED_OBJECT_LIST = LIST.construct(new TypeArgument(KEYED_OBJECT));

        // ENUM and the access enums share KeyedObject as instance class. They differ in their
        // place in the hierarchy and in their static instances.
        ENUM = new StandardType("Enum", LANG, KEYED_OBJECT, KeyedObject.class);
        PROPERTY_ACCESS = new StandardType("PropertyAccess", LANG, ENUM, KeyedObject.class);
        METHOD_ACCESS = new StandardType("MethodAccess", LANG, ENUM, KeyedObject.class);
        OBJECT_ACCESS = new StandardType("ObjectAccess", LANG, ENUM, KeyedObject.class);

        // TypeProperty and PropertyProperty are Property subtypes. They are passed as the first
        // StandardProperty argument for the properties of types and of properties below, and they
        // later receive their own inherited and synthetic properties.
        TYPE_PROPERTY = new StandardType("TypeProperty", LANG, PROPERTY, Property.class);
        // Puts a declaredProperties property on TypeDescriptor's meta type, with TypeProperty
        // items; the next statement does the same on Property's meta type with PropertyProperty
        // items. Both need the two types created just before them.
        metaTypeDescriptor.addProperty(new StandardProperty("declaredProperties", LIST.construct(new TypeArgument(TYPE_PROPERTY))));
        PROPERTY_PROPERTY = new StandardType("PropertyProperty", LANG, PROPERTY, Property.class);
        PROPERTY.getType().addProperty(new StandardProperty("declaredProperties", LIST.construct(new TypeArgument(PROPERTY_PROPERTY))));

        // Registration in LANG. The loop at the end of this block makes every StandardType
        // registered here public. NULL, UNKNOWN and THROWABLE are not added, so that loop does not
        // touch them.
        LANG.addObject(OBJECT);
        LANG.addObject(STRUCTURE);
        LANG.addObject(TYPE_DESCRIPTOR);
        LANG.addObject(TYPE);
        LANG.addObject(METATYPE);

        LANG.addObject(VOID);
        LANG.addObject(BOOLEAN);
        LANG.addObject(NUMBER);
        LANG.addObject(INTEGER);
        LANG.addObject(LONG);
        LANG.addObject(FLOAT);
        LANG.addObject(DOUBLE);
        LANG.addObject(STRING);

        LANG.addObject(BLOCK_RICH_TEXT);

        LANG.addObject(typeMember);
        LANG.addObject(PROPERTY);
        LANG.addObject(METHOD);
        LANG.addObject(EVENT);

        LANG.addObject(PARAMETER);
        LANG.addObject(PROPERTY_ACCESSOR);
        LANG.addObject(TYPE_PROPERTY);
        LANG.addObject(PROPERTY_PROPERTY);
        LANG.addObject(NAMESPACE);

        LANG.addObject(LIST);
        LANG.addObject(TUPLE);
        LANG.addObject(SET);
        LANG.addObject(MAP);
        LANG.addObject(FUNCTION);

        LANG.addObject(KEYED_OBJECT);
        LANG.addObject(ENUM);
        LANG.addObject(PROPERTY_ACCESS);
        LANG.addObject(METHOD_ACCESS);
        LANG.addObject(OBJECT_ACCESS);

        // Each of these types is added to LANG right where it is built. STORABLE must follow
        // WRITABLE, since it extends it.
        DATE = new StandardType("Date", LANG, OBJECT, Date.class);
        LANG.addObject(DATE);
        LOCALE = new StandardType("Locale", LANG, OBJECT, Locale.class);
        LANG.addObject(LOCALE);
        COLOR = new StandardType("Color", LANG, OBJECT, Color.class);
        LANG.addObject(COLOR);
        STRING_BUNDLE = new StandardType("StringBundle", LANG, OBJECT, StringBundle.class);
        LANG.addObject(STRING_BUNDLE);
        TEMPLATE = new StandardType("Template", LANG, OBJECT, Template.class);
        LANG.addObject(TEMPLATE);

        TIME_RANGE = new StandardType("TimeRange", LANG, STRUCTURE, TimeRange.class);
        LANG.addObject(TIME_RANGE);

        WRITABLE = new StandardType("Writable", LANG, STRUCTURE, Writable.class);
        LANG.addObject(WRITABLE);
        STORABLE = new StandardType("Storable", LANG, WRITABLE, Storable.class);
        LANG.addObject(STORABLE);

        OBJECT_STATE = new StandardType("ObjectState", LANG, ENUM, KeyedObject.class);
        LANG.addObject(OBJECT_STATE);

        // String's only declared members are a length property and two methods that each take a
        // String.
        STRING.addProperty(new StandardProperty("length", INTEGER));
        STRING.addMethod(new StandardMethod("contains", BOOLEAN, false, new StandardParameter("s", STRING)));
        STRING.addMethod(new StandardMethod("containsIgnoreCase", BOOLEAN, false, new StandardParameter("s", STRING)));

        // TypeDescriptor's properties are what a type exposes when read as an object.
        // INTEGER.get("name") asks MetaInteger, whose lookup climbs MetaNumber, MetaObject and
        // Type to reach the "name" declared here; getImpl then returns the name field.
        TYPE_DESCRIPTOR.addProperty(new StandardProperty(TYPE_PROPERTY, "name", STRING));
        TYPE_DESCRIPTOR.addProperty(new StandardProperty(TYPE_PROPERTY, "namespace", NAMESPACE));
        // Some properties are kept in local variables so their flags can be set further down.
        StandardProperty typeResolvablePath = new StandardProperty(TYPE_PROPERTY, "resolvablePath", STRING);
        TYPE_DESCRIPTOR.addProperty(typeResolvablePath);
        TYPE_DESCRIPTOR.addProperty(new StandardProperty(TYPE_PROPERTY, "instanceClass", STRING, true));
        StandardProperty typeProperties = new StandardProperty(TYPE_PROPERTY, "properties", PROPERTY_LIST);
        TYPE_DESCRIPTOR.addProperty(typeProperties);
        TYPE_DESCRIPTOR.addProperty(new StandardProperty(TYPE_PROPERTY, "declaredProperties", PROPERTY_LIST));
        StandardProperty typeMethods = new StandardProperty(TYPE_PROPERTY, "methods", METHOD_LIST);
        TYPE_DESCRIPTOR.addProperty(typeMethods);
        TYPE_DESCRIPTOR.addProperty(new StandardProperty(TYPE_PROPERTY, "declaredMethods", METHOD_LIST));
        StandardProperty typeEvents = new StandardProperty(TYPE_PROPERTY, "events", EVENT_LIST);
        TYPE_DESCRIPTOR.addProperty(typeEvents);
        TYPE_DESCRIPTOR.addProperty(new StandardProperty(TYPE_PROPERTY, "declaredEvents", EVENT_LIST));
        StandardProperty typeSubtypes = new StandardProperty(TYPE_PROPERTY, "subtypes", TYPE_LIST);
        TYPE_DESCRIPTOR.addProperty(typeSubtypes);
        TYPE_DESCRIPTOR.addMethod(new StandardMethod("isAssignableFrom", BOOLEAN, false, new StandardParameter("subType", TYPE_DESCRIPTOR)));
        TYPE_DESCRIPTOR.addMethod(new StandardMethod("isInstance", BOOLEAN, false, new StandardParameter("object", OBJECT, true)));

        // Type adds super type, abstract, access, imports, description, type parameters,
        // interfaces and static instances to TypeDescriptor. Metatype below redeclares superType
        // with Metatype as its value type and adds instanceType.
        StandardProperty typeSuperType = new StandardProperty(TYPE_PROPERTY, "superType", TYPE);
        TYPE.addProperty(typeSuperType);
        StandardProperty typeAbstract = new StandardProperty(TYPE_PROPERTY, "abstract", BOOLEAN);
        TYPE.addProperty(typeAbstract);
        StandardProperty typeAccess = new StandardProperty(TYPE_PROPERTY, "access", OBJECT_ACCESS);
        TYPE.addProperty(typeAccess);
        TYPE.addProperty(new StandardProperty(TYPE_PROPERTY, "imports", STRING_LIST, true));
        StandardProperty typeDescription = new StandardProperty(TYPE_PROPERTY, "description", BLOCK_RICH_TEXT, true);
        TYPE.addProperty(typeDescription);
        StandardProperty typeTypeParameters = new StandardProperty(TYPE_PROPERTY, "typeParameters", TYPE_LIST);
        TYPE.addProperty(typeTypeParameters);
        StandardProperty typeInterfaces = new StandardProperty(TYPE_PROPERTY, "interfaces", TYPE_LIST);
        TYPE.addProperty(typeInterfaces);
        TYPE.addProperty(new StandardProperty(TYPE_PROPERTY, "staticInstances", STRUCTURE_LIST));

        // newInstance is generic: its return type is its own parameter T, which is also listed in
        // the type-parameter list passed to StandardMethod.
        TypeParameter typeNewInstanceT = new TypeParameter("T");
        TYPE.addMethod(new StandardMethod("newInstance", typeNewInstanceT, false, DataListUtils.fromArray(TYPE_LIST, typeNewInstanceT)));

        StandardProperty metatypeSuperType = new StandardProperty(TYPE_PROPERTY, "superType", METATYPE);
        METATYPE.addProperty(metatypeSuperType);
        StandardProperty metatypeInstanceType = new StandardProperty(TYPE_PROPERTY, "instanceType", TYPE);
        METATYPE.addProperty(metatypeInstanceType);

        // The bootstrap meta types skipped the constructor step that records instanceType, so it
        // is set by hand here. For every other type, the public constructor stores it.
        metaObject.values = Collections.singletonMap("instanceType", (Object) OBJECT);
        metaStructure.values = Collections.singletonMap("instanceType", (Object) STRUCTURE);
        metaTypeDescriptor.values = Collections.singletonMap("instanceType", (Object) TYPE_DESCRIPTOR);
        metaType.values = Collections.singletonMap("instanceType", (Object) TYPE);
        metaMetatype.values = Collections.singletonMap("instanceType", (Object) METATYPE);

        // Property, Method and Event inherit name, description and deprecated through
        // getProperty's super-type lookup.
        typeMember.addProperty(new StandardProperty("name", STRING));
        StandardProperty typeMemberDescription = new StandardProperty("description", BLOCK_RICH_TEXT, true);
        typeMember.addProperty(typeMemberDescription);
        typeMember.addProperty(new StandardProperty("deprecated", BOOLEAN));

        // Property's own properties are created with PropertyProperty. Those kept in local
        // variables get flags such as reference or default values further down.
        StandardProperty propertyValueType = new StandardProperty(PROPERTY_PROPERTY, "valueType", TYPE_DESCRIPTOR);
        PROPERTY.addProperty(propertyValueType);
        PROPERTY.addProperty(new StandardProperty(PROPERTY_PROPERTY, "defaultValue", OBJECT, true));
        PROPERTY.addProperty(new StandardProperty(PROPERTY_PROPERTY, "nullable", BOOLEAN));
        StandardProperty propertyAccess = new StandardProperty(PROPERTY_PROPERTY, "access", PROPERTY_ACCESS);
        PROPERTY.addProperty(propertyAccess);
        PROPERTY.addProperty(new StandardProperty(PROPERTY_PROPERTY, "localized", BOOLEAN));
        PROPERTY.addProperty(new StandardProperty(PROPERTY_PROPERTY, "reference", BOOLEAN));
        PROPERTY.addProperty(new StandardProperty(PROPERTY_PROPERTY, "transient", BOOLEAN));
        PROPERTY.addProperty(new StandardProperty(PROPERTY_PROPERTY, "deprecated", BOOLEAN));
        StandardProperty propertyRequired = new StandardProperty(PROPERTY_PROPERTY, "required", BOOLEAN);
        // The required property is itself flagged as deprecated.
        propertyRequired.set("deprecated", Boolean.TRUE);
        PROPERTY.addProperty(propertyRequired);
        PROPERTY.addProperty(new StandardProperty(PROPERTY_PROPERTY, "getter", PROPERTY_ACCESSOR, true));
        PROPERTY.addProperty(new StandardProperty(PROPERTY_PROPERTY, "setter", PROPERTY_ACCESSOR, true));

        propertyValueType.set("reference", Boolean.TRUE);

        StandardProperty methodReturnType = new StandardProperty("returnType", TYPE_DESCRIPTOR);
        methodReturnType.set("reference", Boolean.TRUE);
        METHOD.addProperty(methodReturnType);
        METHOD.addProperty(new StandardProperty("returnNullable", BOOLEAN));
        METHOD.addProperty(new StandardProperty("abstract", BOOLEAN));
        METHOD.addProperty(new StandardProperty("typeParameters", TYPE_LIST));
        METHOD.addProperty(new StandardProperty("parameters", PARAMETER_LIST));
        StandardProperty methodAccess = new StandardProperty("access", METHOD_ACCESS);
        METHOD.addProperty(methodAccess);
        METHOD.addProperty(new StandardProperty("script", STRING, true));

        // Beyond the members inherited from TypeMember, an event declares only its parameters.
        EVENT.addProperty(new StandardProperty("parameters", PARAMETER_LIST));

        PARAMETER.addProperty(new StandardProperty("name", STRING));
        StandardProperty parameterValueType = new StandardProperty("valueType", TYPE_DESCRIPTOR);
        parameterValueType.set("reference", Boolean.TRUE);
        PARAMETER.addProperty(parameterValueType);
        PARAMETER.addProperty(new StandardProperty("nullable", BOOLEAN));

        NAMESPACE.addProperty(new StandardProperty("name", STRING));
        NAMESPACE.addProperty(new StandardProperty("namespace", NAMESPACE));
        // getObject returns a Structure looked up by key.
        NAMESPACE.addMethod(new StandardMethod("getObject", STRUCTURE, true, new StandardParameter("key", OBJECT)));

        // inherited defaults to TRUE on TypeProperty. getImpl checks it before falling back to the
        // super type's value. synthetic is set on the keyed properties that
        // createSyntheticProperty adds.
        StandardProperty typeInherited = new StandardProperty(PROPERTY_PROPERTY, "inherited", BOOLEAN);
        typeInherited.set("defaultValue", Boolean.TRUE);
        TYPE_PROPERTY.addProperty(typeInherited);
        TYPE_PROPERTY.addProperty(new StandardProperty(PROPERTY_PROPERTY, "synthetic", BOOLEAN));

        // PropertyProperty also gets an inherited property, but no default value is set here.
        PROPERTY_PROPERTY.addProperty(new StandardProperty(PROPERTY_PROPERTY, "inherited", BOOLEAN));

        // The remaining flags, each set on a property kept in a local variable above.
        metatypeSuperType.set("reference", Boolean.TRUE);
        metatypeInstanceType.set("reference", Boolean.TRUE);
        metatypeInstanceType.set("transient", Boolean.TRUE);

        // Marks abstract as not inherited.
        typeAbstract.set("inherited", Boolean.FALSE);
        typeDescription.set("localized", Boolean.TRUE);
        typeTypeParameters.set("reference", Boolean.TRUE);
        typeSuperType.set("reference", Boolean.TRUE);
        typeResolvablePath.set("transient", Boolean.TRUE);
        typeInterfaces.set("reference", Boolean.TRUE);
        typeProperties.set("transient", Boolean.TRUE);
        typeMethods.set("transient", Boolean.TRUE);
        typeEvents.set("transient", Boolean.TRUE);
        typeSubtypes.set("transient", Boolean.TRUE);
        typeMemberDescription.set("localized", Boolean.TRUE);

        // Set up lists

        LIST.addProperty(new StandardProperty("size", INTEGER));
        LIST.addProperty(new StandardProperty("empty", BOOLEAN));
        // List members use the list's own parameter E, so item types follow the list's type
        // argument. The callbacks below are Function types whose parameter is a Tuple of the
        // element and its Integer index.
        TypeArgument listEArg = new TypeArgument(listE);
        LIST.addMethod(new StandardMethod("add", BOOLEAN, false, new StandardParameter("item", listE)));
        LIST.addMethod(new StandardMethod("addAll", BOOLEAN, false, new StandardParameter("list", LIST.construct(listEArg))));

        // map is generic in U: f maps (E, Integer) to U, and the result is a List of U.
        TypeParameter listMapU = new TypeParameter("U");
        LIST.addMethod(
                new StandardMethod(
                        "map", LIST.construct(new TypeArgument(listMapU)), false,
                        DataListUtils.fromArray(TYPE_LIST, listMapU),
                        new StandardParameter("f", FUNCTION.construct(new TypeArgument(new TupleType(listEArg, intArgument)), new TypeArgument(listMapU)))
                )
        );

        // reduce carries an accumulator of type V: f maps (V, E, Integer) to V, starting from
        // initial.
        TypeParameter listReduceV = new TypeParameter("V");
        TypeArgument listReduceVArg = new TypeArgument(listReduceV);
        LIST.addMethod(
                new StandardMethod(
                        "reduce", listReduceV, true,
                        DataListUtils.fromArray(TYPE_LIST, listReduceV),
                        new StandardParameter("initial", listReduceV),
                        new StandardParameter("f", FUNCTION.construct(new TypeArgument(new TupleType(listReduceVArg, listEArg, intArgument)), listReduceVArg))
                )
        );

        // filter returns a List of E, using a predicate from (E, Integer) to Boolean; find,
        // anySatisfy and allSatisfy take the same predicate shape.
        LIST.addMethod(
                new StandardMethod(
                        "filter", LIST.construct(listEArg), false,
                        new StandardParameter("f", FUNCTION.construct(new TypeArgument(new TupleType(listEArg, intArgument)), new TypeArgument(BOOLEAN)))
                )
        );

        LIST.addMethod(
                new StandardMethod(
                        "find", listE, true,
                        new StandardParameter("f", FUNCTION.construct(new TypeArgument(new TupleType(listEArg, intArgument)), new TypeArgument(BOOLEAN)))
                )
        );

        LIST.addMethod(
                new StandardMethod(
                        "anySatisfy", LIST.construct(listEArg), false,
                        new StandardParameter("f", FUNCTION.construct(new TypeArgument(new TupleType(listEArg, intArgument)), new TypeArgument(BOOLEAN)))
                )
        );

        LIST.addMethod(
                new StandardMethod(
                        "allSatisfy", LIST.construct(listEArg), false,
                        new StandardParameter("f", FUNCTION.construct(new TypeArgument(new TupleType(listEArg, intArgument)), new TypeArgument(BOOLEAN)))
                )
        );

        // forEach's callback returns Void.
        LIST.addMethod(
                new StandardMethod(
                        "forEach", VOID, true,
                        new StandardParameter("f", FUNCTION.construct(new TypeArgument(new TupleType(listEArg, intArgument)), new TypeArgument(VOID)))
                )
        );

        // subList takes from and to as Integer indexes.
        LIST.addMethod(
                new StandardMethod(
                        "subList", LIST.construct(listEArg), false,
                        new StandardParameter("from", INTEGER),
                        new StandardParameter("to", INTEGER)
                )
        );

        // Set repeats List's size, empty, add and addAll; addAll takes a List of E, and asList
        // returns the set's items as a List of E.
        SET.addProperty(new StandardProperty("size", INTEGER));
        SET.addProperty(new StandardProperty("empty", BOOLEAN));
        TypeArgument setEArg = new TypeArgument(setE);
        SET.addMethod(new StandardMethod("add", BOOLEAN, false, new StandardParameter("item", setE)));
        SET.addMethod(new StandardMethod("addAll", BOOLEAN, false, new StandardParameter("list", LIST.construct(setEArg))));
        SET.addMethod(new StandardMethod("asList", LIST.construct(setEArg), false));
        SET.addMethod(
                new StandardMethod(
                        "forEach", VOID, true,
                        new StandardParameter("f", FUNCTION.construct(new TypeArgument(new TupleType(setEArg, intArgument)), new TypeArgument(VOID)))
                )
        );

        // get and remove return V. remove accepts a key of any Object type, while get and put take
        // K.
        MAP.addMethod(new StandardMethod("get", mapV, true, new StandardParameter("key", mapK)));
        MAP.addMethod(new StandardMethod("put", VOID, true, new StandardParameter("key", mapK), new StandardParameter("value", mapV)));
        MAP.addMethod(new StandardMethod("remove", mapV, true, new StandardParameter("key", OBJECT)));
        TypeParameter mapCloneK = new TypeParameter("K");
        TypeParameter mapCloneV = new TypeParameter("V");
        // clone declares its own K and V parameters, separate from the map's.
        MAP.addMethod(new StandardMethod("clone", MAP.construct(new TypeArgument(mapCloneK), new TypeArgument(mapCloneV)), false, DataListUtils.fromArray(TYPE_LIST, mapCloneK, mapCloneV)));

        // invoke takes a single argument p of type P and returns R.
        FUNCTION.addMethod(new StandardMethod("invoke", functionR, true, new StandardParameter("p", functionP)));

        // Set up keyed objects (and enums)

        StandardType metaKeyedObject = KEYED_OBJECT.getType();
        // These are added to KeyedObject's meta type, so they describe keyed types themselves.
        // keyProperty names the instance property used as key, and sequenceProperty names the one
        // that receives the insertion index. addStaticInstance and createSyntheticProperty read
        // both.
        metaKeyedObject.addProperty(new StandardProperty(StandardType.TYPE_PROPERTY, "keyProperty", STRING));
        metaKeyedObject.addProperty(new StandardProperty(StandardType.TYPE_PROPERTY, "sequenceProperty", STRING, true));
        metaKeyedObject.addProperty(new StandardProperty(StandardType.TYPE_PROPERTY, "editMode", STRING, true));
        // ENUM keeps its keyProperty and sequenceProperty in values. A subtype such as
        // PropertyAccess has no value of its own and reaches ENUM's through getImpl's inherited
        // fall-back, so its instances are keyed by "value" and numbered in "index".
        HashMap<String, Object> enumValues = new HashMap<String, Object>();
        enumValues.put("keyProperty", "value");
        enumValues.put("sequenceProperty", "index");
        ENUM.values = enumValues;

        // Every enum instance has a value, a localized name and description read from the string
        // bundle, and a transient index.
        ENUM.addProperty(new StandardProperty("value", STRING));
        StandardProperty enumName = new StandardProperty("name", STRING);
        enumName.set("localized", Boolean.TRUE);
        ENUM.addProperty(enumName);
        StandardProperty enumDescription = new StandardProperty("description", STRING);
        enumDescription.set("localized", Boolean.TRUE);
        ENUM.addProperty(enumDescription);
        StandardProperty enumIndex = new StandardProperty("index", INTEGER);
        enumIndex.set("transient", Boolean.TRUE);
        ENUM.addProperty(enumIndex);

        // Each call makes one static instance. With sequenceProperty "index", READ_ONLY gets 0,
        // WRITE_ONLY 1, READ_WRITE 2 and PROTECTED 3. Each value also becomes a synthetic property
        // of MetaPropertyAccess, so PROPERTY_ACCESS.get("READ_ONLY") returns that object.
        READ_ONLY = buildEnumObject(PROPERTY_ACCESS, "READ_ONLY");
        WRITE_ONLY = buildEnumObject(PROPERTY_ACCESS, "WRITE_ONLY");
        READ_WRITE = buildEnumObject(PROPERTY_ACCESS, "READ_WRITE");
        PROTECTED = buildEnumObject(PROPERTY_ACCESS, "PROTECTED");

        // METHOD_PROTECTED has the same value "PROTECTED" as PROTECTED, but it belongs to another
        // type. Its synthetic property therefore goes on a different meta type, and the two do not
        // clash.
        METHOD_PUBLIC = buildEnumObject(METHOD_ACCESS, "PUBLIC");
        METHOD_PROTECTED = buildEnumObject(METHOD_ACCESS, "PROTECTED");
        METHOD_PRIVATE = buildEnumObject(METHOD_ACCESS, "PRIVATE");

        OBJECT_PUBLIC = buildEnumObject(OBJECT_ACCESS, "PUBLIC");
        OBJECT_PRIVATE = buildEnumObject(OBJECT_ACCESS, "PRIVATE");

        // These defaults are set only now, because the enum objects they point to are built just
        // above.
        propertyAccess.set("reference", Boolean.TRUE);
        propertyAccess.set("defaultValue", READ_WRITE);

        methodAccess.set("reference", Boolean.TRUE);
        methodAccess.set("defaultValue", METHOD_PUBLIC);

        typeAccess.set("reference", Boolean.TRUE);
        typeAccess.set("defaultValue", OBJECT_PRIVATE);

        // resolvablePath is derived from the namespace and the name, so it is made read-only.
        typeResolvablePath.set("access", READ_ONLY);

        // A time range has start, end and focus dates.
        TIME_RANGE.addProperty(new StandardProperty("start", DATE));
        TIME_RANGE.addProperty(new StandardProperty("end", DATE));
        TIME_RANGE.addProperty(new StandardProperty("focus", DATE));

        // propertyChanged carries the new value (which may be null), the property name and the
        // changed object.
        WRITABLE.addEvent(
                new StandardEvent(
                        "propertyChanged",
                        new StandardParameter("value", OBJECT, true),
                        new StandardParameter("property", STRING),
                        new StandardParameter("object", WRITABLE)
                )
        );

        // Storable adds store and delete, each returning Boolean.
        STORABLE.addMethod(new StandardMethod("store", BOOLEAN, false));
        STORABLE.addMethod(new StandardMethod("delete", BOOLEAN, false));

        // OBJECT_STATE's instances are not kept in fields. They are reached through its static
        // instances or its synthetic properties.
        buildEnumObject(OBJECT_STATE, "VALID");
        buildEnumObject(OBJECT_STATE, "WARNING");
        buildEnumObject(OBJECT_STATE, "ERROR");
        buildEnumObject(OBJECT_STATE, "UNKNOWN");

        // Every type of the language namespace is public
        for (Resolvable object : LANG.getObjects()) {
            // Only StandardType objects registered in LANG are changed here. Meta types and types
            // never added to LANG keep a null access field, and getImpl then returns the access
            // property's default.
            if (object instanceof StandardType) {
                ((StandardType)object).access = OBJECT_PUBLIC;
            }
        }
    }

    /**
     * name and namespace together decide equals and hashCode, and they form the resolvable path.
     */
    protected String name;
    protected Namespace namespace;
    /**
     * The meta type. Its properties decide which names get(String) accepts on this type. It is
     * null only for bootstrap meta types until setType runs.
     */
    protected StandardType type;
    /**
     * abstractType, access and imports live in fields. getImpl answers them directly and
     * clearOwnPropertyValues resets them.
     */
    protected boolean abstractType;
    protected KeyedObject access;
    protected List<String> imports;
    /**
     * Null means the type is not generic; getTypeParameters reports null as the empty list.
     */
    protected DataList<? extends Type> typeParameters;
    protected Type superType;
    protected DataList<Type> interfaces;
    /**
     * The name is what getImpl returns for "instanceClass". getInstanceClass loads the Class from
     * it lazily and caches it in instanceClass.
     */
    protected String instanceClassName;
    protected Class<?> instanceClass;
    protected StringBundle stringBundle;
    /**
     * Declared properties by name, in insertion order. publicProperties and allProperties cache
     * the merged lists and are reset whenever a property is added here.
     */
    protected Map<String, StandardProperty> properties;
    protected DataList<? extends Property> publicProperties;
    protected DataList<? extends Property> allProperties;
    /**
     * Declared methods and events follow the same scheme, with allMethods and allEvents as their
     * caches.
     */
    protected Map<String, StandardMethod> methods;
    protected DataList<? extends Method> allMethods;
    protected Map<String, StandardEvent> events;
    protected DataList<? extends Event> allEvents;
    /**
     * Instances registered through addStaticInstance, in order. When a sequence property is set,
     * each instance's index equals its position in this list.
     */
    protected DataList<Structure> staticInstances;
    /**
     * Property values not held in fields: instanceType on meta types, keyProperty and
     * sequenceProperty on ENUM, and one entry per synthetic key.
     */
    protected Map<String, Object> values;
    /**
     * Weak references to direct subtypes, so a subtype can be collected while still listed.
     * getSubtypes prunes cleared entries.
     */
    protected List<Reference<StandardType>> subtypes;

    /**
     * Cache for single-argument construct calls, keyed by TypeArgument identity. Keys are held
     * strongly and values weakly, so a constructed type that nothing else uses can be collected
     * and is rebuilt on the next call.
     */
    protected Map<TypeArgument, Type> constructedTypes;

    /**
     * Only for bootstrap meta types: the namespace is LANG, and type and super type stay null
     * until setType and setSuperType fill them.
     */
    private StandardType(@NotNull String name) {
        this.name = name;
        this.namespace = LANG;
        this.stringBundle = null;
    }

    /**
     * Stores the arguments as given, without building a meta type or registering with the super
     * type. Both the bootstrap types and buildMetaType use it, which is what keeps meta type
     * creation from recursing.
     */
    protected StandardType(@NotNull String name, @NotNull Namespace namespace, @NotNull StandardType type, @Nullable DataList<? extends Type> typeParameters, @Nullable Type superType, @Nullable Class<?> instanceClass, @Nullable StringBundle stringBundle) {
        this.name = name;
        this.namespace = namespace;
        this.type = type;
        this.typeParameters = typeParameters;
        this.superType = superType;
        this.instanceClass = instanceClass;
        this.stringBundle = stringBundle;
    }

    public StandardType(@NotNull String name, @NotNull Namespace namespace, @NotNull Type superType) {
        this(name, namespace, null, superType, null, null, false);
    }

    public StandardType(@NotNull String name, @NotNull Namespace namespace, @NotNull Type superType, @NotNull Class<?> instanceClass) {
        this(name, namespace, null, superType, null, instanceClass, false);
    }

    /**
     * The varargs are wrapped into a list typed by TYPE_LIST, so this constructor needs that
     * constant to exist.
     */
    public StandardType(@NotNull String name, @NotNull Namespace namespace, @NotNull Type superType, @Nullable Class<?> instanceClass, Type... typeParameters) {
        this(name, namespace, DataListUtils.fromArray(TYPE_LIST, typeParameters), superType, null, instanceClass, false);
    }

    /**
     * Only the class name is stored; getInstanceClass loads the class the first time it is needed.
     */
    public StandardType(@NotNull String name, @NotNull Namespace namespace, @NotNull Type superType, @NotNull String instanceClassName) {
        this(name, namespace, null, superType, instanceClassName, null, false);
    }

    public StandardType(@NotNull String name, @NotNull Namespace namespace, @Nullable DataList<? extends Type> typeParameters, @NotNull Type superType, @Nullable String instanceClassName) {
        this(name, namespace, typeParameters, superType, instanceClassName, null, false);
    }

    /**
     * With clone set to true, the new type does not register with its super type. It then does not
     * show up in getSubtypes, and clearCachedMembersInSubTypes does not reach it.
     */
    public StandardType(@NotNull String name, @NotNull Namespace namespace, @Nullable DataList<? extends Type> typeParameters, @NotNull Type superType, @Nullable String instanceClassName, boolean clone) {
        this(name, namespace, typeParameters, superType, instanceClassName, null, clone);
    }

    /**
     * The public constructors funnel into this one. It builds the meta type and, unless cloning,
     * registers this type as a subtype.
     */
    private StandardType(@NotNull String name, @NotNull Namespace namespace, @Nullable DataList<? extends Type> typeParameters, @NotNull Type superType, @Nullable String instanceClassName, @Nullable Class<?> instanceClass, boolean clone) {
        // Checked only when assertions are enabled. Without them, a generic super type passes
        // through silently.
        assert !superType.isGeneric() : "The super type cannot be generic";

        this.name = name;
        this.namespace = namespace;
        this.typeParameters = typeParameters;
        this.superType = superType;
        // The class name comes from the class when no name is given, so getImpl's "instanceClass"
        // has a name whenever either one is supplied.
        this.instanceClassName = instanceClassName != null ? instanceClassName : instanceClass != null ? instanceClass.getName() : null;
        this.instanceClass = instanceClass;
        // If the namespace returns an object that is not a StringBundle, this cast throws
        // ClassCastException; a null result leaves the bundle null.
        this.stringBundle = (StringBundle) namespace.getObject("STRING_BUNDLE");

        // Must come after the fields are set, because buildMetaType reads name, namespace,
        // typeParameters, superType and stringBundle. The instanceType stored on the meta type
        // points back to this type.
        type = buildMetaType();
        type.values = Collections.singletonMap("instanceType", (Object)this);
        if (!clone) {
            if (superType instanceof StandardType) {
                ((StandardType) superType).addSubType(this);
            } else if (superType instanceof ConstructedType) { // A constructed super type registers with its underlying type
                // A constructed super type registers this type with the type returned by its own
                // getSuperType.
                Type realSuperType = superType.getSuperType();
                if (realSuperType instanceof StandardType) {
                    ((StandardType) realSuperType).addSubType(this);
                }
            }
        }
    }

    @NotNull
    @Override
    public String getResolvableName() {
        return name;
    }

    @NotNull
    @Override
    public Namespace getNamespace() {
        return namespace;
    }

    @NotNull
    @Override
    public String getResolvablePath() {
        // The namespace's own path, a dot, then the name.
        return namespace.getResolvablePath() + '.' + name;
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    public BlockRichText getDescription(@NotNull Locale locale) {
        // Reads key "object.<name>.description", for example "object.Color.description". Returns
        // null when there is no bundle.
        return stringBundle == null ? null : stringBundle.getBlockRichText(locale, "object." + name +".description");
    }

    @NotNull
    @Override
    public DataList<? extends Type> getTypeParameters() {
        return typeParameters != null ? typeParameters : EMPTY_TYPE_LIST;
    }

    @NotNull
    @Override
    public List<TypeArgument> getTypeArguments() {
        // Always empty here: a StandardType has no type arguments of its own.
        return Collections.emptyList();
    }

    @Nullable
    @Override
    public Type getSuperType() {
        return superType;
    }

    @NotNull
    @Override
    public DataList<? extends Type> getInterfaces() {
        return interfaces != null ? interfaces : EMPTY_TYPE_LIST;
    }

    @NotNull
    @Override
    public Class<?> getInstanceClass() {
        // Resolves lazily and caches the result. With no class and no class name, it defers to the
        // super type's class. The class is loaded through the namespace's class loader without
        // being initialized; if it is missing, IllegalStateException is thrown with the class
        // name.
        if (instanceClass == null) {
            if (instanceClassName == null) {
                return superType.getInstanceClass();
            }
            try {
                instanceClass = Class.forName(instanceClassName, false, namespace.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Cannot find class: " + instanceClassName, e);
            }
        }
        return instanceClass;
    }

    @Override
    public Property getProperty(@NotNull String propertyName) {
        // Searches own declarations first, then the super type chain, so a subtype's property
        // shadows one with the same name higher up. Returns null when no type in the chain
        // declares the name.
        Property property = properties == null ? null : properties.get(propertyName);
        return property != null ? property : superType != null ? superType.getProperty(propertyName) : null;
    }

    @NotNull
    @Override
    public Property getExpectedProperty(@NotNull String propertyName) {
        // Same lookup, but a missing property is an IllegalStateException that names the property
        // and this type.
        Property property = getProperty(propertyName);
        if (property == null) {
            throw new IllegalStateException("Expected property '" + propertyName + "' not found in type '" + StandardType.this.toString() + '\'');
        }
        return property;
    }

    @NotNull
    @Override
    public DataList<? extends Property> getProperties() {
        // Built once and cached until addProperty or a cache reset. filter drops PROTECTED
        // properties from this type's own map only; the super type's part comes from its
        // getProperties, which has already been filtered the same way.
        if (publicProperties == null) {
            publicProperties =
                    properties == null ? superType == null ? EMPTY_PROPERTY_LIST : superType.getProperties()
                            : superType == null ? new ArrayDataList<Property>(PROPERTY_LIST, filter(properties).values())
                            : mergeSuperTypeMembers(PROPERTY_LIST, filter(properties), superType.getProperties());
        }
        return publicProperties;
    }

    @NotNull
    @Override
    public DataList<? extends Property> getAllProperties() {
        // The map is copied because mergeSuperTypeMembers removes entries from it. Protected
        // properties are kept.
        if (allProperties == null) {
            allProperties =
                    properties == null ? superType == null ? EMPTY_PROPERTY_LIST : superType.getAllProperties()
                            : superType == null ? new ArrayDataList<Property>(PROPERTY_LIST, properties.values())
                            : mergeSuperTypeMembers(PROPERTY_LIST, new LinkedHashMap<String, Property>(properties), superType.getAllProperties());
        }
        return allProperties;
    }

    @NotNull
    public Collection<StandardProperty> getDeclaredProperties() {
        // Only this type's own properties. This is a live view of the map, not a copy.
        return properties == null ? Collections.<StandardProperty>emptyList() : properties.values();
    }

    @Override
    public Method getMethod(@NotNull String methodName) {
        // Same own-then-super lookup as getProperty.
        Method method = methods == null ? null : methods.get(methodName);
        return method != null ? method : superType != null ? superType.getMethod(methodName) : null;
    }

    @NotNull
    @Override
    public DataList<? extends Method> getMethods() {
        // Merged like properties, with no access filtering; the map is copied because the merge
        // removes entries.
        if (allMethods == null) {
            allMethods =
                    methods == null ? superType == null ? EMPTY_METHOD_LIST : superType.getMethods()
                            : superType == null ? new ArrayDataList<Method>(METHOD_LIST, methods.values())
                            : mergeSuperTypeMembers(METHOD_LIST, new LinkedHashMap<String, Method>(methods), superType.getMethods());
        }
        return allMethods;
    }

    @NotNull
    public Collection<StandardMethod> getDeclaredMethods() {
        return methods == null ? Collections.<StandardMethod>emptyList() : methods.values();
    }

    @Override
    public Event getEvent(@NotNull String eventName) {
        Event event = events == null ? null : events.get(eventName);
        return event != null ? event : superType != null ? superType.getEvent(eventName) : null;
    }

    @NotNull
    @Override
    public DataList<? extends Event> getEvents() {
        // Merged the same way as methods.
        if (allEvents == null) {
            allEvents =
                    events == null ? superType == null ? EMPTY_EVENT_LIST : superType.getEvents()
                            : superType == null ? new ArrayDataList<Event>(EVENT_LIST, events.values())
                            : mergeSuperTypeMembers(EVENT_LIST, new LinkedHashMap<String, Event>(events), superType.getEvents());
        }
        return allEvents;
    }

    @NotNull
    public Collection<StandardEvent> getDeclaredEvents() {
        return events == null ? Collections.<StandardEvent>emptyList() : events.values();
    }

    @NotNull
    @Override
    public DataList<? extends Structure> getStaticInstances() {
        return staticInstances != null ? staticInstances : EMPTY_STRUCTURE_LIST;
    }

    @NotNull
    public DataList<? extends Type> getSubtypes() {
        // Returns a new snapshot list on each call, so callers can iterate it without holding the
        // lock.
        if (subtypes == null) {
            return EMPTY_TYPE_LIST;
        }
        DataList<Type> list;
        // Locks the same list object that addSubType locks when adding entries.
        synchronized (subtypes) {
            list = new ArrayDataList<Type>(TYPE_LIST, subtypes.size());
            Type subtype;
            for (
                    Iterator<Reference<StandardType>> iterator = subtypes.iterator();
                    iterator.hasNext();
            ) {
                Reference<StandardType> ref = iterator.next();
                // Subtypes that have already been collected are removed from the list as it is
                // read.
                subtype = ref.get();
                if (subtype == null) {
                    iterator.remove();
                    continue;
                }
                list.add(subtype);
            }
        }
        return list;
    }

    @Override
    public boolean isGeneric() {
        // A type is generic only when it has at least one type parameter. LIST reports false until
        // its parameters are attached.
        return typeParameters != null && !typeParameters.isEmpty();
    }

    @Override
    public boolean isAssignableFrom(@NotNull Type subType) {
        // All objects can be null
        if (subType == NULL) {
            return true;
        }
        // Walks subType and each of its super types, comparing with equals.
        // NUMBER.isAssignableFrom(INTEGER) fails on Integer itself, then succeeds on its super
        // type Number.
        for (Type t = subType; t != null; t = t.getSuperType()) {
            if (equals(t)) {
                return true;
            }
            List<? extends Type> ifcs = t.getInterfaces();
            if (!ifcs.isEmpty()) {
                for (Type i : ifcs) {
                    // On each step, it also succeeds if this type is assignable from any interface
                    // of that step, checked recursively.
                    if (isAssignableFrom(i)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @NotNull
    @Override
    public String getRelativeName(@NotNull Namespace ref, @Nullable Map<String, ?> resolvedImports) {
        // Returns the bare name when TypeUtils allows it for this namespace and these imports,
        // otherwise the full resolvable path.
        return TypeUtils.canUseShortName(this, ref, resolvedImports) ? name : getResolvablePath();
    }

    @NotNull
    @Override
    public StandardType getType() {
        return type;
    }

    @Override
    public <T> T get(@NotNull String propertyName) {
        // Looks the property up on the meta type, not on this type, because the meta type
        // describes a type's own properties. An unknown name is an IllegalArgumentException.
        Property property = type.getProperty(propertyName);
        if (property == null) {
            throw new IllegalArgumentException("Property '" + propertyName + "' is not defined in type '" + type.getResolvablePath() + '\'');
        }
        return get(property, propertyName, null);
    }

    @Override
    public <T> T get(@NotNull Property property) {
        return get(property, property.getName(), null);
    }

    @Override
    public <T> T get(@NotNull String propertyName, @NotNull Locale locale) {
        Property property = type.getProperty(propertyName);
        if (property == null) {
            throw new IllegalArgumentException("Property '" + propertyName + "' is not defined in type '" + type.getResolvablePath() + '\'');
        }
        return get(property, propertyName, locale);
    }

    @Override
    public <T> T get(@NotNull Property property, @NotNull Locale locale) {
        return get(property, property.getName(), locale);
    }

    @Override
    public boolean equals(Object o) {
        // Identity is by name and namespace only, so two distinct objects with the same name in
        // the same namespace count as equal.
        if (this == o) return true;
        if (!(o instanceof StandardType)) return false;

        StandardType that = (StandardType) o;

        return name.equals(that.name) && namespace.equals(that.namespace);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, combined with the usual factor of 31.
        int result = name.hashCode();
        result = 31 * result + namespace.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return getResolvablePath();
    }

    // Support methods

    @Nullable
    public String getInstanceClassName() {
        return instanceClassName;
    }

    @Nullable
    public StringBundle getStringBundle() {
        return stringBundle;
    }

    /**
     * Sets this type as the property's container. A property with an existing name replaces the
     * old one but keeps the old position in the LinkedHashMap. Only this type's caches are reset
     * here; clearCachedMembersInSubTypes is what walks the subtype tree.
     */
    public void addProperty(@NotNull StandardProperty property) {
        property.setContainer(this);
        if (properties == null) {
            properties = new LinkedHashMap<String, StandardProperty>();
        }
        properties.put(property.getName(), property);
        allProperties = null;
        publicProperties = null;
    }

    /**
     * Same replace-by-name rule as addProperty; only the allMethods cache is reset.
     */
    public void addMethod(@NotNull StandardMethod method) {
        method.setContainer(this);
        if (methods == null) {
            methods = new LinkedHashMap<String, StandardMethod>();
        }
        methods.put(method.getName(), method);
        allMethods = null;
    }

    /**
     * Same replace-by-name rule; only the allEvents cache is reset.
     */
    public void addEvent(@NotNull StandardEvent event) {
        event.setContainer(this);
        if (events == null) {
            events = new LinkedHashMap<String, StandardEvent>();
        }
        events.put(event.getName(), event);
        allEvents = null;

    }

    /**
     * The list is created lazily, typed as a List of this type.
     */
    public void addStaticInstance(@NotNull Writable instance) {
        if (staticInstances == null) {
            staticInstances = new ArrayDataList<Structure>(LIST.construct(new TypeArgument(this)));
        }
        // get throws IllegalArgumentException when the meta type has no sequenceProperty, so only
        // keyed object types can take static instances.
        String sequenceProperty = get("sequenceProperty");
        if (sequenceProperty != null) {
            // The index is the count before adding: 0 for the first instance, 1 for the second,
            // and so on.
            instance.set(sequenceProperty, staticInstances.size());
        }
        staticInstances.add(instance);
        // Each instance also becomes a named property of the meta type; see
        // createSyntheticProperty.
        createSyntheticProperty(instance);
    }

    @NotNull
    public Type construct(@NotNull TypeArgument... typeArguments) {
        // A null parameter list counts as zero parameters, except for LIST, which is treated as
        // having one. This lets LIST build its element-typed lists before its parameters are
        // attached.
        int size = typeParameters == null ? this == LIST ? 1 : 0 : typeParameters.size();
        if (size == 0) {
            throw new IllegalStateException("This type is not generic");
        }
        // The number of arguments must equal the number of parameters; for example, Map needs
        // exactly two.
        if (size != typeArguments.length) {
            throw new IllegalArgumentException("Incorrect number of arguments, expecting " + size);
        }

        Type constructedType;
        // Cache types constructed with a single argument, keyed by argument identity
        if (size == 1) {
            if (constructedTypes == null) {
                // The cache is created on first use.
                constructedTypes = new ReferenceIdentityMap(ReferenceIdentityMap.HARD, ReferenceIdentityMap.WEAK);
            }
            TypeArgument argument = typeArguments[0];
            constructedType = constructedTypes.get(argument);
            if (constructedType ==  null) {
                constructedType = new ConstructedType(this, typeArguments);
                constructedTypes.put(argument, constructedType);
            }
        } else {
            // Results with several arguments are not cached.
            constructedType = new ConstructedType(this, typeArguments);
        }
        return constructedType;
    }

    // Implementation

    @NotNull
    protected StandardType buildMetaType() {
        // The meta type is named "Meta" plus the name, shares the type parameters and bundle, and
        // extends the super type's meta type. It uses the protected constructor, so it gets no
        // meta type of its own; its type is METATYPE.
        return new StandardType("Meta" + name, namespace, METATYPE, typeParameters, superType.getType(), null, stringBundle);
    }

    /**
     * Package-private setters, used to finish wiring the bootstrap meta types.
     */
    void setType(@NotNull StandardType type) {
        this.type = type;
    }

    void setSuperType(@NotNull StandardType superType) {
        this.superType = superType;
    }

    /**
     * Double-checked creation under this object's lock, then each add is made under the list's own
     * lock. References are weak so that registering does not keep a subtype alive.
     */
    private void addSubType(@NotNull StandardType subType) {
        if (subtypes == null) {
            synchronized (this) {
                if (subtypes == null) {
                    subtypes = new ArrayList<Reference<StandardType>>();
                }
            }
        }
        synchronized (subtypes) {
            subtypes.add(new WeakReference<StandardType>(subType));
        }
    }

    /**
     * Fixed names are answered from fields or derived getters. Localized properties come from the
     * string bundle. Anything else comes from values, then the super type when the property is
     * marked inherited, then the property's default.
     */
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        if ("name".equals(propertyName)) {
            return name;
        }
        if ("abstract".equals(propertyName)) {
            return abstractType;
        }
        if ("access".equals(propertyName)) {
            // An unset access falls back to the property default; for Type's access property, that
            // default is OBJECT_PRIVATE.
            return access != null ? access : property.getDefaultValue();
        }
        if ("imports".equals(propertyName)) {
            return imports;
        }
        if ("description".equals(propertyName)) {
            // Locale.ROOT is used when no locale is given.
            return getDescription(locale == null ? Locale.ROOT : locale);
        }
        if ("typeParameters".equals(propertyName)) {
            return getTypeParameters();
        }
        if ("superType".equals(propertyName)) {
            return superType;
        }
        if ("interfaces".equals(propertyName)) {
            return getInterfaces();
        }
        if ("namespace".equals(propertyName)) {
            return namespace;
        }
        if ("resolvablePath".equals(propertyName)) {
            return getResolvablePath();
        }
        if ("instanceClass".equals(propertyName)) {
            // Returns the class name, not the loaded Class.
            return instanceClassName;
        }
        if ("properties".equals(propertyName)) {
            return getProperties();
        }
        if ("declaredProperties".equals(propertyName)) {
            // Builds a new list on each call. Protected properties are included and the super
            // type's properties are not.
            return properties == null ? EMPTY_PROPERTY_LIST : new ArrayDataList<Property>(PROPERTY_LIST, properties.values());
        }
        if ("methods".equals(propertyName)) {
            return getMethods();
        }
        if ("declaredMethods".equals(propertyName)) {
            return methods == null ? EMPTY_METHOD_LIST : new ArrayDataList<Method>(METHOD_LIST, methods.values());
        }
        if ("events".equals(propertyName)) {
            return getEvents();
        }
        if ("declaredEvents".equals(propertyName)) {
            return events == null ? EMPTY_EVENT_LIST : new ArrayDataList<Event>(EVENT_LIST, events.values());
        }
        if ("staticInstances".equals(propertyName)) {
            return getStaticInstances();
        }
        if ("subtypes".equals(propertyName)) {
            return getSubtypes();
        }
        // Compared by identity with Boolean.TRUE. Block rich text values go through
        // getBlockRichText, and all others through getString; both return null when there is no
        // bundle.
        if (property.get("localized") == Boolean.TRUE) {
            String key = getPropertyKey(propertyName);
            return stringBundle == null ? null :
                    property.getValueType() == BLOCK_RICH_TEXT ?
                            stringBundle.getBlockRichText(locale == null ? Locale.ROOT : locale, key)
                    : stringBundle.getString(locale == null ? Locale.ROOT : locale, key);
        }
        // A value stored on this type wins over any inherited one.
        Object value = values == null ? null : values.get(propertyName);
        return value != null ? value
                : superType != null && property.get("inherited") == Boolean.TRUE && superType.getType().getProperty(propertyName) != null ? superType.get(property)
                : property.getDefaultValue();
    }

    @NotNull
    protected String getPropertyKey(@NotNull String propertyName) {
        // Builds "object.<type name>.property.<property name>.value", for example
        // "object.Color.property.title.value".
        return new StringBuilder().append("object.").append(name).append('.').append("property.").append(propertyName).append(".value").toString();
    }

    /**
     * Clears the fields of this type and of its meta type. Subtype caches are not touched.
     */
    protected void clearPropertyValues() {
        clearOwnPropertyValues();
        type.clearOwnPropertyValues();
    }

    /**
     * Resets this type's merged-member caches and then, recursively, those of every live subtype.
     */
    protected void clearCachedMembersInSubTypes() {
        publicProperties = null;
        allProperties = null;
        allMethods = null;
        allEvents = null;
        if (subtypes != null) {
            List<Reference<StandardType>> tmp;
            synchronized (subtypes) {
                // The list is copied under the lock and the recursion runs outside it, so no lock
                // is held while subtypes are visited.
                tmp = new ArrayList<Reference<StandardType>>(subtypes);
            }
            for (Reference<StandardType> ref : tmp) {
                StandardType t = ref.get();
                if (t != null) {
                    t.clearCachedMembersInSubTypes();
                }
            }
        }
    }

    /**
     * Registers an instance under its key: the key's text becomes a synthetic property of the meta
     * type, typed as this type, and the instance is stored under it in values.
     */
    protected void createSyntheticProperty(@NotNull Structure instance) {
        String keyProperty = get("keyProperty");
        // Both checks run only when assertions are enabled; otherwise a missing key fails at
        // key.toString().
        assert keyProperty != null : "The key property is not defined";
        Object key = instance.get(keyProperty);
        assert key != null : "The key property '" + keyProperty + "' is not set";
        String keyName = key.toString();
        // A second instance with the same key replaces the first, both in the meta type's
        // properties and in values.
        StandardProperty property = new StandardProperty(TYPE_PROPERTY, keyName, this);
        property.set("synthetic", Boolean.TRUE);
        type.addProperty(property);
        if (values == null) {
            values = new HashMap<String, Object>();
        }
        values.put(keyName, instance);
    }

    /**
     * Leaves name, namespace, type, superType, typeParameters, stringBundle, subtypes and the
     * construct cache untouched.
     */
    protected void clearOwnPropertyValues() {
        abstractType = false;
        access = null;
        imports = null;
        interfaces = null;
        instanceClassName = null;
        instanceClass = null;
        properties = null;
        publicProperties = null;
        allProperties = null;
        methods = null;
        allMethods = null;
        events = null;
        allEvents = null;
        staticInstances = null;
        values = null;
    }

    /**
     * Makes this type the container of the member.
     */
    protected void updateContainer(@NotNull BaseTypeMember member) {
        member.setContainer(this);
    }

    @Nullable
    private <T> T get(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        // A getter accessor, when present, takes priority over everything else. A property with
        // only a setter is write-only and reading it throws IllegalStateException. Otherwise the
        // value comes from getImpl.
        Accessor accessor = property.getGetter();
        if (accessor != null) {
            return (T)accessor.invoke(this);
        }
        if (property.getSetter() != null) {
            throw new IllegalStateException("The property '" + propertyName + "' is write-only");
        }
        return (T)getImpl(property, propertyName, locale);
    }

    @NotNull
    private static KeyedObject buildEnumObject(@NotNull StandardType type, @NotNull String value) {
        KeyedObject object = new KeyedObject(type);
        object.set("value", value);
        type.addStaticInstance(object);
        object.makeReadOnly();
        return object;
    }

    /**
     * Returns a new ordered map without the properties whose access is PROTECTED; the input map is
     * left unchanged.
     */
    @NotNull
    private static Map<String, Property> filter(@NotNull Map<String, StandardProperty> properties) {
        Map<String, Property> map = new LinkedHashMap<String, Property>();
        for (Map.Entry<String,? extends Property> entry : properties.entrySet()) {
            Property property = entry.getValue();
            // Compared by identity, so only the PROTECTED object itself is dropped.
            if (property.get("access") != PROTECTED) {
                map.put(entry.getKey(), property);
            }
        }
        return map;
    }

    /**
     * Super type members keep their order, and any member overridden by name is put in their
     * place. With super members [a, b] and own members {b2, c}, the result is [a, b2, c]. The
     * members map is modified, so callers pass a copy.
     */
    @NotNull
    protected static <T extends TypeMember> DataList<T> mergeSuperTypeMembers(@NotNull Type listType, @NotNull Map<String, T> members, @NotNull Collection<? extends T> superTypeMembers) {
        // Keep the overriding (sub-type) members over the overridden (super-type) ones
        ArrayDataList<T> list = new ArrayDataList<T>(listType, members.size() + superTypeMembers.size());
        T p1;
        for (T m : superTypeMembers) {
            p1 = members.remove(m.getName());
            list.add(p1 != null ? p1 : m);
        }
        // Own members that override nothing are appended after the inherited ones.
        list.addAll(members.values());
        return list;
    }

    /**
     * Registry implementation whose root is ROOT.
     */
    private static class NameRegistryImpl extends NameRegistry {
        public NameRegistryImpl() {
            // Installs this instance as the registry implementation when it is constructed.
            implementation = this;
        }

        @NotNull
        protected Namespace getRoot() {
            return ROOT;
        }
    }

    /**
     * ObjectUtils implementation that delegates type lookup to TypeUtils.
     */
    private static class ObjectUtilsImpl extends ObjectUtils {
        private ObjectUtilsImpl() {
            // Installs this instance as the shared ObjectUtils instance.
            instance = this;
        }

        @NotNull
        protected Type getTypeImpl(@Nullable Object object) {
            // Accepts a null object and passes it straight to TypeUtils.getType.
            return TypeUtils.getType(object);
        }
    }
}
