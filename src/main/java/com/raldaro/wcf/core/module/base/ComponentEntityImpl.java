/*
 * Abstract base for component entities that adds a component id, a map of global generated-context
 * key mappings and an optional flow to ContextManagingEntityImpl. Generated-context lookups check
 * the global mappings first and fall back to the mappings of a named action in the flow.
 * loadProperties and createCopy carry the flow and mappings over from a source definition, and
 * createCopy then runs a forward-reference resolver over the reaction of each action in the copied
 * flow. The static JiBX methods read and write a "component" attribute and the child elements
 * inputs, context, mappings, flow and configuration, in that same order on both sides.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleItemUsage;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;
import com.raldaro.wcf.core.module.flow.impl.FlowImpl;
import com.raldaro.wcf.core.module.util.DependencyUtils;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public abstract class ComponentEntityImpl extends ContextManagingEntityImpl implements ComponentEntity {

    /** Logger for class. */
    private static final Log LOG = LogFactory.getLog(ComponentEntityImpl.class);

    /**
     * Written and read as the "component" XML attribute by the JiBX methods below.
     */
    private String componentId;

    /**
     * Maps standard keys to custom keys. The linked map keeps insertion order, and
     * getStandardKey's scan follows that order, so the first matching entry wins.
     */
    private Map<String, String> globalGeneratedContextMappings =
            new LinkedHashMap<String, String>();

    /** Flow, can be null. */
    private Flow flow;

    /**
     * Names the JiBX binding factory that the static JiBX_ methods in this class serve.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

    /**
     * Create new component entity entry.
     *
     * @param itemType  The item type of the module component entity.
     * @param type  The type defined in the namespace describing the
     * semantic of the module component entity.
     * @param setUuid  Whether the ID should be set to a new UUID.
     * @param componentId identity of the WCF component
     */
    protected ComponentEntityImpl(@NotNull final ModuleItemType itemType,
                                  @NotNull final Type type,
                                  final boolean setUuid,
                                  @NotNull final String componentId) {

        super(itemType, type, setUuid);

        this.componentId = componentId;
    }

    /**
     * Create a new component entity entry with the specified unique identifier. This
     * variant allows externally specified compoent entity IDs to be set.
     *
     * @param itemType  The item type of the module component entity.
     * @param type  The type defined in the namespace describing the
     * semantic of the module component entity.
     * @param id  The global unique ID for the component entity. Can be <code>null</code>.
     * @param setUuid  Whether the ID should be set to a new UUID.
     * @param componentId identity of the WCF component
     */
    protected ComponentEntityImpl(@NotNull final ModuleItemType itemType,
                                  @NotNull final Type type,
                                  @Nullable final String id,
                                  final boolean setUuid,
                                  @NotNull final String componentId) {

        super(itemType, type, id, setUuid);

        this.componentId = componentId;
    }

    /** {@inheritDoc} */
    public void setComponentId(@NotNull final String componentId) {
        this.componentId = componentId;
    }

    @Override
	public void loadProperties(Definition definition) {
        super.loadProperties(definition);
        // The definition must be a ComponentEntityImpl, or this cast throws ClassCastException.
        final ComponentEntityImpl componentEntity = (ComponentEntityImpl) definition;
        // The copy takes the same Flow object as the source, not a separate one.
        this.flow = componentEntity.flow;
        // Entries are copied into this entity's own map, so later changes to the source map do not
        // reach this one.
        setGlobalGeneratedContextMappings(componentEntity.globalGeneratedContextMappings);
    }

    @Override
	public Definition createCopy(@Nullable Module targetModule, @Nullable Locale locale)
            throws ModuleOperationException {

        final ComponentEntityImpl copy = (ComponentEntityImpl) super.createCopy(targetModule, locale);

        // Resolve forward references in the reactions of the copied flow.
        if (copy.flow != null) {

            // A single visitor instance is reused for the reactions of every action.
            final ReactionVisitor visitor = new ReactionViewForwardReferenceResolver();

            for (final Action action : copy.flow.getActions()) {
                final Reaction reaction = action.getReaction();
                if (reaction != null) {
                    try {
                        // An IOException is only logged, and the loop continues with the remaining
                        // actions, so the copy is still returned.
                        reaction.accept(visitor);
                    } catch (final IOException error) {
                        LOG.error("unexpected IOException", error);
                    }
                }
            }
        }

        return copy;
    }

    /** {@inheritDoc} */
    @NotNull
    public String getComponentId() {
        return componentId;
    }

    /** {@inheritDoc} */
    public Flow getFlow() {
        return flow;
    }

    /** {@inheritDoc} */
    public void setFlow(final Flow flow) {
        this.flow = flow;
    }

    /** {@inheritDoc} */
    @Nullable
    public String getGeneratedContextMapping(@NotNull final String key, @Nullable final String actionId) {

        // Global mappings take priority. For example, with global {"orderId" -> "myOrder"}, a call
        // for "orderId" returns "myOrder" and never consults the flow. A missing key falls back to
        // the named action; a null actionId, a null flow or an unknown action gives null. Map.get
        // matches the key case-sensitively.
        final String customKey = globalGeneratedContextMappings.get(key);

        if (customKey == null && actionId != null) {
            final Action action = flow == null ? null : flow.getAction(actionId);
            return action == null ? null : action.getGeneratedContextMapping(key);
        }
        return customKey;
    }

    /** {@inheritDoc} */
    public Map<String, String> getGlobalGeneratedContextMappings() {
        return globalGeneratedContextMappings;
    }

    /** {@inheritDoc} */
    public void setGlobalGeneratedContextMappings(final Map<String, String> mappings) {
        // The map is cleared and refilled in place rather than replaced, so references returned by
        // getGlobalGeneratedContextMappings keep reflecting the current mappings.
        globalGeneratedContextMappings.clear();
        globalGeneratedContextMappings.putAll(mappings);
    }

    /**
     * {@inheritDoc}
     *
     * Looks up the standard key mapped to the supplied custom key, first in the global
     * mappings and then in the mappings of the given action.
     */
    @Nullable
    public String getStandardGeneratedContextKey(final String customKey, final String actionId) {
        // This is a reverse lookup from custom key to standard key and ignores case. For example,
        // with {"orderId" -> "MyOrder"}, customKey "myorder" returns "orderId". The action's
        // mappings are searched only if the global ones give no match.
        String standardKey = getStandardKey(customKey, globalGeneratedContextMappings);
        if (standardKey == null) {
            final Action action = flow == null ? null : flow.getAction(actionId);
            if (action != null) {
                standardKey = getStandardKey(customKey, action.getGeneratedContextMappings());
            }
        }
        return standardKey;
    }

    /**
     * Return a collection of the items currently referenced by this component entity,
     * including those referenced from its flow.
     *
     * @return The collection of usage details that this component entity depends upon.
     */
    @Override
	public Collection<ModuleItemUsage> getDependencies() {
        // Flow dependencies are added to the same collection that the superclass returned.
        final Collection<ModuleItemUsage> dependencies = super.getDependencies();
        DependencyUtils.findDependenciesFromFlow(getFlow(), dependencies);
        return dependencies;
    }

    @Override
	protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {

        final Object result;

        // Only componentId, generatedContext and flow are handled here; every other property name
        // goes to the superclass.
        final String propertyName = property.getName();
        if ("componentId".equals(propertyName)) {
            result = componentId;
        } else if ("generatedContext".equals(propertyName)) {
            // The mappings are converted to data objects anew on each request.
            result = ModuleUtils.getContextMappingsDataObjects(globalGeneratedContextMappings);
        } else if ("flow".equals(propertyName)) {
            result = flow;
        } else {
            result = super.get(property, locale, timeRange);
        }

        return result;
    }

    /**
     * A linear scan that returns the standard key of the first mapping whose custom key matches,
     * ignoring case. customKey must not be null, because equalsIgnoreCase is called on it.
     */
    private static String getStandardKey(final String customKey, final Map<String, String> gc) {
        for (final Map.Entry<String, String> genMapping : gc.entrySet()) {
            if (customKey.equalsIgnoreCase(genMapping.getValue())) {
                return genMapping.getKey();
            }
        }
        return null;
    }

    // JiBX binding methods

    public static ComponentEntityImpl JiBX_module_unmarshalAttr_6_0(final ComponentEntityImpl entity,
                                                                    final UnmarshallingContext ctx)
            throws JiBXException {
        ctx.pushTrackedObject(entity);
        // No default is supplied here, unlike the three-argument form used for display-name in the
        // context marshaller.
        entity.componentId = ctx.attributeText(null, "component");
        ctx.popObject();
        return entity;
    }

    public static ComponentEntityImpl JiBX_module_unmarshal_6_0(final ComponentEntityImpl entity,
                                                                final UnmarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(entity);
        // The inputs element is optional. Each ContextInputImpl is read and added for as long as
        // its unmarshaller reports one present.
        if (ctx.isAt(null, "inputs")) {
            ctx.parsePastStartTag(null, "inputs");
            while (ctx.getUnmarshaller("com.raldaro.wcf.core.module.base.ContextInputImpl").isPresent(ctx)) {
                entity.addContextInput((ContextInputImpl) ctx
                        .getUnmarshaller("com.raldaro.wcf.core.module.base.ContextInputImpl").unmarshal(null, ctx));
            }
            ctx.parsePastCurrentEndTag(null, "inputs");
        }

        final ComponentEntityContext newContext;
        // The context is unmarshalled into the entity's existing context object, so entries are
        // added to it. If no context is present, setContext(null) clears it.
        if (!ctx.getUnmarshaller("com.raldaro.wcf.core.module.base.ComponentEntityContext-0").isPresent(ctx)) {
            newContext = null;
        } else {
            newContext = (ComponentEntityContext) ctx
                    .getUnmarshaller("com.raldaro.wcf.core.module.base.ComponentEntityContext-0")
                    .unmarshal(entity.context, ctx);
        }
        entity.setContext(newContext);

        // The mappings map is always read, and the returned map replaces the field.
        entity.globalGeneratedContextMappings = (Map<String, String>) ctx.getUnmarshaller("java.util.Map-3")
                .unmarshal(entity.globalGeneratedContextMappings, ctx);

        final Flow newFlow;
        if (!ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.FlowImpl").isPresent(ctx)) {
            newFlow = null;
        } else {
            newFlow = (Flow) ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.FlowImpl")
                    .unmarshal((FlowImpl) entity.flow, ctx);
        }
        // An absent flow element sets the flow to null, clearing any earlier value.
        entity.flow = newFlow;

        final ConfigDataObject newConfiguration;
        if (!ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").isPresent(ctx)) {
            newConfiguration = null;
        } else {
            newConfiguration = (ConfigDataObject) ctx
                    .getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject")
                    .unmarshal(entity.configuration, ctx);
        }
        // As with the flow, an absent configuration clears the field.
        entity.configuration = newConfiguration;

        // Pairs with the pushObject above, so the context's object stack is restored before
        // returning.
        ctx.popObject();
        return entity;
    }

    public static void JiBX_module_marshalAttr_6_0(final ComponentEntityImpl entity, final MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(entity);
        ctx.attribute(0, "component", entity.componentId);
        ctx.popObject();
    }

    public static void JiBX_module_marshal_6_0(final ComponentEntityImpl entity, final MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(entity);
        // Elements are written in the same order that JiBX_module_unmarshal_6_0 reads them:
        // inputs, context, mappings, flow, configuration. Changing the order on one side only
        // would break reading.
        if (entity.contextInputTest()) {
            ctx.startTag(0, "inputs");
            final Iterator<?> inputs = entity.contextInputIterator();
            while (inputs.hasNext()) {
                final ContextInputImpl input = (ContextInputImpl) inputs.next();
                ctx.getMarshaller("com.raldaro.wcf.core.module.base.ContextInputImpl").marshal(input, ctx);
            }
            ctx.endTag(0, "inputs");
        }
        // A null context is skipped here. The context marshaller also writes nothing for an empty
        // one.
        if (entity.context != null) {
            ctx.getMarshaller("com.raldaro.wcf.core.module.base.ComponentEntityContext-0")
                    .marshal(entity.context, ctx);
        }
        // The mappings map is always passed to its marshaller, even when it is empty.
        ctx.getMarshaller("java.util.Map-3").marshal(entity.globalGeneratedContextMappings, ctx);
        if (entity.flow != null) {
            ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.FlowImpl")
                    .marshal((FlowImpl) entity.flow, ctx);
        }
        if (entity.configuration != null) {
            ctx.getMarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject")
                    .marshal(entity.configuration, ctx);
        }
        ctx.popObject();
    }

    public static boolean JiBX_module_attrTest_6_0(final UnmarshallingContext ctx) throws JiBXException {
        return ctx.hasAttribute(null, "component");
    }

    public static boolean JiBX_module_test_6_0(final UnmarshallingContext ctx) throws JiBXException {
        // True if the current position holds the inputs element or any of the optional children
        // that follow it.
        return ctx.isAt(null, "inputs")
                || ctx.getUnmarshaller("com.raldaro.wcf.core.module.base.ComponentEntityContext-0").isPresent(ctx)
                || ctx.getUnmarshaller("java.util.Map-3").isPresent(ctx)
                || ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.FlowImpl").isPresent(ctx)
                || ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").isPresent(ctx);
    }

    public static ComponentEntityImpl JiBX_module_newinstance_6_0(final ComponentEntityImpl entity,
                                                                  final UnmarshallingContext ctx)
            throws JiBXException {
        // The class is abstract, so JiBX cannot create it; the caller must pass an existing
        // concrete instance.
        if (entity == null) {
            throw new JiBXException("Cannot create instance of interface or abstract class com.raldaro.wcf.core.module.base.ComponentEntityImpl");
        }
        return entity;
    }
}
