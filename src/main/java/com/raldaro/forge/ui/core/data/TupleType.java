/*
 * Models a tuple type whose element types are kept as an ordered list of type arguments, and
 * presents it to the type system as a list whose element type is the common type of those
 * arguments. Property, method, event and instance-class lookups are delegated to that list
 * supertype, while the name, path and namespace are the tuple's own. Assignability compares
 * element types position by position, so a tuple with more elements can be assigned to one with
 * fewer. replace and extractTypeArguments walk the element types in order, so generic tuples can
 * be substituted or matched against concrete ones.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Event;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link Type} implementation for tuple objects.
 */
public class TupleType implements ReplaceableType {

    private static final String NAME = "Tuple";
    private static final String QUALIFIED_NAME = "forge.lang.Tuple";

    private final List<TypeArgument> arguments;
    private final Type superType;
    private final Namespace namespace;

    /**
     * The argument-less form skips getCommonType, which would call get(0) on an empty list, and
     * fixes the supertype to a list of Object.
     */
    TupleType() {
        arguments = Collections.emptyList();
        superType = StandardType.LIST.construct(new TypeArgument(StandardType.OBJECT));
        namespace = StandardType.LANG;
    }

    public TupleType(TypeArgument... arguments) {
        this(Arrays.asList(arguments));
    }

    public TupleType(@NotNull List<TypeArgument> arguments) {
        // This is checked only when assertions are enabled; otherwise an empty list reaches
        // getCommonType below, and its get(0) throws.
        assert !arguments.isEmpty() : "There must be at least one argument";

        // The list is kept as passed; the varargs constructor hands in the fixed-size list view
        // that Arrays.asList builds over its array.
        this.arguments = arguments;
        // The element type is folded left to right, so for (A, B, C) it is common(common(A, B),
        // C).
        this.superType = StandardType.LIST.construct(new TypeArgument(getCommonType(arguments)));
        this.namespace = StandardType.LANG;
    }

    @Override
    @NotNull
    public String getResolvableName() {
        return NAME;
    }

    @Override
    @NotNull
    public Namespace getNamespace() {
        return namespace;
    }

    @Override
    @NotNull
    public String getResolvablePath() {
        return QUALIFIED_NAME;
    }

    @Override
    @NotNull
    public String getName() {
        return NAME;
    }

    public BlockRichText getDescription(@NotNull Locale locale) {
        return null;
    }

    @Override
    @NotNull
    public DataList<? extends Type> getTypeParameters() {
        return StandardType.EMPTY_TYPE_LIST;
    }

    @Override
    @NotNull
    public List<TypeArgument> getTypeArguments() {
        return arguments;
    }

    @Override
    @NotNull
    public Type getSuperType() {
        return superType;
    }

    @Override
    @NotNull
    public DataList<? extends Type> getInterfaces() {
        return StandardType.EMPTY_TYPE_LIST;
    }

    @Override
    @NotNull
    public Class<?> getInstanceClass() {
        return superType.getInstanceClass();
    }

    @Override
    public Property getProperty(@NotNull String propertyName) {
        return superType.getProperty(propertyName);
    }

    @Override
    @NotNull
    public Property getExpectedProperty(@NotNull String propertyName) {
        return superType.getExpectedProperty(propertyName);
    }

    @Override
    @NotNull
    public DataList<? extends Property> getProperties() {
        return superType.getProperties();
    }

    @Override
    @NotNull
    public DataList<? extends Property> getAllProperties() {
        return superType.getAllProperties();
    }

    /**
     * There are no declared members; every member comes from the list supertype through the
     * delegating lookups above.
     */
    @NotNull
    public Collection<? extends Property> getDeclaredProperties() {
        return Collections.emptyList();
    }

    @Override
    public Method getMethod(@NotNull String methodName) {
        return superType.getMethod(methodName);
    }

    @Override
    @NotNull
    public DataList<? extends Method> getMethods() {
        return superType.getMethods();
    }

    @NotNull
    public Collection<? extends Method> getDeclaredMethods() {
        return Collections.emptyList();
    }

    @Override
    public Event getEvent(@NotNull String eventName) {
        return superType.getEvent(eventName);
    }

    @Override
    @NotNull
    public DataList<? extends Event> getEvents() {
        return superType.getEvents();
    }

    @NotNull
    public Collection<? extends Event> getDeclaredEvents() {
        return Collections.emptyList();
    }

    @Override
    @NotNull
    public DataList<? extends Structure> getStaticInstances() {
        return StandardType.EMPTY_STRUCTURE_LIST;
    }

    @NotNull
    public DataList<? extends Type> getSubtypes() {
        return StandardType.EMPTY_TYPE_LIST;
    }

    /**
     * Element types are carried as concrete arguments rather than declared parameters, which is
     * why getTypeParameters is empty.
     */
    @Override
    public boolean isGeneric() {
        return false;
    }

    @Override
    public boolean isAssignableFrom(@NotNull Type subType) {
        // Accepts the NULL type, an equal tuple, a tuple whose leading element types are each
        // accepted position by position, or a type parameter judged by its constraint. For
        // example, Tuple<Number> accepts Tuple<Integer, String> if Number accepts Integer, but
        // Tuple<A, B> rejects Tuple<A> because 2 > 1. An argument-less tuple accepts every tuple.
        return subType == StandardType.NULL || equals(subType) ||
                (subType instanceof TupleType && argumentsCompatible(((TupleType) subType).arguments)) ||
                (subType instanceof TypeParameter && isAssignableFrom(((TypeParameter) subType).getConstraint()));
    }

    @NotNull
    @Override
    public String getRelativeName(@NotNull Namespace ref, @Nullable Map<String, ?> imports) {
        // The short name is used only when canUseShortName allows it for StandardType.TUPLE under
        // ref and imports, so the result is either Tuple<...> or forge.lang.Tuple<...>.
        String name = TypeUtils.canUseShortName(StandardType.TUPLE, ref, imports) ? NAME : QUALIFIED_NAME;

        if (arguments.isEmpty()) {
            return name;
        }
        else {
            StringBuilder sb = new StringBuilder(80);
            sb.append(name).append('<');
            TypeUtils.appendArguments(sb, arguments, ref, imports);
            sb.append('>');
            return sb.toString();
        }
    }

    @NotNull
    @Override
    public Type replace(@NotNull List<? extends Type> typeParameters, @NotNull List<TypeArgument> typeArguments) {
        // Arguments whose type is unchanged keep their original TypeArgument object. An
        // argument-less tuple always returns itself, so the asserting constructor is never given
        // an empty list from here.
        boolean replaced = false;
        int size = arguments.size();
        TypeArgument[] args = new TypeArgument[size];

        for (int i = 0; i < size; i++) {
            TypeArgument argument = arguments.get(i);
            Type originalType = argument.getType();
            Type replacedType = originalType instanceof ReplaceableType
                    ? ((ReplaceableType) originalType).replace(typeParameters, typeArguments) : originalType;
            // A substituted argument keeps the nullability of the one it replaces.
            args[i] = replacedType == originalType ? argument : new TypeArgument(replacedType, argument.isNullable());
            replaced |= replacedType != originalType;
        }

        // When nothing changes, this same instance is returned, so callers can detect "no
        // substitution" by identity.
        return replaced ? new TupleType(args) : this;
    }

    @Override
    public void extractTypeArguments(@NotNull Type actual, @NotNull Map<Type, TypeArgument> result) {
        // Only tuples are matched; any other actual type adds nothing to result.
        if (actual instanceof TupleType) {
            List<TypeArgument> queryArguments = getTypeArguments();
            List<TypeArgument> actualArguments = actual.getTypeArguments();
            int count = queryArguments.size();

            // As in argumentsCompatible, the actual tuple must have at least as many elements;
            // extra actual elements are ignored. Each replaceable element type recurses, so a type
            // parameter at position i records the actual type found at position i.
            if (count <= actualArguments.size()) {
                for (int i = 0; i < count; i++) {
                    Type query = queryArguments.get(i).getType();
                    if (query instanceof ReplaceableType) {
                        ((ReplaceableType) query).extractTypeArguments(actualArguments.get(i).getType(), result);
                    }
                }
            }
        }
    }

    @NotNull
    @Override
    public Type getType() {
        return superType.getType();
    }

    @Override
    public <T> T get(@NotNull String propertyName) {
        // The "name" property answers "Tuple" instead of the supertype's name; every other
        // property is read from the list supertype. The three overloads below follow the same
        // rule.
        return "name".equals(propertyName) ? (T) NAME : superType.get(propertyName);
    }

    @Override
    public <T> T get(@NotNull Property property) {
        return "name".equals(property.getName()) ? (T) NAME : superType.get(property);
    }

    @Override
    public <T> T get(@NotNull String propertyName, @NotNull Locale locale) {
        return "name".equals(propertyName) ? (T) NAME : superType.get(propertyName, locale);
    }

    @Override
    public <T> T get(@NotNull Property property, @NotNull Locale locale) {
        return "name".equals(property.getName()) ? (T) NAME : superType.get(property, locale);
    }

    /**
     * Equality depends only on the argument lists, and the getClass check rejects subclasses. Two
     * argument-less tuples are equal, and hashCode below agrees with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TupleType tupleType = (TupleType) o;
        return arguments.equals(tupleType.arguments);
    }

    @Override
    public int hashCode() {
        return arguments.hashCode();
    }

    @Override
    public String toString() {
        // Always uses the qualified name and joins each argument's toString with ", ".
        return arguments.isEmpty() ? QUALIFIED_NAME : QUALIFIED_NAME + '<' + StringUtils.join(arguments, ", ") + '>';
    }

    /**
     * The leading element types of this tuple must each accept the element at the same position in
     * otherArguments; a longer otherArguments list is allowed.
     */
    private boolean argumentsCompatible(@NotNull List<TypeArgument> otherArguments) {
        int length = arguments.size();

        if (length > otherArguments.size()) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (!arguments.get(i).getType().isAssignableFrom(otherArguments.get(i).getType())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Requires a non-empty list.
     */
    @NotNull
    private static Type getCommonType(@NotNull List<TypeArgument> arguments) {
        Type commonType = arguments.get(0).getType();

        for (int i = 1; i < arguments.size(); i++) {
            commonType = TypeUtils.getCommonType(commonType, arguments.get(i).getType());
        }

        return commonType;
    }

}
