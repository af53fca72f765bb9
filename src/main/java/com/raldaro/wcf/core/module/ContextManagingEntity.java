package com.raldaro.wcf.core.module;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * An Entity that highlights the "context" nature of Entity data objects.
 */
public interface ContextManagingEntity extends ConfigurableEntity {
    /**
     * Returns the context inputs for this Entity.  These are the values that may be provided for this Entity
     * to do its job.
     *
     * @return the context inputs for this Entity
     */
    @NotNull
    Map<String, ContextInput> getContextInputs();


    /**
     * Replaces the entire input map instead of merging into it.
     */
    void setContextInputs(@NotNull Map<String, ContextInput> newSet);

    /**
     * Adds one input alongside the existing ones.
     */
    void addContextInput(@NotNull ContextInput newValue);

    /**
     * Never null, even when no context values are set.
     */
    @NotNull
    Map<String, Object> getContext();

    Collection<ContextEntry> getContextEntries();

    void setContextEntries(Collection<ContextEntry> contextEntries);

}
