package com.raldaro.forge.data;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type of the forge language: its members, its super type and interfaces, and its type
 * parameters or, when constructed, type arguments. A type is itself a structure whose type is its
 * metatype.
 */
public interface Type extends Resolvable, Structure {
    @NotNull
    String getName();

    @Nullable
    BlockRichText getDescription(@NotNull Locale locale);

    @NotNull
    DataList<? extends Type> getTypeParameters();

    @NotNull
    List<TypeArgument> getTypeArguments();

    @Nullable
    Type getSuperType();

    @NotNull
    DataList<? extends Type> getInterfaces();

    @NotNull
    Class<?> getInstanceClass();

    /**
     * @return the property of that name, declared or inherited, or null
     */
    @Nullable
    Property getProperty(@NotNull String propertyName);

    /**
     * Like getProperty, but throws IllegalStateException when there is no such property.
     */
    @NotNull
    Property getExpectedProperty(@NotNull String propertyName);

    /**
     * @return the properties, declared and inherited, but for the protected ones
     */
    @NotNull
    DataList<? extends Property> getProperties();

    /**
     * @return the properties, declared and inherited, the protected ones too
     */
    @NotNull
    DataList<? extends Property> getAllProperties();

    @NotNull
    Collection<? extends Property> getDeclaredProperties();

    @Nullable
    Method getMethod(@NotNull String methodName);

    @NotNull
    DataList<? extends Method> getMethods();

    @NotNull
    Collection<? extends Method> getDeclaredMethods();

    @Nullable
    Event getEvent(@NotNull String eventName);

    @NotNull
    DataList<? extends Event> getEvents();

    @NotNull
    Collection<? extends Event> getDeclaredEvents();

    @NotNull
    DataList<? extends Structure> getStaticInstances();

    @NotNull
    DataList<? extends Type> getSubtypes();

    boolean isGeneric();

    boolean isAssignableFrom(@NotNull Type subType);

    /**
     * @return the short name where the namespace ref or the imports make it unambiguous, else the
     * resolvable path
     */
    @NotNull
    String getRelativeName(@NotNull Namespace ref, @Nullable Map<String, ?> resolvedImports);
}
