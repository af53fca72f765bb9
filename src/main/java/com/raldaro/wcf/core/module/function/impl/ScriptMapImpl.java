/*
 * Holds the state of a script function that has an ordered list of map entries, an optional input
 * type name and an optional default value, and reads and writes that state as XML through JiBX
 * hooks. The input type is kept as a name and is only resolved through TypeRegistry when asked
 * for. loadProperties and createCopy first run the base class copy and then move the map state
 * across, handling internationalised runtime values according to the kind of target module.
 * getDependencies and checkEntityUsages add the map entries to what the base class reports. The
 * unmarshal hooks read elements in the same order the marshal hooks write them.
 */
package com.raldaro.wcf.core.module.function.impl;

import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.FunctionType;
import com.raldaro.wcf.core.module.MapEntry;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemUsage;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.function.ScriptMap;
import com.raldaro.wcf.core.module.util.DefinitionUsageImpl;
import com.raldaro.wcf.core.module.util.DependencyUtils;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.services.script.ScriptType;
import com.raldaro.wcf.services.usage.Usage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class ScriptMapImpl extends AbstractScriptFunction implements ScriptMap {
	/**
	 * Shared metadata type, passed to the base constructor for every instance.
	 */
	public static final Type TYPE = Metadata2NamespaceLoader.getType("ScriptMapFunction");

	/**
	 * Final and owned by this object: setMapEntries and loadProperties replace its contents, not
	 * the list itself, so a list returned by getMapEntries keeps seeing later changes.
	 */
	private final List<MapEntry> mapEntries = new ArrayList<MapEntry>();
	private String mapInputType;
	/**
	 * Null means no default, and the marshaller then writes no default-value element.
	 */
	private Object defaultValue;

	public ScriptMapImpl() {
		super(FunctionType.SCRIPT_MAP, TYPE);
	}

	/**
	 * @see com.raldaro.wcf.core.module.function.ScriptMap#getMapInputTypeName()
	 */
	public String getMapInputTypeName() {
		return mapInputType;
	}

	/**
	 * @see com.raldaro.wcf.core.module.function.ScriptMap#getMapInputType()
	 */
	@Nullable
	public Type getMapInputType() {
        if (mapInputType != null) {
            return TypeRegistry.getType(mapInputType);
        }
		return null;
	}

	/**
	 * @see com.raldaro.wcf.core.module.function.ScriptMap#setMapInputType(String)
	 */
	public void setMapInputType(String mapInputType) {
		this.mapInputType = mapInputType;
	}

	/**
	 * @see com.raldaro.wcf.core.module.function.ScriptMap#getMapEntries()
	 */
	@NotNull
	public List<MapEntry> getMapEntries() {
		// Returns the internal list itself, so callers that modify it change this function's
		// entries.
		return mapEntries;
	}

	/**
	 * @see com.raldaro.wcf.core.module.function.ScriptMap#setMapEntries(java.util.List)
	 */
	public void setMapEntries(List<MapEntry> newEntries) {
		// Copies the given entries into the owned list, so later changes to newEntries do not
		// reach this function.
		mapEntries.clear();
		mapEntries.addAll(newEntries);
	}

	/**
	 * @see ScriptMap#getDefaultValue()
	 */
	@Nullable
	public Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * @see ScriptMap#setDefaultValue(Object)
	 */
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * @return true if specified, false otherwise
	 */
	private boolean hasDefaultValue() {
	    // A default explicitly set to null counts as absent, so it is never marshalled.
	    return defaultValue != null;
	}

	public void convertI18nRvs(Module srcModule) {
		FunctionImplUtils.convertI18nRvs(this, srcModule);
	}

	/**
	 * @see AbstractFunction#loadProperties(Definition)
	 */
	public void loadProperties(Definition definition) {
		// preLoadProperties must run before the base copy and postLoadProperties only after the
		// map fields are in place.
		preLoadProperties();
		super.loadProperties(definition);
		// The cast requires a ScriptMapImpl and throws ClassCastException for any other
		// Definition; the MapEntry objects and defaultValue are shared by reference with the
		// source, not cloned.
		ScriptMapImpl scriptMap = (ScriptMapImpl) definition;
		mapInputType = scriptMap.mapInputType;
		defaultValue = scriptMap.defaultValue;
		mapEntries.clear();
		mapEntries.addAll(scriptMap.mapEntries);
		postLoadProperties();
	}

	/**
	 * @see AbstractFunction#createCopy(com.raldaro.wcf.core.module.Module, java.util.Locale)
	 */
	public Definition createCopy(@Nullable Module targetModule, @Nullable Locale locale) throws ModuleOperationException {
		// A null target module skips both branches; a user module gets
		// FunctionImplUtils.convertI18nRvs with this function's own module as source, any other
		// target has the copy's entries checked against it.
		ScriptMapImpl copy = (ScriptMapImpl) super.createCopy(targetModule, locale);
		if (targetModule!=null){
			if(targetModule.isUser()) {
				FunctionImplUtils.convertI18nRvs(copy, module);
			}else{
				checkMapEntriesForI18nRVs(copy.mapEntries, targetModule);
			}
		}
		return copy;
	}

	@Override
	public Collection<ModuleItemUsage> getDependencies() {
		Collection<ModuleItemUsage> dependencies = super.getDependencies();
		// Map entry usages and then script usages are added to the same collection the base class
		// built and returned.
		DependencyUtils.findDependenciesFromMapEntries(mapEntries, dependencies, DefinitionUsage.EntityUsageType.mapEntry);
		findDependenciesFromScript(dependencies);
		return dependencies;
	}

	/**
	 * Takes Object because JiBX unmarshallers return Object; anything that is not a MapEntry fails
	 * the cast.
	 */
	private void addMapEntry(Object entry) {
		MapEntry mapEntry = (MapEntry) entry;
		mapEntries.add(mapEntry);
	}

	/**
	 * @return an iterator of {@link #mapEntries}
	 */
	private Iterator<MapEntry> iterateMapEntries() {
		return mapEntries.iterator();
	}

	@Override
	public void checkEntityUsages(@NotNull Entity entity, @Nullable Entity replacementEntity, Set<Usage> usageInfos) {
		// Map entries are only scanned when the entity has usages in runtime values, but the base
		// class check runs in every case.
		if (entity.hasUsagesInRuntimeValues()) {
			DefinitionUsage<? extends Definition> usageInfo = new DefinitionUsageImpl<Definition>(this, DefinitionUsage.EntityUsageType.mapEntry);
			getUsagesFromMapEntries(entity, getMapEntries(), replacementEntity, usageInfo, usageInfos);
		}
		super.checkEntityUsages(entity, replacementEntity, usageInfos);
	}

	// JiBX marshalling code, in the form of ScriptImpl's and MapFunctionImpl's: the script "type" and
	// the function's attributes with the map's "input-type", then the optional inputs, the map
	// entries and an optional default-value element.

	public static ScriptMapImpl JiBX_module_newinstance_9_0(ScriptMapImpl obj, UnmarshallingContext ictx)
			throws JiBXException {
		// Reuses an instance passed in, so unmarshalling can fill an existing object; a new one is
		// created only for null.
		if (obj == null) {
			obj = new ScriptMapImpl();
		}
		return obj;
	}

	public static ScriptMapImpl JiBX_module_unmarshalAttr_9_0(ScriptMapImpl obj, UnmarshallingContext ictx)
			throws JiBXException {
		ictx.pushTrackedObject(obj);
		String type = ictx.attributeText(null, "type");
		// A missing type attribute leaves scriptType null; a name that is not a ScriptType
		// constant makes valueOf throw IllegalArgumentException.
		obj.scriptType = type == null ? null : ScriptType.valueOf(type);
		AbstractFunction.JiBX_module_unmarshalAttr_6_0(obj, ictx);
		obj.mapInputType = ictx.attributeText(null, "input-type");
		ictx.popObject();
		return obj;
	}

	public static ScriptMapImpl JiBX_module_unmarshal_9_0(ScriptMapImpl obj, UnmarshallingContext ictx)
			throws JiBXException {
		ictx.pushObject(obj);
		AbstractFunction.JiBX_module_unmarshal_6_0(obj, ictx);
		// The inputs wrapper, the map entries and default-value are each optional but must come in
		// this order, the one the marshaller writes; each loop runs until the next element is not
		// of its kind.
		if (ictx.isAt(null, "inputs")) {
			ictx.parsePastStartTag(null, "inputs");
			while (ictx.getUnmarshaller("com.raldaro.wcf.core.module.function.FunctionInput").isPresent(ictx)) {
				obj.addInput(ictx.getUnmarshaller("com.raldaro.wcf.core.module.function.FunctionInput").unmarshal(null, ictx));
			}
			ictx.parsePastCurrentEndTag(null, "inputs");
		}
		while (ictx.getUnmarshaller("com.raldaro.wcf.core.module.MapEntry").isPresent(ictx)) {
			obj.addMapEntry(ictx.getUnmarshaller("com.raldaro.wcf.core.module.MapEntry").unmarshal(null, ictx));
		}
		if (ictx.isAt(null, "default-value")) {
			ictx.parsePastStartTag(null, "default-value");
			obj.defaultValue = ictx.getUnmarshaller("java.lang.Object-8").unmarshal(obj.defaultValue, ictx);
			ictx.parsePastCurrentEndTag(null, "default-value");
		}
		ictx.popObject();
		return obj;
	}

	public static void JiBX_module_marshalAttr_9_0(ScriptMapImpl obj, MarshallingContext ictx)
			throws JiBXException {
		ictx.pushObject(obj);
		// scriptType must be set before marshalling, since toString on null throws
		// NullPointerException.
		ictx.attribute(0, "type", obj.scriptType.toString());
		AbstractFunction.JiBX_module_marshalAttr_6_0(obj, ictx);
		ictx.attribute(0, "input-type", obj.mapInputType);
		ictx.popObject();
	}

	public static void JiBX_module_marshal_9_0(ScriptMapImpl obj, MarshallingContext ictx)
			throws JiBXException {
		ictx.pushObject(obj);
		AbstractFunction.JiBX_module_marshal_6_0(obj, ictx);
		// The inputs wrapper is written only when inputs exist, matching the optional block on the
		// read side.
		if (obj.hasInputs()) {
			MarshallingContext inputs = ictx.startTag(0, "inputs");
			for (Iterator<TypedInput> iterator = obj.iterateInputs(); iterator.hasNext(); ) {
				ictx.getMarshaller("com.raldaro.wcf.core.module.function.FunctionInput").marshal(iterator.next(), ictx);
			}
			inputs.endTag(0, "inputs");
		}
		for (Iterator<MapEntry> iterator = obj.iterateMapEntries(); iterator.hasNext(); ) {
			ictx.getMarshaller("com.raldaro.wcf.core.module.MapEntry").marshal(iterator.next(), ictx);
		}
		if (obj.hasDefaultValue()) {
			MarshallingContext context = ictx.startTag(0, "default-value");
			ictx.getMarshaller("java.lang.Object-8").marshal(obj.defaultValue, ictx);
			context.endTag(0, "default-value");
		}
		ictx.popObject();
	}
}
