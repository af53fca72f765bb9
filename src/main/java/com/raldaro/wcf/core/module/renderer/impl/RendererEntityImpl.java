/*
 * Models a renderer module item named by a handler string, holding its handler configuration, an
 * optional declared value type, a list flag and a map of generated context mappings, and reads and
 * writes itself as XML through the JiBX runtime. When no value type is declared, the value type
 * and list flag come from a depth-first search of the handler's root config type for a property
 * whose default is a context runtime value with input key "value". Usage searches compare this
 * entity's fully qualified id with runtime values, static renderer values and type mappings, and
 * rewrite matching ids to a replacement entity's id when one is given. loadProperties copies state
 * from another instance of this class between the pre- and post-load hooks.
 */
package com.raldaro.wcf.core.module.renderer.impl;

import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleItemUsage;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.PropertyMapping;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.RendererType;
import com.raldaro.wcf.core.module.SearchCriteria;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.core.module.TypeMapping;
import com.raldaro.wcf.core.module.base.BaseEntity;
import com.raldaro.wcf.core.module.config.ConfigDataObjectStaticValueIterator;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.renderer.RendererInfo;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.util.RuntimeValueRendererFinder;
import com.raldaro.wcf.core.module.util.DefinitionUsageImpl;
import com.raldaro.wcf.core.module.util.DependencyUtils;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.services.usage.Usage;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class RendererEntityImpl extends BaseEntity implements RendererEntity, IUnmarshallable, IMarshallable
{
    /**
     * Looked up by name once, when the class loads, and passed to both constructors.
     */
    public static final Type TYPE = Metadata2NamespaceLoader.getType("Renderer");
    /**
     * The logger is keyed to the RendererEntity interface, not to this class.
     */
    private static final Log LOG = LogFactory.getLog(RendererEntity.class);

    private String handler;
    private ConfigDataObject handlerConfig;
    /**
     * Keeps mappings in insertion order; setGlobalGeneratedContextMappings refills this same
     * instance rather than replacing it.
     */
    private Map<String, String> globalGeneratedContextMappings = new LinkedHashMap<>();

    // The type name that this renderer supports. If null, the schema will be tapped for this info.
    private String valueType;
    /**
     * Read by isValueList only when valueType is non-null; otherwise the schema decides.
     */
    private boolean valueList;
    /**
     * Set after the first failed lookup of valueType so the error is logged only once;
     * loadProperties clears it.
     */
    private boolean valueTypeResolvingFailed;
    /**
     * Cached result of RendererManager.getType(handler); setHandler clears it so the next read
     * looks up the new handler.
     */
    private RendererType rendererType;

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

    /** No-argument constructor for JiBX. */
    RendererEntityImpl()
    {
        // Used by JiBX_module_newinstance_5_0 when no instance is supplied; handler and the other
        // fields are then filled from the XML attributes and elements.
        super(ModuleItemType.renderer, TYPE, false);
    }

    public RendererEntityImpl(String handler)
    {
        super(ModuleItemType.renderer, TYPE, true);
        this.handler = handler;
    }

    @Override
    public String getHandler()
    {
        return handler;
    }

    @Override
    public void setHandler(final String handler)
    {
        this.handler = handler;
        // Drops the cached type, which belongs to the old handler.
        rendererType = null;
    }

    @Override
    public RendererType getRendererType()
    {
        // A null result from RendererManager is not cached, so the lookup repeats on each call
        // until it succeeds.
        if (rendererType == null) {
            rendererType = RendererManager.getType(handler);
        }

        return rendererType;
    }

    @Override
    public ConfigDataObject getConfiguration()
    {
        return handlerConfig;
    }

    @Override
    public void setConfiguration(final ConfigDataObject config)
    {
        handlerConfig = config;
    }

    @Override
    public void setValueType(final String valueType)
    {
        this.valueType = valueType;
    }

    @Override
    public boolean isValueList()
    {
        // A declared valueType makes the stored flag win; otherwise only a schema property whose
        // list state is TriState.TRUE gives true, and no root type or no matching property gives
        // false.
        if (valueType != null) {
            return valueList;
        }

        Pair<Type, TriState> md = getInputValueMetaDataFromSchema();
        if (md == null) {
            return false;
        }

        return md.getSecond() == TriState.TRUE;
    }

    @Override
    public void setValueList(final boolean valueList)
    {
        this.valueList = valueList;
    }

    @Override
    @Nullable
    public Type getValueType()
    {
        if (valueType != null) {
            // A name TypeRegistry cannot resolve does not return here; control falls through to
            // the schema lookup below.
            Type dataType = TypeRegistry.getType(valueType);
            if (dataType != null) {
                return dataType;
            } else if (!valueTypeResolvingFailed) {
                LOG.error("Value set to unknown type: " + valueType + " checking component schema for value type " +
                                  "instead");
                valueTypeResolvingFailed = true;
            }
        }

        // Without RendererInfo for the handler the result is null, even though the schema lookup
        // below only needs the root config type.
        RendererInfo rendererInfo = getRendererInfo();
        if (rendererInfo == null) {
            LOG.error("failed to find RendererInfo for renderer handler: " + handler);
            return null;
        }

        // Example: a root type whose property has a leaf config type mapped to a WCF type and a
        // default context runtime value with input key "value" yields that WCF type.
        Pair<Type, TriState> md = getInputValueMetaDataFromSchema();
        if (md == null) {
            return null;
        }

        return md.getFirst();
    }

    private RendererInfo getRendererInfo()
    {
        return RendererManager.getRendererInfo(handler);
    }

    @Override
    @Nullable
    public String getValueTypeString()
    {
        return valueType;
    }

    @Override
    public void matches(@NotNull final SearchCriteria criteria, final List<SearchResult> results,
                        @NotNull final Locale locale)
    {
        criteria.matchesRenderer(this, results, locale);
    }

    @Override
    public void removed()
    {
        super.removed();
        RendererManager.removeRenderer(fullyQualifiedId);
    }

    @Nullable
    private Pair<Type, TriState> getInputValueMetaDataFromSchema()
    {
        // Null when the handler has no renderer root type, which callers treat as "no schema
        // information".
        ConfigType rootType = ConfigDataUtils.getRendererRootType(handler);
        if (rootType == null) {
            return null;
        }

        return checkPropertiesForValue(rootType.getProperties());
    }

    @Nullable
    private static Pair<Type, TriState> checkPropertiesForValue(final Collection<ConfigProperty> properties)
    {
        // Properties are visited in the collection's iteration order; enum or property-less types
        // are checked directly, composite types are searched recursively, and the first match is
        // returned.
        for (final ConfigProperty property : properties) {
            final ConfigType propertyType = property.getValueType();
            if (propertyType.isEnum() || propertyType.getProperties().isEmpty()) {
                Object defaultValue = property.getDefault();
                if (defaultValue instanceof ContextRuntimeValue) {
                    ContextRuntimeValue contextRV = (ContextRuntimeValue) defaultValue;
                    if ("value".equals(contextRV.getInputKey())) {
                        Type fromConfigType = ConfigTypeRegistry.getWcfTypeFromConfigType(propertyType);
                        // A matching property whose config type has no WCF type ends the whole
                        // search with null instead of moving on to later properties.
                        if (fromConfigType == null) {
                            LOG.error("for Input Value property \"" + property.getName() +
                                              "\" default type is \"" + propertyType.getName() + "\" but unable to " +
                                              "find a corresponding data type");
                            return null;
                        }

                        // The second element is the property's list state, which isValueList
                        // compares with TriState.TRUE.
                        return new Pair<>(fromConfigType, property.getList());
                    }
                }
            } else {
                // A null from the nested search means no match there, so the loop continues with
                // the next sibling property.
                Pair<Type, TriState> pair = checkPropertiesForValue(propertyType.getProperties());
                if (pair != null) {
                    return pair;
                }
            }

        }

        return null;
    }

    @Override
    public void loadProperties(final Definition definition)
    {
        // The pre- and post-load hooks bracket the base copy and every field copy below.
        preLoadProperties();
        super.loadProperties(definition);

        // The definition must be a RendererEntityImpl, or this cast throws ClassCastException.
        RendererEntityImpl entity = (RendererEntityImpl) definition;
        handlerConfig = entity.handlerConfig;
        valueType = entity.valueType;
        valueList = entity.valueList;
        rendererType = entity.rendererType;

        // notify the module that the originating UUID has been cleared
        UUID uuid = entity.getOriginatingUuid();
        if (uuid != null) {
            module.rendererOriginatingUuidCleared(uuid);
        }

        // Entries are copied into this entity's own map, so later changes to the source's map do
        // not show here.
        setGlobalGeneratedContextMappings(entity.globalGeneratedContextMappings);
        // Cleared so that a newly loaded valueType that cannot be resolved is logged once again.
        valueTypeResolvingFailed = false;

        postLoadProperties();
    }

    // Override for BaseEntity

    @Override
    @Nullable
    public String getGeneratedContextMapping(@NotNull final String key)
    {
        // Only the global mappings are consulted; a key with no entry gives null.
        String customKey = globalGeneratedContextMappings.get(key);
        if (customKey != null) {
            return customKey;
        }

        return null;
    }

    @Override
    public Map<String, String> getGlobalGeneratedContextMappings()
    {
        return globalGeneratedContextMappings;
    }

    @Override
    public void setGlobalGeneratedContextMappings(final Map<String, String> mappings)
    {
        // Clearing first means keys absent from the new mappings do not survive.
        globalGeneratedContextMappings.clear();
        globalGeneratedContextMappings.putAll(mappings);
    }

    @Override
    public com.raldaro.wcf.core.module.Definition createCopy(@Nullable final Module targetModule,
                                                           @Nullable final Locale locale)
            throws ModuleOperationException
    {
        // The i18n handling below runs only when both the source and target modules are known: a
        // user target gets i18n runtime values turned into strings, any other target gets them
        // copied from the source module.
        RendererEntityImpl copy = (RendererEntityImpl) super.createCopy(targetModule, locale);

        if (targetModule != null && module != null) {
            if (targetModule.isUser()) {
                copy.convertI18nRvsToString(module);
            } else {
                copy.checkForI18nRVsToCopy(module, targetModule);
            }
        }

        if (copy.handlerConfig != null) {
            // Runs on the copy's configuration, not on this entity's.
            resolveViewForwardReference(copy.handlerConfig);
        }

        return copy;
    }

    @Override
    public void convertI18nRvsToString(@NotNull final Module expectedSrcModule)
    {
        super.convertI18nRvsToString(expectedSrcModule);

        // Extends the base conversion to the runtime values held in the handler configuration.
        checkConfigForI18nRvsToConvert(handlerConfig, expectedSrcModule);
    }

    @Override
    @NotNull
    public RuntimeValueVisitor checkForI18nRVsToCopy(@NotNull final Module srcModule, @NotNull final Module targetModule)
    {
        RuntimeValueVisitor visitor = super.checkForI18nRVsToCopy(srcModule, targetModule);

        // The visitor returned by the base class is reused, so findings from the base definition
        // and from the handler configuration build up in one visitor.
        checkConfigForI18nRVsToCopy(handlerConfig, visitor);
        return visitor;
    }

    @Override
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange)
    {
        String propertyName = property.getName();

        // These two names are answered from this entity's fields; rendererType is returned as the
        // enum constant's name, and every other property goes to the base class.
        if ("handler".equals(propertyName)) {
            return handler;
        } else if ("rendererType".equals(propertyName)) {
            return getRendererType().name();
        }

        return super.get(property, locale, timeRange);
    }

    // Usages methods

    @Override
    protected boolean getUsagesFromRV(RuntimeValue rv, @Nullable Entity replacementEntity,
                                      DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos)
    {
        // The finder is built from this entity's id and the replacement entity, which may be null;
        // isFound reports whether the visited value refers to this renderer.
        RuntimeValueRendererFinder visitor = new RuntimeValueRendererFinder(fullyQualifiedId,
                (RendererEntity) replacementEntity);
        rv.accept(visitor);
        if (visitor.isFound()) {
            // The usage is tagged as a runtime value before being recorded.
            usageInfo.setValueType(DefinitionUsage.ValueUsageType.runtimevalue);
            usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
            return true;
        }

        return false;
    }

    @Override
    protected boolean getUsagesFromStaticValues(final ConfigDataObject checkConfig,
                                                @Nullable final Entity replacementEntity,
                                                @NotNull final DefinitionUsage<? extends Definition> usageInfo,
                                                @NotNull final Set<Usage> usageInfos)
    {
        // The base result is kept, and any matching DataRenderer below also makes the result true.
        boolean rc = super.getUsagesFromStaticValues(checkConfig, replacementEntity, usageInfo, usageInfos);

        ConfigDataObjectStaticValueIterator<DataRenderer> it =
                new ConfigDataObjectStaticValueIterator<>(checkConfig, DataRenderer.class);

        // With no replacement the loop stops at the first match, since one usage is enough; with a
        // replacement every matching DataRenderer gets the new id.
        for (DataRenderer dr : it) {
            if (getFullyQualifiedId().equals(dr.getId())) {
                rc = true;
                usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
                if (replacementEntity == null) {
                    break;
                }
                dr.setId(replacementEntity.getFullyQualifiedId());
            }
        }

        return rc;
    }

    @Override
    protected boolean getUsagesFromTypeMapping(TypeMapping mapping, Entity replacementEntity,
                                               DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos)
    {
        if (mapping == null) {
            return false;
        }

        String mappingRendererId = mapping.getRendererId();
        // When the top-level renderer id matches and there is no replacement, the method returns
        // true at once without looking at property mappings.
        if (mappingRendererId != null && getFullyQualifiedId().equals(mappingRendererId)) {
            usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
            if (replacementEntity == null) {
                return true;
            }
            mapping.setRendererId(replacementEntity.getFullyQualifiedId());
        }

        // Computed from the id read before any rewrite, so a top-level match that was just
        // replaced still counts as found.
        boolean referenceFound = mappingRendererId != null && getFullyQualifiedId().equals(mappingRendererId);
        for (PropertyMapping propertyMapping : mapping.getPropertyMappings().values()) {
            if (getFullyQualifiedId().equals(propertyMapping.getRendererId())) {
                referenceFound = true;
                // This sets the value type on the shared usageInfo only for property-mapping
                // matches; a top-level match is recorded with whatever value type usageInfo
                // already had.
                usageInfo.setValueType(DefinitionUsage.ValueUsageType.propertyMapping);
                usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
                if (replacementEntity == null) {
                    break;
                }
                propertyMapping.setRendererId(replacementEntity.getFullyQualifiedId());
            }
        }

        return referenceFound;
    }

    @Override
    public Collection<ModuleItemUsage> getDependencies()
    {
        Collection<ModuleItemUsage> dependencies = super.getDependencies();
        // Dependencies found in the handler configuration are added to the collection returned by
        // the base class.
        DependencyUtils.findDependenciesFromConfigDataObject(handlerConfig, dependencies,
                                                             DefinitionUsage.EntityUsageType.config,
                                                             DefinitionUsage.ValueUsageType.unknown);

        return dependencies;
    }

    // JiBX binding methods

    public static RendererEntityImpl JiBX_module_newinstance_5_0(RendererEntityImpl obj, UnmarshallingContext ctx)
            throws JiBXException
    {
        // An instance passed in by the caller is reused, so unmarshalling can fill an existing
        // object.
        if (obj == null) {
            obj = new RendererEntityImpl();
        }
        return obj;
    }

    public static RendererEntityImpl JiBX_module_unmarshalAttr_5_0(RendererEntityImpl obj, UnmarshallingContext ctx)
            throws JiBXException
    {
        // The instance is pushed as a tracked object while its attributes are read, then popped
        // before returning.
        ctx.pushTrackedObject(obj);
        BaseEntity.JiBX_module_unmarshalAttr_4_0(obj, ctx);
        // The handler attribute is read with no default, while value-type defaults to null and
        // value-list to false, matching what the marshal side leaves out.
        obj.handler = ctx.attributeText(null, "handler");
        obj.valueType = ctx.attributeText(null, "value-type", null);
        obj.valueList = ctx.attributeBoolean(null, "value-list", false);
        ctx.popObject();
        return obj;
    }

    @SuppressWarnings("unchecked")
    public static RendererEntityImpl JiBX_module_unmarshal_5_0(RendererEntityImpl obj, UnmarshallingContext ctx)
            throws JiBXException
    {
        ctx.pushObject(obj);
        BaseEntity.JiBX_module_unmarshal_4_0(obj, ctx);
        // The current map is handed to the map unmarshaller, which returns the map stored back
        // into the field.
        obj.globalGeneratedContextMappings = (Map) ctx.getUnmarshaller("java.util.Map-6").unmarshal(obj.globalGeneratedContextMappings, ctx);
        ConfigDataObject config;
        // The configuration element is optional; when it is absent handlerConfig becomes null,
        // dropping any earlier value.
        if (!ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").isPresent(ctx)) {
            config = null;
        } else {
            ConfigDataObject handlerConfig = obj.handlerConfig;
            config = (ConfigDataObject) ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject")
                    .unmarshal(handlerConfig, ctx);
        }
        obj.handlerConfig = config;
        ctx.popObject();
        return obj;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.renderer.impl.RendererEntityImpl";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException
    {
        // Delegates to the unmarshaller registered under this class name, passing this instance so
        // it is filled in place.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.impl.RendererEntityImpl").unmarshal(this, ctx);
    }

    @Override
    public String JiBX_getName()
    {
        return "com.raldaro.wcf.core.module.renderer.impl.RendererEntityImpl";
    }

    public static void JiBX_module_marshalAttr_5_0(RendererEntityImpl obj, MarshallingContext ctx)
            throws JiBXException
    {
        ctx.pushObject(obj);
        BaseEntity.JiBX_module_marshalAttr_4_0(obj, ctx);
        // handler is always written, value-type only when set and value-list only when true, so
        // reading back uses the defaults for the omitted ones.
        MarshallingContext context = ctx.attribute(0, "handler", obj.handler);
        if (obj.valueType != null) {
            context = context.attribute(0, "value-type", obj.valueType);
        }
        boolean valueList = obj.valueList;
        if (valueList) {
            context.attribute(0, "value-list", Utility.serializeBoolean(valueList));
        }
        ctx.popObject();
    }

    public static void JiBX_module_marshal_5_0(RendererEntityImpl obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        BaseEntity.JiBX_module_marshal_4_0(obj, ctx);
        // The mappings map is always written and the configuration only when present, mirroring
        // the optional read in JiBX_module_unmarshal_5_0.
        ctx.getMarshaller("java.util.Map-6").marshal(obj.globalGeneratedContextMappings, ctx);
        if (obj.handlerConfig != null) {
            ctx.getMarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").marshal(obj.handlerConfig, ctx);
        }
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException
    {
        // Delegates to the marshaller registered under this class name, which writes the renderer
        // element around this instance.
        ctx.getMarshaller("com.raldaro.wcf.core.module.renderer.impl.RendererEntityImpl").marshal(this, ctx);
    }

}
