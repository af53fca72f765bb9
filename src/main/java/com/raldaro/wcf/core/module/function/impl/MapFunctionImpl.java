/*
 * Holds a map function's definition (an input type name, an ordered list of map entries and an
 * optional default value) and reads and writes it as XML through the JiBX runtime. getInputs
 * exposes one optional, non-list input whose type is the stored input type name. loadProperties
 * and createCopy move this state between instances. createCopy also handles i18n runtime values
 * differently depending on whether the target module is a user module. The static unmarshal
 * methods read the inherited attributes and then input-type, followed by the inherited body, zero
 * or more map entries and an optional default-value element; the marshal methods write in the same
 * order so the output reads back.
 */
package com.raldaro.wcf.core.module.function.impl;

import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.FunctionType;
import com.raldaro.wcf.core.module.MapEntry;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemUsage;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.function.MapFunction;
import com.raldaro.wcf.core.module.util.DefinitionUsageImpl;
import com.raldaro.wcf.core.module.util.DependencyUtils;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Implementation of {@link MapFunction}
 */
public class MapFunctionImpl
        extends AbstractFunction
        implements MapFunction, IUnmarshallable, IMarshallable {
    /**
     * Resolved once when the class loads and handed to the superclass constructor as this
     * function's metadata type.
     */
    public static final Type TYPE = Metadata2NamespaceLoader.getType("MapFunction");

    /**
     * Name given to the single input that getInputs reports.
     */
    private static final String MAP_INPUT_NAME = "mapInput";

    /**
     * Final so that getMapEntries views stay attached; setMapEntries, loadProperties and
     * unmarshalling change its contents in place instead of replacing it.
     */
    private final List<MapEntry> mapEntries = new ArrayList<MapEntry>();
    /**
     * Kept as a type name and resolved through TypeRegistry only when getInputType or the input's
     * getValueType is called.
     */
    private String inputType;
    /**
     * Null means no default; hasDefaultValue then makes marshalling skip the default-value
     * element.
     */
    private Object defaultValue;

    public MapFunctionImpl() {
        super(FunctionType.MAP, TYPE);
    }

    public String getInputTypeName()
    {
        return this.inputType;
    }
    
    @Nullable
    public Type getInputType() {
        String type = this.inputType;
        // With no name set, returns null without consulting the registry.
        return type != null ? TypeRegistry.getType(type ) : null;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    @NotNull
    public Collection<TypedInput> getInputs() {
        // Built fresh on each call from the current inputType, so a later setInputType shows up in
        // later results but not in collections already returned.
        TypedInput typedInput = new MapFunctionInput(MAP_INPUT_NAME, inputType);
        return Collections.singletonList(typedInput);
    }

    @NotNull
    public List<MapEntry> getMapEntries() {
        // A read-only view over the live list: callers cannot add or remove entries, but they see
        // later changes made through setMapEntries or loadProperties.
        return Collections.unmodifiableList(mapEntries);
    }

    public void setMapEntries(List<MapEntry> newEntries)
    {
        // Clear then addAll copies the references into this object's own list; a null argument
        // leaves the list empty and then throws NullPointerException from addAll.
        this.mapEntries.clear();
        this.mapEntries.addAll(newEntries);
    }

    @Nullable
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void convertI18nRvs(Module srcModule)    {
        FunctionImplUtils.convertI18nRvs(this, srcModule);
    }

    public void loadProperties(Definition definition) {
        // Order matters: pre hook, inherited properties, this class's fields, then post hook. The
        // cast throws ClassCastException unless the definition is a MapFunctionImpl.
        this.preLoadProperties();
        super.loadProperties(definition);
        MapFunctionImpl mapFunction = (MapFunctionImpl) definition;
        this.inputType = mapFunction.inputType;
        this.defaultValue = mapFunction.defaultValue;
        this.mapEntries.clear();
        // Only the list is new; the MapEntry objects are shared with the source definition.
        this.mapEntries.addAll(mapFunction.mapEntries);
        this.postLoadProperties();
    }

    public Definition createCopy(@Nullable Module targetModule, @Nullable Locale locale) throws ModuleOperationException {
        final MapFunctionImpl copy=(MapFunctionImpl)super.createCopy(targetModule,locale);
        // With no target module, the copy is returned without any i18n handling. A user module
        // gets its runtime values converted against this function's own module. Any other module
        // has the copy's entries checked against the target.
        if (targetModule != null) {
            if (targetModule.isUser()) {
                FunctionImplUtils.convertI18nRvs(copy, this.module);
            }
            else {
                checkMapEntriesForI18nRVs(copy.mapEntries, targetModule);
            }
        }
        return copy;
    }

    // JiBX support
    private void addEntry(Object entry) {
        // Called once per unmarshalled entry, so entries keep their document order.
        MapEntry mapEntry = (MapEntry) entry;
        this.mapEntries.add(mapEntry);
    }

    // JiBX support
    private Iterator<MapEntry> iterateEntries() {
        return this.mapEntries.iterator();
    }

    // JiBX support
    private boolean hasDefaultValue() {
        // Decides whether marshal writes a default-value element.
        return this.defaultValue != null;
    }

    public Collection<ModuleItemUsage> getDependencies() {
        Collection<ModuleItemUsage> dependencies = super.getDependencies();
        // Adds usages found in the map entries, tagged as mapEntry usages, to the collection built
        // by the superclass.
        DependencyUtils.findDependenciesFromMapEntries(mapEntries, dependencies, DefinitionUsage.EntityUsageType.mapEntry);
        return dependencies;
    }

    public void checkEntityUsages(@NotNull Entity entity, @Nullable Entity replacementEntity, final Set<com.raldaro.wcf.services.usage.Usage> usageInfos)
    {
        // Entities with no usages in runtime values skip the scan, leaving usageInfos unchanged.
        if (entity.hasUsagesInRuntimeValues())
        {
            DefinitionUsage<? extends Definition> usageInfo = new DefinitionUsageImpl<Definition>(this, DefinitionUsage.EntityUsageType.mapEntry);
            getUsagesFromMapEntries(entity, this.getMapEntries(), replacementEntity, usageInfo, usageInfos);
        }
    }
    // JiBX generated marshalling/unmarshalling code
    // =============================================

    /* JiBX extension class names. Set by the JiBX binding compiler. */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

    public static MapFunctionImpl JiBX_module_newinstance_7_0(MapFunctionImpl obj, UnmarshallingContext ictx)
            throws JiBXException {
        // Reuses the instance passed in; a new one is created only when none is given.
        if (obj == null) {
            obj = new MapFunctionImpl();
        }
        return obj;
    }

    public static MapFunctionImpl JiBX_module_unmarshalAttr_7_0(MapFunctionImpl obj, UnmarshallingContext ictx)
            throws JiBXException {
        ictx.pushTrackedObject(obj);
        // Inherited attributes are read before input-type, matching the marshalling order.
        AbstractFunction.JiBX_module_unmarshalAttr_6_0(obj, ictx);
        obj.inputType = ictx.attributeText(null, "input-type");
        ictx.popObject();
        return obj;
    }

    public static MapFunctionImpl JiBX_module_unmarshal_7_0(MapFunctionImpl obj, UnmarshallingContext ictx)
            throws JiBXException {
        ictx.pushObject(obj);
        AbstractFunction.JiBX_module_unmarshal_6_0(obj, ictx);
        // Reads consecutive MapEntry elements for as long as their unmarshaller recognises the
        // current element, so zero entries is valid. Entries are appended after any already held
        // by a reused object.
        while (ictx.getUnmarshaller("com.raldaro.wcf.core.module.MapEntry").
                isPresent(ictx)) {
            obj.addEntry(ictx.getUnmarshaller("com.raldaro.wcf.core.module.MapEntry").
                    unmarshal(null, ictx));
        }
        // The default-value element is optional; when it is absent, defaultValue keeps its prior
        // value, which is null for a new instance.
        if (ictx.isAt(null, "default-value")) {
            ictx.parsePastStartTag(null, "default-value");
            obj.defaultValue = ictx.getUnmarshaller("java.lang.Object-8").unmarshal(obj.defaultValue, ictx);
            ictx.parsePastCurrentEndTag(null, "default-value");
        }
        ictx.popObject();
        return obj;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.function.impl.MapFunctionImpl";
    }

    /**
     * Instance entry point that delegates to the unmarshaller registered under this class's name.
     */
    public void unmarshal(IUnmarshallingContext ictx) throws JiBXException {
        ictx.getUnmarshaller("com.raldaro.wcf.core.module.function.impl.MapFunctionImpl").
                unmarshal(this, ictx);
    }

    public String JiBX_getName() { return "com.raldaro.wcf.core.module.function.impl.MapFunctionImpl"; }

    public static void JiBX_module_marshalAttr_7_0(MapFunctionImpl obj, MarshallingContext ictx)
            throws JiBXException {
        ictx.pushObject(obj);
        AbstractFunction.JiBX_module_marshalAttr_6_0(obj, ictx);
        ictx.attribute(0, "input-type", obj.inputType);
        ictx.popObject();
    }

    public static void JiBX_module_marshal_7_0(MapFunctionImpl obj, MarshallingContext ictx)
            throws JiBXException {
        ictx.pushObject(obj);
        AbstractFunction.JiBX_module_marshal_6_0(obj, ictx);
        MapEntry entry=null;
        // Entries are written in list order, which the unmarshal loop restores.
        Iterator iterator = obj.iterateEntries();
        while (iterator.hasNext()) {
            entry = (MapEntry)iterator.next();
            ictx.getMarshaller("com.raldaro.wcf.core.module.MapEntry").
                    marshal(entry, ictx);
        }
        MarshallingContext context;
        // Written only for a non-null value, pairing with the isAt check in unmarshal.
        if (obj.hasDefaultValue()) {
            context = ictx.startTag(0, "default-value");
            ictx.getMarshaller("java.lang.Object-8").marshal(obj.defaultValue, ictx);
            context.endTag(0, "default-value");
        }
        ictx.popObject();
    }

    public void marshal(IMarshallingContext ictx) throws JiBXException {
        ictx.getMarshaller("com.raldaro.wcf.core.module.function.impl.MapFunctionImpl").
                marshal(this, ictx);
    }

    /**
     * Immutable description of the map input. Its type is looked up in TypeRegistry on each
     * getValueType call rather than stored.
     */
    private static class MapFunctionInput implements TypedInput {

        private final String key;
        private final String typeId;

        private MapFunctionInput(@NotNull String key, @NotNull String typeId) {
            this.key = key;
            this.typeId = typeId;
        }

        @NotNull
        public String getName() {
            return key;
        }

        @NotNull
        public String getTypeName() {
            return typeId;
        }

        @NotNull
        public String getTypeName(@NotNull Locale locale)
        {
            // Joins the locale-specific data type names of the resolved type with ':' separators.
            return StringUtils.join(TypeUtils.getDataTypeNames(getValueType(), locale), ':');
        }

        @NotNull
        public TriState getList() {
            // The map input is always a single value and always optional.
            return TriState.FALSE;
        }

        @Nullable
        public Type getValueType() {
            return TypeRegistry.getType(typeId);
        }

        @NotNull
        public Usage getUsage() {
            return TypedInput.Usage.optional;
        }

    }
}
