package com.raldaro.wcf.core.component;

import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.DefinitionConverter;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.Type;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The information available about a component.  A module will have
 * an implementation of this interface that contains the basic component information.
 *
 */
public interface ComponentInfo
{
    /**
     * Categories a component definition belongs to. getGroups returns a Set, so one definition can
     * be in several groups. Ordinals and EnumSet iteration follow the declaration order, so
     * inserting a constant in the middle shifts every later ordinal and changes the order groups
     * come out of a set.
     */
    public enum Group
    {
        common,
        chart,
        metric,
        table,
        layout,
        container,
        reporting,
        topology,
        beaninput,
        input,
        others,
        timerange,
        beta,
        alpha,
        legacy,
        internal,
        deprecated
    }
    /**
     * Identifier of the definition. Unlike most getters here it carries no nullness annotation, so
     * callers get no declared guarantee.
     */
    String getId();
    /**
     * Localization for this definition. AbstractTaskComponent.getI18n delegates here once init has
     * been called with this info.
     */
    I18n getI18n();
    /**
     * Class loader of the definition. getComponentClass, getEditorClass and getEditorWizardClass
     * can throw ClassNotFoundException, so a class named by the definition may be absent.
     */
    ClassLoader getClassLoader();

    /**
     * Returns the display name for the component.  This can optionally be localized.
     * @return The display name for the component.
     */
    String getDisplayName(Locale locale);

    /**
     * Returns the component class.
     * @return The component class.
     * @throws ClassNotFoundException
     */
    Class<?> getComponentClass() throws ClassNotFoundException;

    /**
     * Returns the set of groups to which this component definition belongs.
     */
    Set<Group> getGroups();

    /**
     * @return the deprecation date or {@code null} if the component is not deprecated.
     */
    @Nullable
    String getDeprecationDate();

    /**
     * @return an instance of the {@link ComponentCustomLogic} class, if one was defined for this component, otherwise
     * {@code null}
     */
    @Nullable
    ComponentCustomLogic getCustomLogic();

    /**
     * Returns the Java editor class for this component definition.
     * @return The editor class, or <code>null</code> if none was defined.
     * @throws ClassNotFoundException
     */
    @Nullable
    Class<?> getEditorClass() throws ClassNotFoundException;

    /**
     * @return the Java editor wizard class for this component definition, or <code>null</code>
     * if none was defined.
     */
    @Nullable
    Class<?> getEditorWizardClass() throws ClassNotFoundException;

    /**
     * @return true if the component wants the stylesheet to be used in queries
     */
    boolean getStylesheet();

    /** Returns the size that this component will use when being rendered. */
    WindowSizing getWindowSizing();
    
    /** Returns a set of output types supported by the component definition */
    @NotNull
    Set<OutputType> getSupportedOutputTypes();
    
    /** Returns whether a specific output type is supported by the component definition */
    boolean isOutputTypeSupported(OutputType aOutputType);
    
    /** Returns the specific output class for a given output type supported by the component definition.
     * Will return null if the type is not supported for the component.
     */
    String getOutputClassName(OutputType aOutputType);

    /**
     * Returns a collection of metric display modes that are supported by this component.
     * @return The metric display modes.
     */
    @NotNull
    Collection<MetricDisplayMode> getMetricDisplayModes();

    /**
     * Returns the name that should be displayed for the passed in metric display mode
     * in a given locale.
     * @param locale The locale in which to return the name.
     * @param name   The name of the metric display mode to retrieve the name.
     * @return       The displayed name for the metric.
     */
    @NotNull
    String getMetricDisplayName(@NotNull Locale locale, @NotNull String name);

    /**
     * Returns the normal generated context keys, excluding related inputs, that this component can generate.
     * These are the same values used to populate the data source object for an input variable
     * in the view.
     * @return The set of generated context keys for this component.
     */
    @NotNull
    Set<String> getGlobalGeneratedContextKeys();

    /**
     * Returns the internal generated context keys, excluding related inputs, that this component can generate.
     * These are the same values used to populate the data source object for an input variable
     * in the view.
     * @return The set of internal generated context keys for this component.
     */
    @NotNull
    Set<String> getGlobalInternalGeneratedContextKeys();

    /**
     * Returns the display name for this key in this component in a given locale.
     * @param key The generated context key to get the display name.
     * @param locale The locale to be used when generating the display
     * @return A string containing the name of the generated context key.
     */
    @NotNull
    String getGeneratedContextName(@NotNull String key, @NotNull Locale locale);

    /**
     * Returns the description for this key in this component in a given locale.
     * @param key The generated context key to get the description.
     * @param locale The locale to be used when generating the description
     * @return A string containing the description of the generated context key.
     */
    @NotNull
    String getGeneratedContextDescription(@NotNull String key, @NotNull Locale locale);

    /**
     * Returns the set of action names that this component can generate.
     * @return A set of Strings which are the names of the actions.
     */
    @NotNull
    Set<String> getActions();

    /**
     * Returns all of the portal actions for this component.
     */
    @NotNull
    List<ComponentAction> getPortalActions();

    /**
     * Returns the name for this action in this component in a given locale.
     * @param locale The locale to be used when generating the name
     * @param action The action to get the name.
     * @return A string containing the name of the action.
     */
    @NotNull
    String getActionName(@NotNull Locale locale, @NotNull String action);

    /**
     * Returns the description for this action in this component in a given locale.
     * @param locale The locale to be used when generating the description
     * @param action The action to get the description.
     * @return A string containing the description of the action.
     */
    @NotNull
    String getActionDescription(@NotNull Locale locale, @NotNull String action);

    /**
     * Get group name for a portal action.
     */
    @NotNull
    String getPortalActionGroup(@NotNull Locale locale, @NotNull String action);

    /**
     * Returns localized name for a portal action.
     */
    @NotNull
    String getPortalActionName(@NotNull Locale locale, @NotNull String action);

    /**
     * Returns the dynamic context name for this key in this component in a given locale.
     * @param key The dynamic context key to get the name.
     * @param locale The locale to be used when generating the name
     * @return A string containing the name of the dynamic context key.
     */
    @NotNull
    String getDynamicContextName(@NotNull String key, @NotNull Locale locale);

    /**
     * Returns the dynamic context description for this key in this component in a given locale.
     * @param key The dynamic context key to get the description.
     * @param locale The locale to be used when generating the description
     * @return A string containing the description of the dynamic context key.
     */
    @NotNull
    String getDynamicContextDescription(@NotNull String key, @NotNull Locale locale);

    /**
     * Returns the keys for context that is generated for the specified action.
     * @param actionName the action for which to retrieve the keys.
     * @param includeInternal <code>true</code> to add internal generated context, otherwise those keys are not added to the set.
     * @return A Set of Strings that contain the DeclaredContext keys
     */
    @NotNull
    Set<String> getGeneratedContextKeys(@NotNull String actionName, boolean includeInternal);

    /**
     * Returns the Metadata for given generated context key.
     *
     * @param inputName         name of input.
     * @param key               declared context.
     * @param componentEntity   PAG version of component.
     * @param metaDataProvider  The meta data provider.
     * @param context           execution context.
     *
     * @return the meta data, may be null when not specifically defined via {@link ComponentCustomLogic}.
     */
    @Nullable
    ValueMetaData getGeneratedContextKeyMetaData(@Nullable String inputName, @NotNull String key, @NotNull ComponentEntity componentEntity,
                                                 @NotNull ContextKeyMetaDataProvider metaDataProvider, @NotNull ComponentContext context);

    /**
     * Returns the meta data for given dynamic action key of a part.
     *
     * @param name              part name
     * @param context           execution context.
     * @param componentEntity   PAG version of component.
     * @param configData        An optional component configuration.
     * @param metaDataProvider  The meta data provider.
     *
     * @return the meta data, may be null when not specifically defined via {@link ComponentCustomLogic}.
     */
    @Nullable
    ValueMetaData getDynamicContextKeyMetaData(@NotNull String name, @NotNull ComponentContext context, @NotNull ComponentEntity componentEntity,
                                               @Nullable ConfigDataObject configData, @NotNull ContextKeyMetaDataProvider metaDataProvider);

    /**
     * Returns the keys for context that is generated for a specific input name in the output
     * @param inputName The name of the input in the module
     * @return A Set of Strings that contain the DeclaredContext keys
     */
    @NotNull
    Set<String> getGeneratedContextForInput(@Nullable String inputName);

    /**
     * Returns the keys for the dynamic contexts that could be generated for this component.
     * @param context The context for which to return the keys.
     * @return A filtered set of Strings that contain the DynamicContext keys.
     */
    @NotNull
    Set<String> getDynamicContextKeys(@NotNull ComponentContext context);

    /**
     * Retrieve the dynamic context keys for the part of the specified MDO type.
     *
     * @param mdoType the (MDO) type of the context to check.
     * @param dynamicContextProvider the dynamic context key provider
     * @param configData the component configuration.
     * @param context the component context.
     * @return the dynamic context keys, an empty set if none are implemented for the MDO type.
     */
    @NotNull
    Set<String> getDynamicContextKeys(@Nullable SimpleType<Type, Property> mdoType, @Nullable ContextKeyMetaDataProvider dynamicContextProvider, @Nullable ConfigDataObject configData, @NotNull ComponentContext context);

    /**
     * Retrieve information about the component.
     * @param locale The locale to use when retrieving the data.
     * @param stream An optional input stream.
     * @return An array of information about the component.
     */
    @NotNull
    String[] getComponentInformation(@NotNull Locale locale, @Nullable InputStream stream);

    /**
     * Returns the set of conversion targets for this component.
     *
     * @return the set of conversion targets for this component.
     */
    @NotNull
    Collection<String> getConvertTargets();

    /**
     * Retrieve the converter for the specified target.
     *
     * @param target the target.
     * @param classLoader the module class loader.
     * @return a DefinitionConverter for the specified target.
     * @throws ModuleOperationException if an error occurs getting the converter
     */
    @NotNull
    DefinitionConverter<? extends ComponentEntity> getConverter(String target, ClassLoader classLoader) throws ModuleOperationException;
}
