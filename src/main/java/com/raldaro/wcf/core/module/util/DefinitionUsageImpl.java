package com.raldaro.wcf.core.module.util;

import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionUsage;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Default implementation of DefinitionUsage interface.
 * 
 */
public class DefinitionUsageImpl<T extends Definition> extends ModuleItemUsageImpl implements DefinitionUsage<T>
{
	protected T definition;

	/**
	 * Both usage types start as unknown, so the NotNull getters return a value when one of the
	 * shorter constructors is used.
	 */
	private DefinitionUsage.EntityUsageType entityUsageEnumType = DefinitionUsage.EntityUsageType.unknown;

	private DefinitionUsage.ValueUsageType valueUsageEnumType = DefinitionUsage.ValueUsageType.unknown;

	/**
	 * Constructs a new instance of {@code DefintionUsageImpl} for a specified
	 * {@code Definition}.
	 * 
	 * @param definition the {@code Definition}.
	 */
	public DefinitionUsageImpl(@NotNull T definition)
	{
		// The definition also serves as the module item, and its own item type becomes the usage's
		// item type. A null definition fails here, so definition is never null afterwards.
		super(definition, definition.getItemType());
		this.definition = definition;
	}

	/**
	 * Constructs a new instance of {@code DefintionUsageImpl} for a specified
	 * {@code Definition}.
	 * 
	 * @param definition the {@code Definition}.
	 * @param entityUsageEnumType the {@code EntityUsageType}.
	 */
	public DefinitionUsageImpl(@NotNull T definition, EntityUsageType entityUsageEnumType)
	{
		this(definition);
		this.entityUsageEnumType = entityUsageEnumType;
	}

	/**
	 * Constructs a new instance of {@code DefintionUsageImpl} for a specified
	 * {@code Definition}.
	 * 
	 * @param definition the {@code Definition}.
	 * @param entityUsageEnumType the {@code EntityUsageType}.
	 * @param valueUsageEnumType the {@code ValueUsageType}.
	 */
	public DefinitionUsageImpl(@NotNull T definition, EntityUsageType entityUsageEnumType, ValueUsageType valueUsageEnumType)
	{
		this(definition, entityUsageEnumType);
		this.valueUsageEnumType = valueUsageEnumType;
	}

	@NotNull
	public T getDefinition()
	{
		return this.definition;
	}

	public void setEntityElementType(EntityUsageType entityUsageEnumType)
	{
		this.entityUsageEnumType = entityUsageEnumType;
	}

	public void setValueType(ValueUsageType valueUsageEnumType)
	{
		this.valueUsageEnumType = valueUsageEnumType;
	}

	@NotNull
	public EntityUsageType getEntityElementType()
	{
		return entityUsageEnumType;
	}

	@NotNull
	public ValueUsageType getValueType()
	{
		return valueUsageEnumType;
	}

	/**
	 * Returns copy of usage info from usageInfo.
	 * 
	 * @param usageInfo the source
	 * @param <T2> the type of the source usage info
	 * @return copy of usage info
	 */
	public static <T2 extends Definition> DefinitionUsage<T2> getUsageInfo(DefinitionUsage<T2> usageInfo)
	{
		// Builds a new usage from the source's definition and both usage types, so later setter
		// calls on either usage do not change the other.
		return new DefinitionUsageImpl<T2>(usageInfo.getDefinition(), usageInfo.getEntityElementType(), usageInfo.getValueType());
	}

	/**
	 * Returns the name of the ModuleItemType for the Definition associated with
	 * this usage, and the EntityUsageType and ValueUsageType names. 
	 */
	@NotNull
	public String getUsageTypeName()
	{
		// Joins three names with dots, for example an item type name followed by
		// ".unknown.unknown" when neither usage type was set.
		return super.getUsageTypeName() + "." + entityUsageEnumType.name() + "." + valueUsageEnumType.name();
	}

	/**
	 * 
	 * Returns a name for the this usage. 
	 * The name is the fully qualified identifier of the Definition for this usage.
	 */
	@NotNull
	public String getName()
	{
		// moduleItem holds the definition given to the constructor, so this cast always succeeds.
		return ((Definition) moduleItem).getFullyQualifiedId();
	}

	/**
	 * See the description of this method from {@code ModuleItemUsage}.
	 * 
	 * Returns the internationalized name for the usage. The internationalized
	 * name is the fully qualified name for the Definition corresponding to the
	 * given locale.
	 * 
	 * @param locale the locale.
	 * @return the localized name which represents this ModuleItemUsage.
	 */
	@NotNull
	public String getLocalizedName(Locale locale)
	{
		return ((Definition) moduleItem).getFullyQualifiedName(locale);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		// The superclass compares module item and item type. This method then compares the
		// definition and both usage types, matching the fields hashCode combines.
		if (!super.equals(o))
		{
			return false;
		}

		DefinitionUsageImpl<?> that = (DefinitionUsageImpl<?>) o;

		if (!definition.equals(that.definition))
		{
			return false;
		}
		if (entityUsageEnumType != that.entityUsageEnumType)
		{
			return false;
		}
		return valueUsageEnumType == that.valueUsageEnumType;
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + definition.hashCode();
		// Setters accept null, so both usage types are guarded here. In equals they are compared
		// by reference.
		result = 31 * result + (entityUsageEnumType != null ? entityUsageEnumType.hashCode() : 0);
		result = 31 * result + (valueUsageEnumType != null ? valueUsageEnumType.hashCode() : 0);
		return result;
	}
}
