/*
 * Represents a task entity on top of the component entity base. It adds loading from another
 * definition, search matching, and dependency and usage tracking inside the script of tasks whose
 * component id is "wcf.execute-script". Script text is scanned for references to other entities.
 * When a replacement is given, function or query invoke ids are rewritten and stored back in the
 * configuration. The static JiBX methods run the BaseEntity step and then the ComponentEntityImpl
 * step, and the instance marshal and unmarshal delegate to the runtime's handler looked up by this
 * class name.
 */
package com.raldaro.wcf.core.module.task;

import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleItemUsage;
import com.raldaro.wcf.core.module.ScriptHelperType;
import com.raldaro.wcf.core.module.SearchCriteria;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.base.BaseEntity;
import com.raldaro.wcf.core.module.base.ComponentEntityImpl;
import com.raldaro.wcf.core.module.flow.tools.ReactionTaskUsageFinder;
import com.raldaro.wcf.core.module.flow.tools.ReactionUsageFinder;
import com.raldaro.wcf.core.module.util.DefinitionUsageImpl;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.services.usage.Usage;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/** A task implementation. */
public class TaskImpl extends ComponentEntityImpl implements Task, IUnmarshallable, IMarshallable {
	public static final Type TYPE = Metadata2NamespaceLoader.getType("Task");
	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

	/**
	 * JiBX_module_newinstance_7_0 uses this constructor. It passes false and an empty component
	 * id, where the public constructor passes true and the given id.
	 */
	TaskImpl() {
		super(ModuleItemType.task, TYPE, false, "");
	}

	public TaskImpl(@NotNull String componentId) {
		super(ModuleItemType.task, TYPE, true, componentId);
	}

	@Override
	public void loadProperties(Definition definition) {
		// The definition is cast to Task only after the superclass has loaded its properties, so a
		// non-task definition fails with ClassCastException at that point.
		preLoadProperties();
		super.loadProperties(definition);
		final Task task = (Task)definition;
		final UUID uuid = task.getOriginatingUuid();
		if(uuid != null) module.taskOriginatingUuidCleared(uuid);
		postLoadProperties();
	}

	@Override
	public void matches(@NotNull SearchCriteria criteria, List<SearchResult> results, @NotNull Locale locale) {
		criteria.matchesTask(this, results, locale);
	}

	@Override
	public boolean hasUsagesInRuntimeValues() {
		return false;
	}

	@Override
	protected boolean hasUsagesInWindows() {
		return false;
	}

	@Override
	protected ReactionUsageFinder getReactionUsageFinder(Entity replacementEntity,
			DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
		return new ReactionTaskUsageFinder(this, replacementEntity, usageInfo, usageInfos);
	}

	@Override
	public Collection<ModuleItemUsage> getDependencies() {
		final Collection<ModuleItemUsage> dependencies = super.getDependencies();
		// Only execute-script tasks are scanned. The LinkedHashSet adds each referenced entity
		// once, in the order found, as a config usage with a static value.
		if("wcf.execute-script".equals(getComponentId())) {
			String scriptText = (String)configuration.get("script");
			if(scriptText != null) {
				final Set<Entity> entities = new LinkedHashSet<>();
				ModuleUtils.findEntityReferencesInScriptText(scriptText, entities, ScriptHelperType.TASK_SCRIPT_HELPER);
				for(Entity entity : entities) {
					dependencies.add(new DefinitionUsageImpl<>(entity, DefinitionUsage.EntityUsageType.config, DefinitionUsage.ValueUsageType.staticvalue));
				}
			}
		}
		return dependencies;
	}

	@Override
	public boolean getUsagesFromScriptText(@NotNull Entity entityToFind, @Nullable Entity replacementEntity, Set<Usage> usageInfos) {
		// True is returned whenever the script refers to entityToFind, even with no replacement.
		// The configuration is rewritten only when a replacement entity is given.
		if("wcf.execute-script".equals(getComponentId())) {
			String scriptText = (String)configuration.get("script");
			String replacedText = getUsagesFromScriptText(scriptText, entityToFind, replacementEntity, usageInfos);
			if(replacedText != null) {
				if(replacementEntity != null) {
					configuration.set("script", replacedText);
				}
				return true;
			}
		}
		return false;
	}

	@Nullable
	private String getUsagesFromScriptText(String text, @NotNull Entity entityToFind, @Nullable Entity replacementEntity, Set<Usage> usageInfos) {
		final ModuleItemType entityItemType = entityToFind.getItemType();
		// Only functions and queries are searched for in script text. Every other type yields
		// null, which the caller reads as not found.
		switch(entityItemType) {
			case function:
			case query:
				return processEntityToFind(text, entityToFind, replacementEntity, usageInfos);
			default:
				break;
		}
		return null;
	}

	private String processEntityToFind(String text, Entity entityToFind, Entity replacementEntity, Set<Usage> usageInfos) {
		// A null replacement id makes this a search only. A non-null result means the entity was
		// found, and one config usage with a static value for this task is recorded.
		String result = ModuleUtils.findAndReplaceInvokeId(text, entityToFind.getItemType(), entityToFind.getFullyQualifiedId(), replacementEntity == null ? null : replacementEntity.getFullyQualifiedId(), ScriptHelperType.TASK_SCRIPT_HELPER);
		if(result != null) {
			final DefinitionUsage<?> usageInfo = new DefinitionUsageImpl<>(this, DefinitionUsage.EntityUsageType.config);
			usageInfo.setValueType(DefinitionUsage.ValueUsageType.staticvalue);
			usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
		}
		return result;
	}

	@Override
	protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
		final String propertyName = property.getName();
		// canonicalName comes from the configuration only when a configuration exists and its type
		// declares that property. Otherwise it is null, without consulting the superclass.
		if("canonicalName".equals(propertyName)) {
			return (configuration != null && configuration.getType().hasProperty("canonicalName")) ? configuration.get("canonicalName") : null;
		}
		return super.get(property, locale, timeRange);
	}

	public static TaskImpl JiBX_module_newinstance_7_0(TaskImpl instance, UnmarshallingContext ictx) throws JiBXException
	{
		if (instance==null) instance = new TaskImpl();
		return instance;
	}


	public static TaskImpl JiBX_module_unmarshalAttr_7_0(TaskImpl instance, UnmarshallingContext ictx) throws JiBXException
	{
		// Attributes are read in inheritance order, BaseEntity first and then ComponentEntityImpl,
		// with the instance pushed on the context throughout.
		ictx.pushTrackedObject(instance);
		BaseEntity.JiBX_module_unmarshalAttr_4_0(instance, ictx);
		ComponentEntityImpl.JiBX_module_unmarshalAttr_6_0(instance, ictx);
		ictx.popObject();
		return instance;
	}


	public static TaskImpl JiBX_module_unmarshal_7_0(TaskImpl instance, UnmarshallingContext ictx) throws JiBXException
	{
		ictx.pushObject(instance);
		BaseEntity.JiBX_module_unmarshal_4_0(instance, ictx);
		ComponentEntityImpl.JiBX_module_unmarshal_6_0(instance, ictx);
		ictx.popObject();
		return instance;
	}

	public String JiBX_className() {
		return "com.raldaro.wcf.core.module.task.TaskImpl";
	}

	@Override
	public void unmarshal(IUnmarshallingContext ctx) throws JiBXException
	{
		// The unmarshaller is looked up by the same class-name string that JiBX_className and
		// JiBX_getName return, so these strings must stay equal.
		ctx.getUnmarshaller("com.raldaro.wcf.core.module.task.TaskImpl").unmarshal(this, ctx);
	}

	@Override
	public String JiBX_getName()
	{
		return "com.raldaro.wcf.core.module.task.TaskImpl";
	}

	public static void JiBX_module_marshalAttr_7_0(TaskImpl instance, MarshallingContext mctx) throws JiBXException
	{
		// Attributes are written in the same BaseEntity then ComponentEntityImpl order in which
		// JiBX_module_unmarshalAttr_7_0 reads them.
		mctx.pushObject(instance);
		BaseEntity.JiBX_module_marshalAttr_4_0(instance, mctx);
		ComponentEntityImpl.JiBX_module_marshalAttr_6_0(instance, mctx);
		mctx.popObject();
	}

	public static void JiBX_module_marshal_7_0(TaskImpl instance, MarshallingContext mctx) throws JiBXException
	{
		mctx.pushObject(instance);
		BaseEntity.JiBX_module_marshal_4_0(instance, mctx);
		ComponentEntityImpl.JiBX_module_marshal_6_0(instance, mctx);
		mctx.popObject();
	}

	@Override
	public void marshal(IMarshallingContext ctx) throws JiBXException
	{
		ctx.getMarshaller("com.raldaro.wcf.core.module.task.TaskImpl").marshal(this, ctx);
	}
}
