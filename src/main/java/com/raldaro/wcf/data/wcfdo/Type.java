package com.raldaro.wcf.data.wcfdo;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>A type in the namespace - used to not only facilitate the identification of the object but also
 * related and alternate views that may exist.</p>
 *
 * <p>Types define all possible properties of a DataObject that they contain (including inherited from their parents).</p>
 *
 * <p>A DataObject is of a specific type and subtypes are supported. DataObject of type A are instanceOf(A), property
 * value types
 * with a type, A, and all of its subtypes should be treated compatibly wherever instances of A can be.  We call data
 * that has
 * a type attribute of A or any of its descendants implementations as compatible with the type A.</p>
 *
 * <p>Type defines both value and reference properties. Reference properties cannot be changed explicitly through
 * set or other methods, but a data object can reference another object via a reference property.</p>
 *
 */
public interface Type extends SimpleType<Type, Property> {
    /**
     * @param key the name
     * @return the final (supplied) annotation with name annotationName for
     * this type, or null if no annotation with that name can be found.
     */
    @Nullable
    Object getAnnotation(@NotNull String key);

    /**
     * Never null, possibly empty.
     */
    @NotNull Collection<? extends DataObject> getInstances();

    /**
     * May return null. Ids are unique only within one Type, so the same id may resolve to a
     * different object on another type.
     */
    @Nullable
    DataObject getInstance(@NotNull Object id);

    boolean isReloadable();

    /**
     * Independent of isHiddenInContextTypeList; a type may be hidden in one list and shown in the
     * other.
     */
    boolean isHiddenInQueryTypeList();

    boolean isHiddenInContextTypeList();
}
