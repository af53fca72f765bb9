/*
 * Represents a generic type applied to specific type arguments. No members are declared here: the
 * base type's properties, methods and events are loaded lazily on first request. During loading,
 * any value, return or parameter type that is a ReplaceableType is rewritten against the base
 * type's parameters and this type's arguments, and a ConstructedProperty, ConstructedMethod,
 * ConstructedParameter or ConstructedEvent wrapper is made only where something changed.
 * Assignability compares arguments according to each parameter's variance, replace and
 * extractTypeArguments support nested substitution and inference, and setTypeArguments clears
 * every cache so the next access reloads.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Event;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConstructedType implements ReplaceableType {

    /**
     * The metatype of this type. For objects built by the public constructors, it is a second
     * ConstructedType over the base type's own type, holding the same argument list.
     */
    private final Type type;
    private final Type baseType;
    /**
     * Set only when another ConstructedType is created with this object as its metatype, and read
     * through get("instanceType"); otherwise it stays null.
     */
    private Type instanceType;
    private List<TypeArgument> typeArguments;
    /**
     * Lazy caches filled by loadProperties, loadMethods and loadEvents. A null field means the
     * cache has not been loaded yet, and setTypeArguments puts every one back to null.
     */
    private Map<String, Property> propertyMap;
    private DataList<Property> propertyList;
    private DataList<Property> propertyListAll;
    private Map<String, Method> methodMap;
    private DataList<Method> methodList;
    private Map<String, Event> eventMap;
    private DataList<Event> eventList;

    /**
     * Arrays.asList wraps the varargs array in a fixed-size list, so the stored arguments keep the
     * array's order and cannot be added to or removed from.
     */
    public ConstructedType(@NotNull Type baseType, TypeArgument ... typeArguments) {
        this(baseType, Arrays.asList(typeArguments));
    }

    /**
     * Builds the metatype first, with the base metatype's own type as its type and the base type's
     * metatype as its base. It receives the same argument list object, so instance and metatype
     * start out with identical arguments.
     */
    public ConstructedType(@NotNull Type baseType, @NotNull List<TypeArgument> typeArguments) {
        this(new ConstructedType(baseType.getType().getType(), baseType.getType(), typeArguments), baseType, typeArguments);
    }

    /**
     * When the supplied type is a ConstructedType whose own type is METATYPE, its instanceType is
     * pointed back at this object, which links metatype and instance in both directions.
     */
    private ConstructedType(@NotNull Type type, @NotNull Type baseType, @NotNull List<TypeArgument> typeArguments) {
        this.type = type;
        this.baseType = baseType;
        this.typeArguments = typeArguments;
        if (type instanceof ConstructedType && type.getType() == StandardType.METATYPE) {
            ((ConstructedType)type).instanceType = this;
        }
    }

    @NotNull
    @Override
    public String getResolvableName() {
        return baseType.getName();
    }

    @NotNull
    @Override
    public Namespace getNamespace() {
        return StandardType.ROOT;
    }

    @NotNull
    @Override
    public String getResolvablePath() {
        return baseType.getResolvablePath();
    }

    @NotNull
    @Override
    public String getName() {
        return baseType.getName();
    }

    /**
     * No description of its own is kept, so null is returned for every locale.
     */
    public BlockRichText getDescription(@NotNull Locale locale) {
        return null;
    }

    @NotNull
    @Override
    public DataList<? extends Type> getTypeParameters() {
        return StandardType.EMPTY_TYPE_LIST;
    }

    @NotNull
    @Override
    public List<TypeArgument> getTypeArguments() {
        return typeArguments;
    }

    /**
     * The unconstructed base type serves as the supertype, so walking up the hierarchy reaches the
     * generic type itself.
     */
    @NotNull
    @Override
    public Type getSuperType() {
        return baseType;
    }

    @NotNull
    @Override
    public DataList<? extends Type> getInterfaces() {
        return StandardType.EMPTY_TYPE_LIST;
    }

    @NotNull
    @Override
    public Class<?> getInstanceClass() {
        return baseType.getInstanceClass();
    }

    /**
     * The first lookup runs loadProperties, which fills the map and both lists together; later
     * calls read the cache.
     */
    @Override
    public Property getProperty(@NotNull String propertyName) {
        if (propertyMap == null) {
            loadProperties();
        }
        return propertyMap.get(propertyName);
    }

    /**
     * Unlike getProperty this never returns null. It throws an IllegalStateException that names
     * the property and this type's toString form.
     */
    @NotNull
    @Override
    public Property getExpectedProperty(@NotNull String propertyName) {
        Property property = getProperty(propertyName);
        if (property == null) {
            throw new IllegalStateException("Expected property '" + propertyName + "' not found in type '" + this.toString() + '\'');
        }
        return property;
    }

    @NotNull
    @Override
    public DataList<? extends Property> getProperties() {
        if (propertyList == null) {
            loadProperties();
        }
        return propertyList;
    }

    /**
     * Includes protected properties, which getProperties leaves out; both lists come from the same
     * loadProperties pass.
     */
    @NotNull
    @Override
    public DataList<? extends Property> getAllProperties() {
        if (propertyListAll == null) {
            loadProperties();
        }
        return propertyListAll;
    }

    /**
     * Every member is inherited from the base type, so nothing counts as declared here, and the
     * same holds for methods and events below.
     */
    @NotNull
    public Collection<? extends Property> getDeclaredProperties() {
        return Collections.emptyList();
    }

    /**
     * Methods are keyed by name alone. When the base type lists several methods with one name, the
     * map keeps the last of them while getMethods still returns them all.
     */
    @Override
    public Method getMethod(@NotNull String methodName) {
        if (methodMap == null) {
            loadMethods();
        }
        return methodMap.get(methodName);
    }

    @NotNull
    @Override
    public DataList<? extends Method> getMethods() {
        if (methodList == null) {
            loadMethods();
        }
        return methodList;
    }

    @NotNull
    public Collection<? extends Method> getDeclaredMethods() {
        return Collections.emptyList();
    }

    @Override
    public Event getEvent(@NotNull String eventName) {
        if (eventMap == null) {
            loadEvents();
        }
        return eventMap.get(eventName);
    }

    @NotNull
    @Override
    public DataList<? extends Event> getEvents() {
        if (eventList == null) {
            loadEvents();
        }
        return eventList;
    }

    @NotNull
    public Collection<? extends Event> getDeclaredEvents() {
        return Collections.emptyList();
    }

    @NotNull
    @Override
    public DataList<? extends Structure> getStaticInstances() {
        return StandardType.EMPTY_STRUCTURE_LIST;
    }

    @NotNull
    public DataList<? extends Type> getSubtypes() {
        return StandardType.EMPTY_TYPE_LIST;
    }

    @Override
    public boolean isGeneric() {
        return false;
    }

    @Override
    public boolean isAssignableFrom(@NotNull Type subType) {

        // A null type can be assigned to anything
        // Nullability is checked independently
        if (subType == StandardType.NULL) {
            return true;
        }

        // Don't need to bother using the Assignable methods
        // This is a stricter check that will work for standard types
        if (this.equals(subType)) {
            return true;
        }

        // Check to see whether the arguments are compatible with variance
        return argumentsCompatible(subType);
    }

    /**
     * Writes the base name, then the arguments in angle brackets as produced by
     * TypeUtils.appendArguments. The short name is used when TypeUtils allows it for the given
     * namespace and imports; otherwise the resolvable path is used.
     */
    @NotNull
    @Override
    public String getRelativeName(@NotNull Namespace ref, @Nullable Map<String, ?> imports) {
        final StringBuilder sb = new StringBuilder(80);
        final String name = TypeUtils.canUseShortName(baseType, ref, imports) ? baseType.getName() : baseType.getResolvablePath();
        sb.append(name).append('<');
        TypeUtils.appendArguments(sb, typeArguments, ref, imports);
        sb.append('>');
        return sb.toString();
    }

    /**
     * Substitutes into each argument. An unchanged argument keeps its original TypeArgument
     * object, and a changed one gets a new TypeArgument with the same nullability. If nothing
     * changed, this same instance is returned, so callers can detect a substitution by reference
     * comparison, as the load methods here do.
     */
    @NotNull
    @Override
    public Type replace(@NotNull List<? extends Type> typeParameters, @NotNull List<TypeArgument> arguments) {
        boolean replaced = false;
        final int size = typeArguments.size();
        final TypeArgument[] args = new TypeArgument[size];
        for (int i = 0; i < size; i++) {
            final TypeArgument argument = typeArguments.get(i);
            final Type argumentType = argument.getType();
            final Type replacedType = replaceType(argumentType, typeParameters, arguments);
            args[i] = replacedType == argumentType ? argument : new TypeArgument(replacedType, argument.isNullable());
            replaced |= replacedType != argumentType;
        }
        return replaced ? new ConstructedType(baseType, args) : this;
    }

    /**
     * Infers type-parameter bindings by matching this type, used as a pattern, against an actual
     * type. The actual type's arguments as seen from the base type are collected, and each of this
     * type's arguments that is itself replaceable is matched recursively against the argument at
     * the same position, adding entries to result. If TypeUtils returns null because it cannot
     * relate the actual type to the base type, nothing is added.
     */
    @Override
    public void extractTypeArguments(@NotNull Type actual, @NotNull Map<Type, TypeArgument> result) {
        final List<TypeArgument> actualArguments = TypeUtils.collectTypeArguments(baseType, actual);
        if (actualArguments != null) {
            final List<TypeArgument> queryArguments = getTypeArguments();
            final int count = queryArguments.size();
            assert actualArguments.size() == count : "The number of arguments should be the same";
            for (int i = 0; i < count; i++) {
                final Type query = queryArguments.get(i).getType();
                if (query instanceof ReplaceableType) {
                    ((ReplaceableType)query).extractTypeArguments(actualArguments.get(i).getType(), result);
                }
            }
        }
    }

    @NotNull
    @Override
    public Type getType() {
        return type;
    }

    /**
     * The "instanceType" name is answered from this object in all four overloads, and every other
     * lookup is delegated to the base type's data.
     */
    @Override
    public <T> T get(@NotNull String propertyName) {
        if ("instanceType".equals(propertyName)) {
            return (T) instanceType;
        }
        return (T) baseType.get(propertyName);
    }

    @Override
    public <T> T get(@NotNull Property property) {
        final String propertyName = property.getName();
        if ("instanceType".equals(propertyName)) {
            return (T) instanceType;
        }
        return (T) baseType.get(property);
    }

    @Override
    public <T> T get(@NotNull String propertyName, @NotNull Locale locale) {
        if ("instanceType".equals(propertyName)) {
            return (T) instanceType;
        }
        return (T) baseType.get(propertyName, locale);
    }

    @Override
    public <T> T get(@NotNull Property property, @NotNull Locale locale) {
        final String propertyName = property.getName();
        if ("instanceType".equals(propertyName)) {
            return (T) instanceType;
        }
        return (T) baseType.get(property, locale);
    }

    /**
     * Replacing the arguments clears every member cache, because the cached members carry types
     * substituted from the old arguments. The metatype in the type field keeps the list it was
     * built with.
     */
    public void setTypeArguments(@NotNull List<TypeArgument> typeArguments) {
        this.typeArguments = typeArguments;
        propertyMap = null;
        propertyList = null;
        propertyListAll = null;
        methodMap = null;
        methodList = null;
        eventMap = null;
        eventList = null;
    }

    /**
     * Equality requires exactly the same class, an equal base type and an equal argument list in
     * the same order. hashCode combines the same two values, so the two methods stay consistent.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ConstructedType that = (ConstructedType) o;
        return baseType.equals(that.baseType) && typeArguments.equals(that.typeArguments);
    }

    @Override
    public int hashCode() {
        int result = baseType.hashCode();
        result = 31 * result + typeArguments.hashCode();
        return result;
    }

    /**
     * Always uses the resolvable path and each argument's own toString joined with ", ". Unlike
     * getRelativeName, it does not depend on any namespace.
     */
    public String toString() {
        return baseType.getResolvablePath() + '<' + StringUtils.join(typeArguments, ", ") + '>';
    }

    /**
     * Reads all of the base type's properties, including inherited ones, and builds the map and
     * both lists in one pass. Each property whose value type changes under substitution is wrapped
     * in a ConstructedProperty. A later property whose name is already in the map replaces the
     * earlier entry there, while both lists keep every property.
     */
    private void loadProperties() {
        final DataList<? extends Property> properties = baseType.getAllProperties();
        propertyMap = new HashMap<String, Property>();
        propertyList = new ArrayDataList<Property>(StandardType.PROPERTY_LIST, properties.size());
        propertyListAll = new ArrayDataList<Property>(StandardType.PROPERTY_LIST, properties.size());
        final List<? extends Type> typeParameters = baseType.getTypeParameters();
        for (Property property : properties) {
            final Type valueType = property.getValueType();
            final Type replacedType = replaceType(valueType, typeParameters, typeArguments);
            if (replacedType != valueType) {
                property = new ConstructedProperty(property, replacedType);
            }
            propertyMap.put(property.getName(), property);

            // Add the property to the full list regardless of access
            propertyListAll.add(property);

            // Restrict the regular property list to non-protected properties
            if (property.get("access") != StandardType.PROTECTED) {
                propertyList.add(property);
            }
        }
    }

    /**
     * Substitutes each method's return type and every parameter type. Only when at least one of
     * them changed is the method replaced by a ConstructedMethod. That wrapper carries the new
     * return type, plus the rebuilt parameter list if a parameter changed or the original list if
     * none did. The LinkedHashMap keeps the base type's method order.
     */
    private void loadMethods() {
        final DataList<? extends Method> methods = baseType.getMethods();
        methodMap = new LinkedHashMap<String, Method>();
        methodList = new ArrayDataList<Method>(StandardType.METHOD_LIST, methods.size());
        final List<? extends Type> typeParameters = baseType.getTypeParameters();
        for (Method method : methods) {
            final Type returnType = method.getReturnType();
            final Type replacedReturnType = replaceType(returnType, typeParameters, typeArguments);
            boolean replaced = false; // whether a parameter has been replaced
            final DataList<? extends Parameter> parameters = method.getParameters();
            final DataList<Parameter> list = new ArrayDataList<Parameter>(StandardType.PARAMETER_LIST, parameters.size());
            for (Parameter parameter : parameters) {
                final Type paramType = parameter.getValueType();
                final Type replacedParamType = replaceType(paramType, typeParameters, typeArguments);
                list.add(replacedParamType != paramType ? new ConstructedParameter(parameter, replacedParamType) : parameter);
                replaced |= replacedParamType != paramType;
            }
            if (replacedReturnType != returnType || replaced) {
                method = new ConstructedMethod(method, replacedReturnType != returnType ? replacedReturnType : returnType, replaced ? list : parameters);
            }
            methodMap.put(method.getName(), method);
            methodList.add(method);
        }
    }

    /**
     * Events are handled like methods but have no return type, so an event is wrapped in a
     * ConstructedEvent only when one of its parameter types changed.
     */
    private void loadEvents() {
        final Collection<? extends Event> events = baseType.getEvents();
        eventMap = new LinkedHashMap<String, Event>();
        eventList = new ArrayDataList<Event>(StandardType.EVENT_LIST, events.size());
        final List<? extends Type> typeParameters = baseType.getTypeParameters();
        for (Event event : events) {
            boolean replaced = false; // whether a parameter has been replaced
            final List<? extends Parameter> parameters = event.getParameters();
            final DataList<Parameter> list = new ArrayDataList<Parameter>(StandardType.PARAMETER_LIST, parameters.size());
            for (Parameter parameter : parameters) {
                final Type paramType = parameter.getValueType();
                final Type replacedParamType = replaceType(paramType, typeParameters, typeArguments);
                list.add(replacedParamType != paramType ? new ConstructedParameter(parameter, replacedParamType) : parameter);
                replaced |= replacedParamType != paramType;
            }
            if (replaced) {
                event = new ConstructedEvent(event, list);
            }
            eventMap.put(event.getName(), event);
            eventList.add(event);
        }
    }

    /**
     * Types that are not ReplaceableType are returned as the same object, so the reference
     * comparisons in the load methods treat them as unchanged.
     */
    @NotNull
    private static Type replaceType(@NotNull Type t, @NotNull List<? extends Type> typeParameters, @NotNull List<TypeArgument> typeArguments) {
        return t instanceof ReplaceableType ? ((ReplaceableType)t).replace(typeParameters, typeArguments) : t;
    }

    /**
     * Works in two stages. First, local type parameters appearing in subType are bound by matching
     * its arguments against this type's arguments, and then substituted. Second, subType's
     * arguments as seen from the base type are compared with this type's arguments position by
     * position. A contravariant parameter requires the other argument to accept this one, and any
     * other parameter requires this argument to accept the other. For example, a covariant slot
     * passes when this type holds a supertype and subType holds one of its subtypes.
     */
    private boolean argumentsCompatible(@NotNull Type subType) {

        // Check for local type parameters
        List<LocalTypeParameter> localTypeParameters = TypeUtils.extractTypeParameters(subType);
        if (!localTypeParameters.isEmpty()) {

            // Get arguments that correspond to the local type parameters
            final List<TypeArgument> localTypeArguments = extractCorrespondingArguments(subType, localTypeParameters);
            if (localTypeArguments == null) {

                // There are local type parameters that don't have corresponding arguments, therefore, ambiguous
                return false;
            }

            // Replace the local type parameters with their arguments
            subType = ((ReplaceableType)subType).replace(localTypeParameters, localTypeArguments);
        }

        // Compare arguments to respect covariance and contravariance
        final List<TypeArgument> otherArguments = TypeUtils.collectTypeArguments(baseType, subType);
        // A subType that TypeUtils cannot relate to the base type has no comparable arguments, so
        // it is not assignable.
        if (otherArguments == null) {
            return false;
        }
        final List<? extends Type> typeParameters = baseType.getTypeParameters();
        // The loop is bounded by this type's argument count and indexes the base type's parameters
        // and the other arguments in step with it, so all three lists must line up.
        for (int i = 0, size = typeArguments.size(); i < size; i++) {
            final TypeParameter typeParam = (TypeParameter) typeParameters.get(i);
            final Type argument = typeArguments.get(i).getType();
            final Type otherArgument = otherArguments.get(i).getType();
            if (typeParam.isContravariant() ? !otherArgument.isAssignableFrom(argument) : !argument.isAssignableFrom(otherArgument)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when the argument counts differ or when any local type parameter ends up
     * without a binding. Otherwise it returns the bindings in the order of localTypeParameters.
     */
    @Nullable
    private List<TypeArgument> extractCorrespondingArguments(@NotNull Type subType, @NotNull List<LocalTypeParameter> localTypeParameters) {

        // The number of arguments must be the same
        final List<TypeArgument> subTypeArguments = subType.getTypeArguments();
        final int size = typeArguments.size();
        if (subTypeArguments.size() != size) {
            return null;
        }

        // Extract the arguments that correspond to local type parameters
        final HashMap<Type, TypeArgument> extractedArguments = new HashMap<Type, TypeArgument>();
        // Each replaceable argument of subType is matched against this type's argument at the same
        // index. A local parameter nested deeper, for example inside an argument's own arguments,
        // is therefore bound to the corresponding part of this type's argument.
        for (int i = 0; i < size; i++) {
            final Type subTypeArgument = subTypeArguments.get(i).getType();
            if (subTypeArgument instanceof ReplaceableType) {
                ((ReplaceableType)subTypeArgument).extractTypeArguments(typeArguments.get(i).getType(), extractedArguments);
            }
        }

        // Collect the arguments that correspond to the local type parameters
        // Must be able to find arguments for all type parameters
        List<TypeArgument> localTypeArguments = new ArrayList<TypeArgument>(localTypeParameters.size());
        // One unbound parameter discards the partial result, and the whole match is then treated
        // as ambiguous.
        for (LocalTypeParameter localParam : localTypeParameters) {
            final TypeArgument argument = extractedArguments.get(localParam);
            if (argument == null) {
                localTypeArguments = null;
                break;
            }
            localTypeArguments.add(argument);
        }

        return localTypeArguments;
    }

}
