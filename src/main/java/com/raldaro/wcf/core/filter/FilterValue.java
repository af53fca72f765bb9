package com.raldaro.wcf.core.filter;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.util.HasLocalizedSummary;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceTypeUtils;

import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * <p>
 * Superclass for the various values to filter data with.
 * </p>
 * 
 */
public abstract class FilterValue implements HasLocalizedSummary, Cloneable {
	/** substitution for the item itself * */
	protected static final String CURRENT_ITEM = "currentItem";
	/** property to display on the right, if any **/
	@Nullable
	protected Property filterProperty;
	/** allow regex matching in string values if true */
	protected boolean allowRegex;
	/** JiBX binding factories this class is bound with */
	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

	/**
	 * Constructor for use when it is created by JiBX
	 */
	protected FilterValue() {
		// empty
	}

	protected FilterValue(@Nullable Property property) {
		filterProperty = property;
	}

	public void setProperty(@NotNull Property property) {
		filterProperty = property;
	}

	/**
	 * Will this filter value allow regex expressions? This ability is currently only relevant for strings
	 * 
	 * @return true or false
	 */
	public boolean allowRegex() {
		return allowRegex;
	}

	/**
	 * Set whether or not regex matching should be allowed. Only relevant for String values
	 * 
	 * @param allowRegex true if regex matching should be allowed
	 */
	public void setAllowRegex(boolean allowRegex) {
		this.allowRegex = allowRegex;
	}

	/**
	 * Short summary of this filter value instance on the specified location.
	 * 
	 * @param locale locale to be used when localizing summary
	 * @return summary of this instance for the given location
	 */
	@NotNull
	public String getShortSummary(@NotNull Locale locale) {
		// Without a property the summary is empty, and so is the long summary unless a subclass
		// overrides it.
		if (filterProperty != null) {
			return filterProperty.getName(locale);
		} else {
			return "";
		}
	}

	/**
	 * Long summary of this filter value instance on the specified location.
	 * 
	 * @param locale locale to be used when localizing summary
	 * @return summary of this instance for the given location
	 */
	@NotNull
	public String getLongSummary(@NotNull Locale locale) {
		return getShortSummary(locale);
	}

	/**
	 * @param object the DO
	 * @return true if this DO matches the filter
	 */
	public abstract boolean matches(@Nullable Object object);

	/**
	 * @return true if someone has filled in something in this filter
	 */
	public abstract boolean isConfigured();

	/**
	 * clear any entered values
	 */
	public abstract void clear();

	/**
	 * @param obj the parameter objekt
	 * @param engine the {@link ComponentContext}
	 * @return the value of the passed object as a string, or null if it cannot be converted
	 */
	@Nullable
	public abstract String convertObjectToString(@Nullable Object obj, @NotNull ComponentContext engine);

	/**
	 * Invoke appropriate visit method in visitor for this concrete FilterValue type
	 * 
	 * @param visitor to to be invoked for this FilterValue type
	 */
	public abstract void accept(EditorVisitor visitor);
	
	/**
	 * Multi-valued properties always get a ListSizeValue, even when their element type is an enum.
	 * Enums are checked before the instance class. Never returns null: a type with no match throws
	 * IllegalArgumentException.
	 */
	@NotNull
	public static FilterValue createFilterValue(@NotNull Property property) {
		Type t = property.getValueType();
		FilterValue filterValue = null;
		if (property.isMany()) {
			filterValue = new ListSizeValue(property);
		} else if (DataSourceTypeUtils.isEnum(property)) {
			filterValue = new EnumValue(property);
		}
		// Reached only when the property is neither many-valued nor an enum.
		if (null == filterValue) {
			Class<?> propertyClass = t.getInstanceClass();
			filterValue = createSimpleValue(propertyClass);
		}
		if (null == filterValue) {
			String txt = "Property \"" + property.getName() + "\" is not of a recognised type that can be filtered: \"" + property.getValueType().getQualifiedName() + "\"";
			throw new IllegalArgumentException(txt);
		}
		return filterValue;
	}
	
	/**
	 * A list is detected only when the flag is TriState.TRUE; any other state falls through. A
	 * null property skips the enum check. A missing or unrecognised type falls back to
	 * DataObjectValue, so the result is never null.
	 */
	@Nullable
	public static FilterValue createFilterValue(@NotNull ValueMetaData metaData) {
		FilterValue filterValue = null;

		Property property = metaData.getProperty();
		if (metaData.getList() == TriState.TRUE) {
			filterValue = new com.raldaro.wcf.core.filter.ListSizeValue(property);
		} else if (property != null && DataSourceTypeUtils.isEnum(property)) {
			filterValue = new com.raldaro.wcf.core.filter.EnumValue(property);
		} else {
			Type t = metaData.getDataObjectType();
			if (null != t) {
				Class<?> clazz = t.getInstanceClass();
				filterValue = createSimpleValue(clazz);
			}
		}
		if (null == filterValue) {
			filterValue = new com.raldaro.wcf.core.filter.DataObjectValue();
		}
		return filterValue;
	}
	
	/**
	 * Number and Date use isAssignableFrom, so subclasses such as Integer or java.sql.Timestamp
	 * match. String and Boolean need the exact class. Primitive classes like int.class or
	 * boolean.class match nothing here and yield null.
	 */
	@Nullable
	public static FilterValue createSimpleValue(@NotNull Class<?> clazz) {
		FilterValue fv = null;
		if (Number.class.isAssignableFrom(clazz)) {
			fv = new com.raldaro.wcf.core.filter.NumberValue();
			
		} else if (String.class.equals(clazz)) {
			fv = new com.raldaro.wcf.core.filter.StringValue();
			
		} else if (Boolean.class.equals(clazz)) {
			fv = new com.raldaro.wcf.core.filter.BooleanValue();
			
		} else if (Date.class.isAssignableFrom(clazz)) {
			fv = new com.raldaro.wcf.core.filter.DateValue();
		}
		return fv;
	}
	
	/**
	 * Object.clone is shallow, so the copy shares the same filterProperty reference.
	 */
	public FilterValue clone() throws CloneNotSupportedException {
		return (FilterValue)super.clone();
	}

    // ---- JiBX binding code ------------------------------------------------

    public static FilterValue JiBX_module_unmarshal_1_0(FilterValue arg0, UnmarshallingContext ictx) throws JiBXException {
        // The base class maps no fields of its own. The push/pop pair only keeps the context's
        // object stack balanced around the instance.
        ictx.pushTrackedObject(arg0);
        ictx.popObject();
        return arg0;
    }

    public static void JiBX_module_marshal_1_0(FilterValue obj, MarshallingContext ictx) throws JiBXException {
        ictx.pushObject(obj);
        ictx.popObject();
    }

    public static FilterValue JiBX_module_newinstance_1_0(FilterValue ob, UnmarshallingContext uctx)
        throws JiBXException
    {
        // The abstract class cannot be built here, so unmarshalling needs an existing subclass
        // instance. Null always fails.
        if (ob == null) throw new JiBXException("Cannot create instance of interface or abstract class com.raldaro.wcf.core.filter.FilterValue");
        return ob;
    }

    /**
     * The base mapping never rejects the current position.
     */
    public static boolean JiBX_module_test_1_0(UnmarshallingContext ictx) throws JiBXException {
        return true;
    }
}
