package com.raldaro.wcf.core.module.util;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleItemUsage;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Default implementation of ModuleItemUsage interface.
 * 
 */
public class ModuleItemUsageImpl implements ModuleItemUsage
{

	/**
	 * May be null: equals and hashCode both handle a null module item.
	 */
	protected final Object moduleItem;

	/**
	 * Expected non-null, since getUsageTypeName, getLocalizedUsageTypeName and hashCode all
	 * dereference it.
	 */
	protected ModuleItemType moduleItemType;

	/**
	 * @param moduleItem the module item.
	 * @param moduleItemType the module item type.
	 */
	public ModuleItemUsageImpl(Object moduleItem, @NotNull ModuleItemType moduleItemType)
	{
		this.moduleItem = moduleItem;
		this.moduleItemType = moduleItemType;
	}

	/**
	 * See the description of this method from {@code ModuleItemUsage}.
	 * 
	 * Returns the module item associated with this ModuleItemUsage.
	 * 
	 * @return the associated module item.
	 */
	public Object getModuleItem()
	{
		return this.moduleItem;
	}

	/**
	 * See the description of this method from {@code ModuleItemUsage}.
	 * 
	 * Returns the name for this usage.
	 * 
	 * @return the name.
	 */
	@NotNull
	public String getName()
	{
		return String.valueOf(this.moduleItem);
	}

	/**
	 * See the description of this method from {@code ModuleItemUsage}.
	 * 
	 * Returns the internationalized name for this usage.
	 * 
	 * @param locale the locale which to return a name.
	 * @return the name.
	 */
	@NotNull
	public String getLocalizedName(Locale locale)
	{
		return String.valueOf(this.moduleItem);
	}

	/**
	 * See the description of this method from {@code ModuleItemUsage}.
	 * 
	 * No internationalized description is available for this usage.
	 * 
	 * @param locale the locale.
	 * @return always {@code null}.
	 */
	public String getLocalizedDescription(Locale locale)
	{
		return null;
	}

	/**
	 * See the description of this method from {@code ModuleItemUsage}.
	 * 
	 * Returns the name of the ModuleItemType for this usage.
	 * 
	 * @return the name.
	 */
	@NotNull
	public String getUsageTypeName()
	{
		return this.moduleItemType.name();
	}

	/**
	 * See the description of this method from {@code ModuleItemUsage}.
	 * 
	 * Returns the internationalized name of the ModuleItemType for this
	 * Usage, in the specified locale. 
	 * 
	 * @param locale the locale.
	 * @return the name.
	 */
	@NotNull
	public String getLocalizedUsageTypeName(Locale locale)
	{
		// The item type's name is the lookup key in the I18N resources.
		return Constants.I18N.getString(locale, this.moduleItemType.name());
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		// Exact class match rather than instanceof, so this never equals a subclass usage over the
		// same item. This keeps equals symmetric with subclass overrides.
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		ModuleItemUsageImpl that = (ModuleItemUsageImpl) o;

		if (moduleItem != null ? !moduleItem.equals(that.moduleItem) : that.moduleItem != null)
		{
			return false;
		}
		return moduleItemType == that.moduleItemType;
	}

	@Override
	public int hashCode()
	{
		int result = moduleItem != null ? moduleItem.hashCode() : 0;
		// Hashes exactly the two fields equals compares, so equal usages hash alike.
		result = 31 * result + moduleItemType.hashCode();
		return result;
	}
}
