/*
 * Shared base for properties. It resolves the value type lazily from the registry and caches it,
 * and supplies defaults of no annotation, no unit and unbounded precision. It resolves the
 * threshold enum type afresh on each call. It also builds localization keys for names and
 * descriptions, leaving the actual lookup to subclasses with the property name as the fallback.
 */
package com.raldaro.wcf.datasource.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.AbstractProperty;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PropertyImpl extends AbstractProperty<Type, Property> implements Property
{
	private static final Log LOG = LogFactory.getLog(PropertyImpl.class);
    protected Type type;
    protected Integer precision;
    protected String thresholdEnumTypeName;
    protected boolean isTimeRangeRequired;

    @NotNull
	@Override
	public Type getValueType()
	{
		if (type == null)
		{
			// The first call looks up and caches the type. If the lookup fails, it throws and
			// caches nothing, so a later call looks it up again.
			type = TypeRegistry.getType(typeNamespace, typeName);
            if (type == null) {
                throw new IllegalStateException("Type not found: " + typeNamespace + ':' + typeName);
            }
		}
		return type;
	}
	
    @Deprecated
	@NotNull
	public Type getType()
	{
        // Each call logs a warning with a stack trace that shows the caller, then gives the same
        // result as getValueType.
        LOG.warn("The method Property.getType is deprecated, please use Property.getValueType " +
        		"(invoked on type: \"" + ((Type) containingType).getQualifiedName() + "\", property: \"" + name + "\")",
        		new UnsupportedOperationException().fillInStackTrace());
		return getValueType();
	}

    @Nullable
    public Object getAnnotation(@NotNull String annotationName)
    {
        return null;
    }

    @Nullable
    public DataObject getUnit() {
        return null;
    }

    public int getPrecision()
    {
        // An unset precision is reported as Integer.MAX_VALUE, meaning unlimited.
        if (precision == null)
        {
            return Integer.MAX_VALUE;
        }
        return precision;
    }
    
    /**
     * @see com.raldaro.wcf.data.wcfdo.Property#isTimeRangeRequired()
     */
    public boolean isTimeRangeRequired()
    {
        return isTimeRangeRequired;
    }
    
    public Type getThresholdEnumType()
    {
        // A null or empty name means there is no threshold type. Otherwise the type is looked up
        // in the property's type namespace on every call, and it must exist and be an enum.
        if (StringUtils.isEmpty(thresholdEnumTypeName))
        {
            return null;
        }
        String nameSpace = getTypeNamespace();
        Type baseType = TypeRegistry.getType(nameSpace, thresholdEnumTypeName);
        if (baseType == null) {
            throw new IllegalStateException("Type not found: " + nameSpace + ':' + thresholdEnumTypeName);
        }
        if (!baseType.isEnum())
        {
            throw new IllegalStateException("type: " + nameSpace + "." + thresholdEnumTypeName + " is unexpectedly not an EnumType");
        }
        return baseType;
    }
     
    @NotNull
    public String getName(@NotNull Locale locale)
    {
        // Example: property "load" on type "Host" gives the key type.Host.property.load.name, with
        // "load" passed as the default.
        String key = "type." + ((Type) getContainingType()).getName() + ".property." + getName() + ".name";
        return getLocalizedValue(locale, key, getName());
    }
    
    @NotNull
    public String getDescription(@NotNull Locale locale)
    {
        String key = "type." + ((Type) getContainingType()).getName() + ".property." + getName() + ".description";
        // The fallback is the property name, not a description text.
        return getLocalizedValue(locale, key, getName());
    }

    @NotNull
    protected abstract String getLocalizedValue(@NotNull Locale locale, @NotNull String key, @NotNull String defaultValue);
}
