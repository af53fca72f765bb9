package com.raldaro.wcf.core.component;

import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The custom component logic, created for a component that is configured via {@code <CustomLogic>} element in the component definition.
 */
public interface ComponentCustomLogic
{
    /**
     * Initialize the custom logic.
     *
     * @param info the component metadata.
     *
     * @throws IllegalArgumentException if something goes wrong initializing.
     */
    void init(@NotNull ComponentInfo info);

    /**
     * Validate the component.
     *
     * @param componentEntity the component entity
     * @param errors the list of errors to fill in.
     * @param context the component context.
     * @param metaDataProvider the metadata provider.
     */
    void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext context, @NotNull ContextKeyMetaDataProvider metaDataProvider);

    /**
     * Returns general metadata for a particular generated context key for a given component instance.
     *
     * @param inputName String name of the input to which the key relates if applicable.
     * @param key context key
     * @param componentEntity The PAG version of the component.
     * @param metaDataProvider      The metaDataProvider.
     * @param context   current context.
     *
     * @return metadata; could be null but not recommended.
     */
    @Nullable
    ValueMetaData getGeneratedContextKeyMetaData(@Nullable String inputName, @NotNull String key, @NotNull ComponentEntity componentEntity,
                                                 @NotNull ContextKeyMetaDataProvider metaDataProvider, @NotNull ComponentContext context);

    /**
     * Returns specific metadata for a particular key in a given dynamic action part
     *
     * @param context context
     * @param name    part name
     * @param componentEntity The PAG version of the component.
     *
     * @return metadata; could be null but not recommended.
     */
    @Nullable
    ValueMetaData getDynamicContextKeyMetaData(ComponentContext context, @NotNull String name, @NotNull ComponentEntity componentEntity);

    /**
     * Updates the inputs.
     * @param configData the component instance object.
     * @param inputs the list of pending inputs that are to be updated.
     */
    void updatePendingInputs(ConfigDataObject configData, List<ContextInput> inputs);

}
