/*
 * Static helpers for config data objects: they create root configs from types in
 * ConfigTypeRegistry, read properties that may hold runtime values, write and read property values
 * as JiBX XML, and deep-copy config trees. The property readers evaluate a RuntimeValue against
 * the component context before checking its type. On an evaluation failure or a type mismatch they
 * log a warning and return null instead of throwing. marshallPropertyValue and
 * unmarshalPropertyValue form a pair: enums, enum-typed config objects and context sets get
 * dedicated enum and context-set elements, and every other value goes to AtomicTypeUtils.
 */
package com.raldaro.wcf.core.module.config;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.context.marshaller.AtomicTypeUtils;
import com.raldaro.wcf.core.module.ContextSet;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class ConfigDataUtils {
    //extra static types
    public static final ConfigType WCF_ANY_TYPE =
        ConfigTypeRegistry.getType("wcf", "Any");
    /**
     * Each of these type constants is fetched from ConfigTypeRegistry once, during class
     * initialization, and shared afterwards.
     */
    public static final ConfigType WCF_ASSOCIATION_REFERENCE_TYPE =
        ConfigTypeRegistry.getType("wcf", "AssociationReference");
    public static final ConfigType WCF_DATE_TYPE =
        ConfigTypeRegistry.getType("wcf", "Date");
    public static final ConfigType WCF_FUNCTION_REFERENCE_TYPE =
        ConfigTypeRegistry.getType("wcf", "FunctionReference");
    public static final ConfigType WCF_IMAGE_REFERENCE_TYPE =
        ConfigTypeRegistry.getType("wcf", "ImageReference");
    public static final ConfigType WCF_RICH_TEXT_TYPE =
        ConfigTypeRegistry.getType("wcf", "RichText");
    public static final ConfigType WCF_STRING_TYPE =
        ConfigTypeRegistry.getType("wcf", "String");
    public static final ConfigType WCF_BOOLEAN_TYPE =
        ConfigTypeRegistry.getType("wcf", "Boolean");
    /** Type reference */
    public static final ConfigType WCF_TYPE_REFERENCE_TYPE =
        ConfigTypeRegistry.getType("wcf", "DataObjectType");
    public static final ConfigType WCF_VIEW_REFERENCE_TYPE =
        ConfigTypeRegistry.getType("wcf", "ViewReference");

    private static final Log LOG = LogFactory.getLog(ConfigDataUtils.class);

    /**
     * These are the element and attribute names of the XML form that marshallPropertyValue writes
     * and unmarshalPropertyValue reads.
     */
    private static final String ENUM = "enum";
    private static final String VALUE = "value";
    private static final String CONTEXT_SET = "context-set";
    private static final String ITEM = "item";
    private static final String KEY = "key";

    /**
     * The constructor is private because only static members are used.
     */
    private ConfigDataUtils() {
    }

    @Nullable
    public static ConfigDataObject createComponentConfig(String componentId) {
        return createConfig("component.", componentId, "Root");
    }

    @Nullable
    public static ConfigDataObject createTaskConfig(String componentId) {
        return createConfig("task.", componentId, "Root");
    }

    @Nullable
    public static ConfigDataObject createWindowConfig(String componentId) {
        return createConfig("component.", componentId, "WindowRoot");
    }

    private static ConfigDataObject createConfig(String namespace, String componentId, String rootType) {
        ConfigType type = ConfigTypeRegistry.getType(namespace + componentId, rootType);
        return (type == null) ? null : new ConfigDataObjectImpl(type);
    }

    @Nullable
    public static ConfigType getComponentRootType(String componentId) {
        return ConfigTypeRegistry.getType("component." + componentId, "Root");
    }

    @Nullable
    public static ConfigType getRendererRootType(String rendererHandler) {
        return ConfigTypeRegistry.getType("renderer." + rendererHandler, "Root");
    }

    @Nullable
    public static DataObject getDataObject(ConfigDataObject config, String propertyName,
                                           ComponentContext componentContext) {
        // A RuntimeValue is evaluated against componentContext first, so the result may be
        // computed rather than stored.
        Object value = config.get(propertyName);
        if (value instanceof RuntimeValue) {
            try {
                value = ((RuntimeValue) value).getValue(componentContext);
            } catch (RuntimeValueException e) {
                LOG.warn("Failed to evaluate " + propertyName + " property", e);
                // An evaluation failure is logged and turned into null, so callers cannot tell it
                // apart from an unset property.
                return null;
            }
        }
        if (value instanceof DataObject) {
            return (DataObject) value;
        } else if (value != null) {
            LOG.warn("Property " + propertyName + " does not evaluate to a DataObject, but to " +
                value.getClass().getName());
        }

        return null;
    }

    @Nullable
	public static Object getDataObjectOrList(ConfigDataObject config, String propertyName,
	                                         ComponentContext componentContext)
	{
		Object value = config.get(propertyName);
		if (value instanceof RuntimeValue) {
			try {
				value = ((RuntimeValue) value).getValue(componentContext);
			} catch (RuntimeValueException e) {
				LOG.warn("Failed to evaluate " + propertyName + " property", e);
				return null;
			}
		}
		if (value instanceof DataObject) {
			return value;
		} else if (value instanceof List) {
			List list = (List) value;
			for (Object o : list) {
				if (o != null && !(o instanceof DataObject)) {
                    LOG.warn("Property " + propertyName + " evaluates to a List whose elements are not all " +
                        "DataObjects - one of them is a " + o.getClass().getName());
					return null;
				}
			}
			// The list that was read is returned itself, not a copy.
			return value;
		} else if (value != null) {
            LOG.warn("Property " + propertyName + " does not evaluate to a DataObject, but to " +
                value.getClass().getName());
		}

		return null;
	}


	/**
	 * Marshall a property value object.
	 *
	 * @param ctx marshalling context
	 * @param o   property value object
	 * @return <code>true</code> if value type is atomic and was serialized, <code>false</code> if
	 *         non-atomic value
	 */
	public static boolean marshallPropertyValue(MarshallingContext ctx, Object o, int index) throws JiBXException {
		// The result stays true for the enum and context-set branches; only AtomicTypeUtils can
		// report a value as non-atomic.
		boolean ret = true;

		// A config object whose type is an enum is written as an empty enum element holding its
		// value property. This is the same form a Java Enum gets from its name.
		if (o instanceof ConfigDataObject && ((ConfigDataObject) o).getType().isEnum()) {
			ctx.startTagAttributes(index, ENUM)
				.attribute(0, VALUE, ((ConfigDataObject) o).getString(VALUE))
				.closeStartEmpty();
		} else if (o instanceof Enum) {
			ctx.startTagAttributes(index, ENUM).attribute(0, VALUE, ((Enum) o).name()).closeStartEmpty();
		} else if (o instanceof ContextSet) {
			// A context set becomes a context-set element with one empty item element per key, in
			// the set's iteration order. For example, keys a and b give item key=a followed by
			// item key=b.
			ctx.startTag(index, CONTEXT_SET);
			for (String key : ((ContextSet) o)) {
				ctx.startTagAttributes(index, ITEM).attribute(0, KEY, key).closeStartEmpty();
			}
			ctx.endTag(index, CONTEXT_SET);
		} else {
			// marshall the atomic value
			ret = AtomicTypeUtils.marshallValue(ctx, o, index);
		}

		return ret;
	}

	/**
	 * Unmarshall a property value object corresponding to tag specified by context to and property
	 * of config data object.
	 *
	 *
	 * @param ctx unmarshalling context
	 * @param uri      the namespace of the marshalled object
	 * @param property       the config property being unmarshalled
	 * @param tag    the tag of the element being unmarshalled
	 * @return value object with type matching property value type
	 */
	@Nullable
	public static Object unmarshalPropertyValue(@NotNull UnmarshallingContext ctx, @Nullable String uri, @Nullable ConfigProperty property, @Nullable String tag) throws JiBXException {
		// This stays null when an enum element arrives with no property to type it.
		Object o = null;

		// The element kind decides the result: enum, context-set, or otherwise an atomic value.
		if (ctx.isAt(uri, ENUM)) {
			if (property != null) {
				// When value of config property is enum, the serialized value is enclosed in <enum> tag.
				ConfigType propertyType = property.getValueType();
				// An enum element is valid only for an enum-typed property. getEnum turns the name
				// into a value, and an IllegalArgumentException it throws is rethrown through the
				// context as a JiBX error.
				if (propertyType.isEnum()) {
					String enumName = ctx.attributeText(null, VALUE);
					try {
						o = ((EnumConfigType) propertyType).getEnum(enumName);
					} catch (IllegalArgumentException e) {
						ctx.throwException(e.getMessage(), e);
					}
					ctx.parsePastEndTag(uri, ENUM);
				} else {
					// For a property that is not enum-typed, the JiBX error names the property and
					// its containing type, or the tag when the property has no containing type.
					String name = property.getName();
					ConfigType type = property.getContainingType();
					if (type != null) {
						ctx.throwException("<" + ENUM + "> value found for non-EnumHolder property " + name + " in type " +
							type.getName() + '.');
					} else {
						ctx.throwException("<" + ENUM + "> value found for non-EnumHolder property " + name + " in tag " +
							tag + '.');
					}
				}
			} else {
				// Without a property the enum cannot be typed, so the element is consumed and null
				// is returned.
				ctx.parsePastEndTag(uri, ENUM);
			}

		} else if (ctx.isAt(uri, CONTEXT_SET)) {
			Set<String> set = new ContextSet();
			ctx.parsePastStartTag(uri, CONTEXT_SET);
			// Items are read until the next element is no longer an item; then the closing
			// context-set tag is consumed.
			while (ctx.isAt(uri, ITEM)) {
				set.add(ctx.attributeText(null, KEY));
				ctx.parsePastEndTag(uri, ITEM);
			}
			ctx.parsePastEndTag(uri, CONTEXT_SET);
			o = set;
		} else {
			// atomic property
			o = AtomicTypeUtils.unmarshallValue(ctx, uri);
		}

		return o;
	}

	/**
	 * Deep-copies every property set on srcObject into destObject. It recurses into nested
	 * non-enum config objects and into lists of config objects. Other values, including enum
	 * config objects and lists of other items, are set as they are, so both objects hold the same
	 * instances.
	 */
	public static void copy(@NotNull ConfigDataObject destObject, @NotNull ConfigDataObject srcObject) {
		destObject.setContainmentProperty(srcObject.getContainmentProperty());

		// Properties not set on the source are skipped, so destObject keeps whatever it already
		// held for them.
		for (ConfigProperty property : srcObject.getType().getProperties()) {
			if (srcObject.isSet(property)) {
				Object value = srcObject.get(property);
				ConfigType propertyType = property.getValueType();
				if (value instanceof ConfigDataObject && !propertyType.isEnum()) {
					// The copy is created with the property's declared value type, not the source
					// value's own type.
					ConfigDataObject subDestObject = new ConfigDataObjectImpl(propertyType);
					copy(subDestObject, (ConfigDataObject) value);
					destObject.set(property, subDestObject);
				} else if ((value instanceof List) && !propertyType.isEnum() &&
						ConfigDataObject.class.isAssignableFrom(propertyType.getInstanceClass())) {
					List<Object> newList = new ArrayList<Object>();
					for (Object item : ((List) value)) {
						ConfigDataObject subDestObject = new ConfigDataObjectImpl(propertyType);
						copy(subDestObject, (ConfigDataObject) item);
						newList.add(subDestObject);
					}
					// A new list is set, so edits to the copy's list do not reach the source.
					destObject.set(property, newList);
				} else {
					destObject.set(property, value);
				}
			}
		}
    }	
	
}
