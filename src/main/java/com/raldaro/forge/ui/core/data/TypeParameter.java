/*
 * Stands for a named type variable in a generic declaration, bounded by a constraint type that is
 * Object unless another is given. Properties, methods, events, the supertype and the instance
 * class all come from the constraint, so code that holds a parameter sees what its bound offers.
 * replace swaps the parameter for the argument at its position in a parameter list, and
 * extractTypeArguments records the actual type it was matched against, widening to a common type
 * on repeated matches.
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

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link Type} used within a generic declaration to signify a parameter type.
 */
public class TypeParameter implements ReplaceableType {

    private final String name;
    private final Type constraint;
    private final boolean contravariant;

    /**
     * Creates a new {@code TypeParameter} with the specified name and a constraint type of {@code Object}.
     */
    public TypeParameter(@NotNull String name) {
        // The shorter constructors pass false for contravariance.
        this(name, StandardType.OBJECT, false);
    }

    /**
     * Creates a new {@code TypeParameter} with the specified name and constraint, and is not contravariant.
     */
    public TypeParameter(@NotNull String name, @NotNull Type constraint) {
        this(name, constraint, false);
    }

    /**
     * Creates a new {@code TypeParameter} with the specified name, constraint and contravariance.
     */
    public TypeParameter(@NotNull String name, @NotNull Type constraint, boolean contravariant) {
        this.name = name;
        this.constraint = constraint;
        this.contravariant = contravariant;
    }

    /**
     * The constraint on what types this parameter can take.
     */
    @NotNull
    public Type getConstraint() {
        return constraint;
    }

    public boolean isContravariant() {
        return contravariant;
    }

    @NotNull
    @Override
    public String getResolvableName() {
        return name;
    }

    @Override
    @NotNull
    public Namespace getNamespace() {
        // A parameter belongs to the root namespace and its path is its bare name, so it is never
        // package-qualified.
        return StandardType.ROOT;
    }

    @Override
    @NotNull
    public String getResolvablePath() {
        return name;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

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
        return Collections.emptyList();
    }

    @Override
    @NotNull
    public Type getSuperType() {
        // Supertype walks from a parameter lead straight to its bound.
        return constraint;
    }

    @Override
    @NotNull
    public DataList<? extends Type> getInterfaces() {
        return StandardType.EMPTY_TYPE_LIST;
    }

    @Override
    @NotNull
    public Class<?> getInstanceClass() {
        return constraint.getInstanceClass();
    }

    @Override
    public Property getProperty(@NotNull String propertyName) {
        return constraint.getProperty(propertyName);
    }

    @Override
    @NotNull
    public Property getExpectedProperty(@NotNull String propertyName) {
        return constraint.getExpectedProperty(propertyName);
    }

    @Override
    @NotNull
    public DataList<? extends Property> getProperties() {
        return constraint.getProperties();
    }

    @Override
    @NotNull
    public DataList<? extends Property> getAllProperties() {
        return constraint.getAllProperties();
    }

    @NotNull
    public Collection<? extends Property> getDeclaredProperties() {
        return Collections.emptyList();
    }

    @Override
    public Method getMethod(@NotNull String methodName) {
        return constraint.getMethod(methodName);
    }

    @Override
    @NotNull
    public DataList<? extends Method> getMethods() {
        return constraint.getMethods();
    }

    @NotNull
    public Collection<? extends Method> getDeclaredMethods() {
        return Collections.emptyList();
    }

    @Override
    public Event getEvent(@NotNull String eventName) {
        return constraint.getEvent(eventName);
    }

    @Override
    @NotNull
    public DataList<? extends Event> getEvents() {
        return constraint.getEvents();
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

    @Override
    public boolean isGeneric() {
        return false;
    }

    @Override
    public boolean isAssignableFrom(@NotNull Type subType) {
        // Matching is by identity: a parameter accepts only itself, not a same-named parameter or
        // a type that satisfies its constraint. equals is not overridden, so indexOf in replace
        // also matches by identity.
        return subType == this;
    }

    @NotNull
    @Override
    public String getRelativeName(@NotNull Namespace ref, @Nullable Map<String, ?> imports) {
        // The bare name is returned whatever ref and imports are.
        return name;
    }

    @NotNull
    @Override
    public Type replace(@NotNull List<? extends Type> typeParameters, @NotNull List<TypeArgument> typeArguments) {
        // Position lookup: with parameters [T, U] and arguments [String, Integer], U becomes
        // Integer. A parameter not in the list returns itself, and only the argument's type is
        // used. typeArguments must reach that index, or get throws.
        int i = typeParameters.indexOf(this);
        return i == -1 ? this : typeArguments.get(i).getType();
    }

    @Override
    public void extractTypeArguments(@NotNull Type actual, @NotNull Map<Type, TypeArgument> result) {
        TypeArgument current = result.get(this);
        // The first match stores actual; a later match replaces it with the common type of the
        // stored and new types. So T matched against Integer and then Double ends up with
        // TypeUtils' common type of the two.
        result.put(this, new TypeArgument(current == null ? actual : TypeUtils.getCommonType(current.getType(), actual)));
    }

    @NotNull
    @Override
    public Type getType() {
        // Type reflection and the property reads below all answer for the constraint.
        return constraint.getType();
    }

    @Override
    public <T> T get(@NotNull String propertyName) {
        return constraint.get(propertyName);
    }

    @Override
    public <T> T get(@NotNull Property property) {
        return constraint.get(property);
    }

    @Override
    public <T> T get(@NotNull String propertyName, @NotNull Locale locale) {
        return constraint.get(propertyName, locale);
    }

    @Override
    public <T> T get(@NotNull Property property, @NotNull Locale locale) {
        return constraint.get(property, locale);
    }

    @Override
    public String toString() {
        return name;
    }

}
