package com.raldaro.wcf.data.wcfdo;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Type extends SimpleType<Type, Property> {
    /**
     * Retrieve the value of a type annotation.  Prior to the full implementation of
     * annotations on types, this method should always return null.
     *
     * @param name The name of the potential annotation
     * @return The annotation or null, if there is no such annotation
     */
    @Nullable
    Object getAnnotation(@NotNull String name);

    /**
     * Instances of this type - if the type is STATIC.
     *
     * @return The static determined instances of this type or an empty collection, if this type is reflective.
     */
    @NotNull
    Collection<? extends DataObject> getInstances();

    /**
     * Looks up the instance for a value, such as an enum value string; null when none matches.
     */
    @Nullable
    DataObject getInstance(@NotNull Object value);

    /**
     * Types that derive from this one; never null.
     */
    @NotNull
    Collection<? extends Type> getSubtypes();

    /**
     * Currently this means that the data object must implement the SyntheticOrigin marker interfaces,
     * and it must have the resetValues() method publicly accessible (protected, it will only appear in the runtime API).
     *
     * @return true if the data object represented by this data type is reloadable, false otherwise.
     */
    boolean isReloadable();

    /**
     * When true, DataSourceTypeUtils leaves this type out of query type lists.
     */
    boolean isHiddenInQueryTypeList();

    /**
     * When true, DataSourceTypeUtils leaves this type out of context type lists.
     */
    boolean isHiddenInContextTypeList();
}
