/*
 * Holds the state shared by function definitions in a module: the function kind, the converter and
 * result-caching flags, the output type id and whether the output is a list. It copies that state
 * from another definition, exposes it by property name through get, and finds where this function
 * is referenced inside runtime values, map entries and FunctionReference static values, optionally
 * repointing each match to a replacement. The static binding methods read and write the four
 * settings as XML attributes, calling the matching BaseEntity binding method first so base
 * attributes are handled before this class's own.
 */
package com.raldaro.wcf.core.module.function.impl;

import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.FunctionType;
import com.raldaro.wcf.core.module.MapEntry;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.SearchCriteria;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.core.module.base.BaseEntity;
import com.raldaro.wcf.core.module.base.BaseUnitTestableEntity;
import com.raldaro.wcf.core.module.base.I18nCopier;
import com.raldaro.wcf.core.module.config.ConfigDataObjectStaticValueIterator;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.FunctionReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.util.RuntimeValueFunctionFinder;
import com.raldaro.wcf.core.module.util.DefinitionUsageImpl;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.services.usage.Usage;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Used to share code between the Function subclasses
 */
public abstract class AbstractFunction extends BaseUnitTestableEntity implements Function {
    /**
     * Fixed at construction; the other four fields can change through setters, loadProperties or
     * unmarshalling.
     */
    private final FunctionType functionType;
    private boolean converter;
    private boolean cacheResults;
    /**
     * Id looked up in TypeRegistry when the outputType property is read; null means no output type
     * is reported.
     */
    private String outputTypeId;
    private boolean outputList;


    /**
     * Passes the function item type and true to the base constructor along with the value type.
     */
    protected AbstractFunction(@NotNull final FunctionType functionType, @NotNull final Type valueType) {
        super(ModuleItemType.function, valueType, true);
        this.functionType = functionType;
    }

    @Override
    public void matches(@NotNull final SearchCriteria searchCriteria, final List<SearchResult> searchResults, @NotNull final Locale language) {
        searchCriteria.matchesFunction(this, searchResults, language);
    }

    @Override
    @NotNull
    public FunctionType getFunctionType() {
        return functionType;
    }

    @Override
    public boolean isConverter() {
        return converter;
    }

    @Override
    public void setConverter(final boolean converter) {
        this.converter = converter;
    }

    @Override
    public boolean cacheResults() {
        return cacheResults;
    }

    public void setCacheResults(final boolean cacheResults) {
        this.cacheResults = cacheResults;
    }

    @Override
    public String getOutputTypeId() {
        return outputTypeId;
    }

    @Override
    public void setOutputTypeId(final String outputTypeId) {
        this.outputTypeId = outputTypeId;
    }

    @Override
    public boolean isOutputList() {
        return outputList;
    }

    @Override
    public void setOutputList(final boolean outputList) {
        this.outputList = outputList;
    }

    @Override
    public void loadProperties(final Definition definition) {
        super.loadProperties(definition);
        // The cast fails with ClassCastException unless the definition is an AbstractFunction;
        // base properties are copied first by the super call.
        final AbstractFunction sourceFunction = (AbstractFunction) definition;
        converter = sourceFunction.converter;
        cacheResults = sourceFunction.cacheResults;
        outputTypeId = sourceFunction.outputTypeId;
        outputList = sourceFunction.outputList;
        // The module is notified only when the source has an originating UUID; a null UUID skips
        // the notification.
        final UUID uuid = sourceFunction.getOriginatingUuid();
        if (uuid != null) {
            module.functionOriginatingUuidCleared(uuid);
        }
    }

    @Override
    public String canStore(final Locale language) {
        //no-op
        return null;
    }

    @Override
    public void store() throws IOException {
        //no-op
    }

    @Override
    protected boolean getUsagesFromRV(final RuntimeValue rv, @Nullable final Entity replacementEntity, final DefinitionUsage<? extends Definition> usageInfo, final Set<Usage> usageInfos) {
        // The finder walks the runtime value looking for this function's fully qualified id; a
        // non-null replacement that is not a Function fails the cast.
        final RuntimeValueFunctionFinder functionFinder = new RuntimeValueFunctionFinder(fullyQualifiedId, (Function) replacementEntity);
        rv.accept(functionFinder);
        if (functionFinder.isFound()) {
            // The value type is set before the usage record is built so the record is tagged as a
            // runtime value usage.
            usageInfo.setValueType(DefinitionUsage.ValueUsageType.runtimevalue);
            usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
            return true;
        }
        return false;
    }

    @Override
    protected Object get(@NotNull final Property property, @Nullable final Locale language, final SpecificTimeRange specificTimeRange) {
        final String name = property.getName();
        // Property names are matched exactly and anything unrecognised falls through to the base
        // lookup; functionType yields the enum constant's name as a String.
        if ("functionType".equals(name)) {
            return functionType.name();
        }
        if ("converter".equals(name)) {
            return converter;
        }
        if ("inputType".equals(name)) {
            // Resolved by the concrete class's getInputType, which may return null.
            return getInputType();
        }
        if ("outputType".equals(name)) {
            // A null id short-circuits to null instead of asking the registry.
            return outputTypeId == null ? null : TypeRegistry.getType(outputTypeId);
        }
        if ("isOutputList".equals(name)) {
            return outputList;
        }
        return super.get(property, language, specificTimeRange);
    }

    /**
     * One copier between this module and the target is reused for every entry, and both key and
     * value are visited since either may be a runtime value.
     */
    protected void checkMapEntriesForI18nRVs(final List<MapEntry> mapEntryList, final Module targetModule) {
        final I18nCopier i18nCopier = new I18nCopier(module, targetModule);
        for (final MapEntry mapEntry : mapEntryList) {
            checkMapEntryValueForI18nRv(mapEntry.getKey(), i18nCopier);
            checkMapEntryValueForI18nRv(mapEntry.getValue(), i18nCopier);
        }
    }

    /**
     * Anything that is not a RuntimeValue, including null, is ignored.
     */
    private static void checkMapEntryValueForI18nRv(final Object entryValue, final I18nCopier i18nCopier) {
        if (entryValue instanceof RuntimeValue) {
            final RuntimeValue rv = (RuntimeValue) entryValue;
            rv.accept(i18nCopier);
        }
    }

    /**
     * Hands each key and each value to the entity's general object scan, which collects any usages
     * into usageInfos; nothing is returned to signal a match.
     */
    protected static void getUsagesFromMapEntries(final Entity entity, final List<MapEntry> entries, final Entity replacementEntity, final DefinitionUsage<? extends Definition> usageInfo, final Set<Usage> usageInfos) {
        if (entries.isEmpty()) {
            return;
        }
        for (final MapEntry entry : entries) {
            entity.getUsagesFromObject(entry.getKey(), replacementEntity, usageInfo, usageInfos);
            entity.getUsagesFromObject(entry.getValue(), replacementEntity, usageInfo, usageInfos);
        }
    }

    @Override
    protected boolean getUsagesFromStaticValues(final ConfigDataObject checkConfig, @Nullable final Entity replacementEntity,
                                                @NotNull final DefinitionUsage<? extends Definition> usageInfo,
                                                @NotNull final Set<Usage> usageInfos) {
        // The base scan result is kept and combined with matches among FunctionReference static
        // values, so true means either search found this function.
        boolean foundReference = super.getUsagesFromStaticValues(checkConfig, replacementEntity, usageInfo, usageInfos);
        final ConfigDataObjectStaticValueIterator<FunctionReference> iterator = new ConfigDataObjectStaticValueIterator<>(checkConfig, FunctionReference.class);
        for (final FunctionReference reference : iterator) {
            // Each reference whose id equals this function's id records a usage and, when a
            // replacement is given, is repointed to the replacement's id; a null reference id
            // never matches because equals is called on this function's id.
            if (getFullyQualifiedId().equals(reference.getFunctionId())) {
                foundReference |= true;
                usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
                if (replacementEntity != null) {
                    reference.setFunctionId(replacementEntity.getFullyQualifiedId());
                }
            }
        }
        return foundReference;
    }

    @Override
    protected boolean getUsagesFromStaticValue(final Object value,
                                               @Nullable final Entity replacementEntity,
                                               final DefinitionUsage<? extends Definition> usageInfo,
                                               final Set<Usage> usageInfos) {
        // Only FunctionReference values are examined; the usage is tagged as static before the
        // comparison, even when no match follows.
        if (value instanceof FunctionReference) {
            usageInfo.setValueType(DefinitionUsage.ValueUsageType.staticvalue);
            return checkFunctionReferenceForReference((FunctionReference) value, (Function) replacementEntity, usageInfo, usageInfos);
        }
        return false;
    }

    private boolean checkFunctionReferenceForReference(final  FunctionReference functionRef,
                                                       final   Function replacementEntity,
                                                       final  DefinitionUsage<? extends Definition> usageInfo,
                                                       final  Set<Usage> usageInfos) {
        // Same match, record and repoint rule as the multi-value scan; returns true on a match
        // even when no replacement is given.
        if (getFullyQualifiedId().equals(functionRef.getFunctionId())) {
            usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
            if (replacementEntity != null) {
                functionRef.setFunctionId(replacementEntity.getFullyQualifiedId());
            }
            return true;
        }
        return false;
    }

    /**
     * Reads this class's attributes onto an existing target after the BaseEntity attributes, with
     * the target pushed as a tracked object until popObject.
     */
    public static AbstractFunction JiBX_module_unmarshalAttr_6_0 (AbstractFunction target, UnmarshallingContext ictx) throws JiBXException {
        ictx.pushTrackedObject(target);
        BaseEntity.JiBX_module_unmarshalAttr_4_0(target, ictx);
        // An absent output-type leaves outputTypeId null; each flag defaults to false when its
        // attribute is missing.
        target.outputTypeId = ictx.attributeText(null, "output-type");
        target.outputList = ictx.attributeBoolean(null, "output-list", false);
        target.converter = ictx.attributeBoolean(null, "converter", false);
        target.cacheResults = ictx.attributeBoolean(null, "cache-results", false);

        ictx.popObject();
        return target;
    }

    /**
     * Element content is handled entirely by BaseEntity; this class adds no child elements.
     */
    public static AbstractFunction JiBX_module_unmarshal_6_0 (AbstractFunction target, UnmarshallingContext ictx) throws JiBXException {
        ictx.pushObject(target);
        BaseEntity.JiBX_module_unmarshal_4_0(target, ictx);
        ictx.popObject();
        return target;
    }

    public static void JiBX_module_marshalAttr_6_0(AbstractFunction source, MarshallingContext mctx) throws JiBXException {
        mctx.pushObject(source);
        BaseEntity.JiBX_module_marshalAttr_4_0(source, mctx);
        // output-type is passed on whatever its value; each flag is written only when true,
        // matching the false default used when reading, so the flags survive a round trip.
        mctx.attribute(0, "output-type", source.outputTypeId);
        if (source.outputList) mctx.attribute(0, "output-list", Utility.serializeBoolean(source.outputList));
        if (source.converter) mctx.attribute(0, "converter", Utility.serializeBoolean(source.converter));
        if (source.cacheResults) mctx.attribute(0, "cache-results", Utility.serializeBoolean(source.cacheResults));

        mctx.popObject();
    }

    public static void JiBX_module_marshal_6_0(AbstractFunction source, MarshallingContext mctx) throws JiBXException {
        mctx.pushObject(source);
        BaseEntity.JiBX_module_marshal_4_0(source, mctx);
        mctx.popObject();
    }

    /**
     * Names the binding factory associated with this class, delimited by vertical bars.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|"
            ;
    /**
     * The class is abstract, so a null argument cannot be satisfied and raises JiBXException;
     * otherwise the supplied instance is reused as is.
     */
    public static AbstractFunction JiBX_module_newinstance_6_0(AbstractFunction valueClass, UnmarshallingContext ictx) throws JiBXException {
        if (valueClass == null) {
            throw new JiBXException("Cannot create instance of interface or abstract class com.raldaro.wcf.core.module.function.impl.AbstractFunction");
        } else {
            return valueClass;
        }
    }

    /**
     * True when any BaseEntity attribute or any of the four function attributes is present on the
     * current element.
     */
    public static boolean JiBX_module_attrTest_6_0(UnmarshallingContext ictx) throws JiBXException {
        return BaseEntity.JiBX_module_attrTest_4_0(ictx) ||
                (ictx.hasAttribute(null, "output-type") ||
                        ictx.hasAttribute(null, "output-list") ||
                        ictx.hasAttribute(null, "converter") ||
                        ictx.hasAttribute(null, "cache-results")
                );
    }

    public static boolean JiBX_module_test_6_0(UnmarshallingContext ictx) throws JiBXException {
        // Element recognition is left to BaseEntity alone.
        if (BaseEntity.JiBX_module_test_4_0(ictx)) return true;
        return false;
    }

}
