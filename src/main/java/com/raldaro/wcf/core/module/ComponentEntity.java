package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.module.flow.Flow;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entity that may have additional state and context mappings above and beyond the basic ones provided by all
 * Entities, such as the ID of the component and the generated mappings from the contexts in the component to context
 * elements in the primary context.
 */
public interface ComponentEntity extends ContextManagingEntity {
    /**
     * The id of the component whose context keys are mapped into the primary context by the
     * generated mappings.
     */
    @NotNull
    String getComponentId();

    /**
     * Callers must supply a non-null id.
     */
    void setComponentId(@NotNull String id);

    /**
     * Retrieves the appropriate key from the primary context.
     *
     * @param simpleKey the key into the component's context that indicates the key to get from the primary context;
     *                  this key may or may not exist, depending on how the calling class designed the ComponentEntity at
     *                  design time.
     * @param prefix    the prefix of the component key, or <code>null</code>
     * @return the mapped key from the primary context, or <code>null</code>
     */
    @Nullable
    public String getGeneratedContextMapping(@NotNull String simpleKey, @Nullable String prefix);


    /**
     * Returns all of the global generated context mappings in this component. This is mostly used for
     * presentation and auxiliary configuration purposes.
     */
    public Map<String, String> getGlobalGeneratedContextMappings();

    /**
     * Replaces the entire set of global generated context mappings.
     *
     * @param globalGeneratedContextMappings a set of mapping with wild Card specified as key, and different
     *                                       differentials as values.
     */
    public void setGlobalGeneratedContextMappings(Map<String, String> globalGeneratedContextMappings);

    /**
     * Returns the context key in the primary context which is present against the specified component context key in
     * the global generated mappings.
     *
     * @param simpleKey the key into the component's context
     * @param prefix    the prefix of the component key
     * @return the mapped primary context key, or <code>null</code>
     */
    @Nullable
    public String getStandardGeneratedContextKey(String simpleKey, String prefix);

    /**
     * No nullness contract is declared for the flow.
     */
    public Flow getFlow();

    /**
     * Replaces the current flow, and null is not excluded.
     */
    public void setFlow(Flow flow);

}
