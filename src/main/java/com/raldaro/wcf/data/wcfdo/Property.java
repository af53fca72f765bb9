package com.raldaro.wcf.data.wcfdo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>A physically stored or calculated attribute of a NamespaceResource.</p>
 *
 * <p>All virtual properties, stores require getReference and getReferenceType.
 * getReference returns a chainable reference: you use the name of the value for property name.
 * If property value is String, reference Type is immediately Type string.</p>
 *
 */
public interface Property extends SimpleProperty<Type, Property> {
    /**
     * Interface fields are compile-time constants inlined into callers, so changing them requires
     * recompiling users.
     */
    String UNIQUE_ID = "uniqueId";
    String NAME = "name";

    /**
     * May return null when the annotation name is not set.
     */
    @Nullable
    Object getAnnotation(@NotNull String annotationName);

    @Nullable
    DataObject getUnit();

    int getPrecision();

    /**
     * @return null except when property is virtual. If property has an enum type, it is the type of the
     * state or rank properties
     */
    @Nullable
    Type getThresholdEnumType();
}
