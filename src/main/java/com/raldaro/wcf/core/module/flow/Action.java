package com.raldaro.wcf.core.module.flow;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An action pairs an identifier with the reaction that is invoked as a result of a view.
 */
public interface Action {
    /**
     * Get the action identifier.
     *
     * @return the action identifier.
     */
    @NotNull
    String getId();

    /**
     * Set the identifier for this action.
     *
     * @param id the action identifier.
     */
    void setId(@NotNull String id);

    /**
     * Get the reaction. This may be <code>null</code> for externally defined actions.
     *
     * @return the reaction, which may be <code>null</code>.
     */
    @Nullable
    Reaction getReaction();

    /**
     * Set the reaction for this action.
     *
     * @param reaction the reaction, which may be <code>null</code>.
     */
    void setReaction(@Nullable Reaction reaction);

    /**
     * Get the map from context variable which this action generates to an optional custom description.
     *
     * @return the map of generated mappings.
     */
    @NotNull
    Map<String, String> getGeneratedContextMappings();

    /**
     * Set an optional custom description for a context variable which this action generates.
     *
     * @param key the key  for which the mapping is to be set.
     * @param customDescription the description, or <code>null</code> to remove any mapping.
     * @return the existing value stored under that key, or <code>null</code> if there was no such value.
     */
    @Nullable
    String setGeneratedContextMapping(@NotNull String key, @Nullable String customDescription);

    /**
     * Get the description for a generated context mapping, or <code>null</code> if none is defined.
     * @param key the key for which the mapping description is being requested.
     * @return the description, or <code>null</code> if none is defined.
     */
    @Nullable
    String getGeneratedContextMapping(@NotNull String key);
}
