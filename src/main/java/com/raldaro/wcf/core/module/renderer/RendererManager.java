package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.RendererType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.DataPointFactory;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.core.util.CollectionUtils;
import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

/**
 * RendererManager is responsible for storing and locating DataRenderers that
 * are defined in modules. Dynamic renderers must be registered through calls
 * to registerRendererEntry. Modules should call removeForModule before they are
 * unloaded. RendererManager returns DataRenderer variants of the Null and Error
 * classes by default as may be specified in the global settings.
 */
public class RendererManager {

    private static final Log LOG = LogFactory.getLog(RendererManager.class);
    private static final DataPointFactory DATA_POINT_FACTORY = Registry.getInstance(DataPointFactory.class);
    private static final RendererFactory RENDERER_FACTORY = Registry.getInstance(RendererFactory.class);
    /**
     * These depend on RENDERER_FACTORY being set by the line above. Static initializers run in
     * textual order, so these lines must stay below it.
     */
    private static final NullRenderer DEFAULT_NULL_RENDERER = RENDERER_FACTORY.getDefaultNullRenderer();
    private static final ErrorRenderer DEFAULT_ERROR_RENDERER = RENDERER_FACTORY.getDefaultErrorRenderer();
    /**
     * Holds one shared instance per fully qualified renderer id. initRenderer clones cloneable
     * kinds before applying per-call unit or precision.
     */
    private static Map<String, DataRenderer> cellRenderers = Collections.synchronizedMap(new HashMap<String, DataRenderer>());

    /**
     * Filled once by the static block from global settings. A missing option leaves no entry, so
     * the id getters return null and callers fall back to the factory defaults.
     */
    private static final Map<DefaultRendererType, String> DEFAULT_RENDERERS = new EnumMap<DefaultRendererType, String>(DefaultRendererType.class);
    private static final Map<String, RendererInfo> RENDERER_INFOS = new HashMap<String, RendererInfo>();

    // Location and file name of renderer descriptors.
    private static final String ROOT_DIR = "META-INF/wcf-metadata/renderer/";
    private static final String DESCRIPTOR = "descriptor.xml";

    private static final JiBXSerializer SERIALIZER = new JiBXSerializer(RendererInfo.class);

    static {
        // Runs after the field initializers above, in textual order. Each enum constant name is
        // used verbatim as the option key, for example "default_null_renderer".
        CustomSettings globalSettings = CustomSettings.getGlobalSettings();
        for (DefaultRendererType type : DefaultRendererType.values()) {
            String value = globalSettings.getOption(type.name());
            if (value != null) {
                DEFAULT_RENDERERS.put(type, value);
            }
        }
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private RendererManager() {}

    /**
     * Load a renderer descriptor if the path is "META-INF/wcf-metadata/renderer".
     * @param resource the resource
     * @param classLoader the classloader
     */
    public static void loadResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        // Any resource may be passed. Only descriptor files under ROOT_DIR are processed, and the
        // rest are ignored.
        if (resource.matches(ROOT_DIR, DESCRIPTOR)) {
            String name = resource.getName();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Loading renderer descriptor: " + name);
            }
            InputStream is = null;
            try {
                is = resource.getInputStream();
                RendererInfo rendererInfo = (RendererInfo) SERIALIZER.load(name, is);
                // The namespace is the key that RendererEntity handlers and getRendererInfo use. A
                // later descriptor with the same namespace replaces the earlier one.
                String namespace = resource.getNamespace(ROOT_DIR);
                // init runs before the put, so an info is only stored after init returns normally.
                rendererInfo.init(namespace, classLoader, resource.getI18nBaseName("META-INF/"));
                RENDERER_INFOS.put(namespace, rendererInfo);
            } catch (IOException e) {
                // A descriptor that fails to load leaves no entry. Later registrations naming its
                // handler then log "rendererInfo not found".
                LOG.warn("Error loading renderer descriptor: " + name, e);
            } catch (JiBXException e) {
                LOG.warn("Error loading renderer descriptor: " + name, e);
            } finally {
                // Also covers the case where getInputStream threw and is is still null.
                IOUtils.closeQuietly(is);
            }
        }
    }

    /**
     * Unload a loaded renderer descriptor.
     * @param resource the resource
     */
    public static void unloadResource(@NotNull Resource resource) {
        if (resource.matches(ROOT_DIR, DESCRIPTOR)) {
            // Removes only the descriptor. Renderers already registered from it stay in
            // cellRenderers until removeForModule or removeRenderer.
            RENDERER_INFOS.remove(resource.getNamespace(ROOT_DIR));
        }
    }

    /**
     * Get all of the current renderer infos.
     * @return an unmodifiable copy of the renderer base names to their RendererInfo
     */
    @NotNull
    public static Map<String, RendererInfo> getRendererInfos() {
        // Infos with a deprecation date are left out of this copy, but getRendererInfo still
        // returns them.
        Map<String, RendererInfo> infos = new HashMap<String, RendererInfo>();
        for (Map.Entry<String, RendererInfo> entry : RENDERER_INFOS.entrySet()) {
            if (entry.getValue().getDeprecationDate() == null) {
                infos.put(entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(infos);
    }

    /**
     * Find the renderer information.
     * @param handler the renderer base name
     * @return the renderer information
     */
    public static RendererInfo getRendererInfo(String handler) {
        return RENDERER_INFOS.get(handler);
    }

    /**
     * Get the renderer's display name.
     * @param baseName the renderer base name
     * @param locale what locale to use
     * @return the display name
     */
    public static String getDisplayName(String baseName, Locale locale) {
        // baseName must name a loaded descriptor namespace, because the lookup result is
        // dereferenced directly.
        return RENDERER_INFOS.get(baseName).getDisplayName(locale);
    }

    /**
     * Dynamically register a renderer entity.
     * @param entity     renderer entity
     */
    public static void registerRendererEntry(RendererEntity entity) {
        // A null entity is ignored without logging.
        if (entity == null) {
            return;
        }

        String handler = entity.getHandler();
        RendererInfo rendererInfo = RENDERER_INFOS.get(handler);
        if (rendererInfo == null) {
            LOG.warn("registration failed - rendererInfo not found: " + handler);
            return;
        }
        // A descriptor without a handler class registers nothing and logs nothing. getType reports
        // such handlers as STANDARD.
        Class handlerClass = rendererInfo.getHandlerClass();
        if (handlerClass == null) {
            return;
        }

        Object newInstance;
        try {
            // Each registration creates its own instance through the handler's public no-arg
            // constructor, so configurations are never shared between entities.
            newInstance = handlerClass.newInstance();
        } catch (InstantiationException e) {
            LOG.warn("registration failed - unable to instantiate handler: " + handler, e);
            return;
        } catch (IllegalAccessException e) {
            LOG.warn("registration failed - unable to instantiate handler: " + handler, e);
            return;
        }

        if (!(newInstance instanceof DataRenderer)) {
            LOG.warn("registration failed - handler is not of type DataRenderer: " + handler);
            return;
        }

        DataRenderer renderer = (DataRenderer) newInstance;
        renderer.setConfiguration(entity.getConfiguration(), rendererInfo.getI18n());

        String id = entity.getFullyQualifiedId();
        renderer.setId(id);
        // A duplicate id is logged, then replaced, so the last registration wins.
        if (cellRenderers.containsKey(id)) {
            LOG.warn("Renderer ID already registered, latest found will take effect. ID: " + id);
        }
        putRenderer(id, renderer);
    }

    /**
     *  Return the kind of renderer which will be created.        
     */
    public static RendererType getType(String handler) {
        RendererInfo rendererInfo = RENDERER_INFOS.get(handler);
        if (rendererInfo == null) {
            // An unknown handler is reported as STANDARD rather than failing.
            LOG.warn("assuming that unknown handler is of type \"standard\", name=" + handler);
            return RendererType.STANDARD;

        }
        Class handlerClass = rendererInfo.getHandlerClass();
        if (handlerClass == null) {
            return RendererType.STANDARD;
        }
        // ErrorRenderer is tested first, so a class that is both an error and a null renderer
        // reports ERROR.
        if (ErrorRenderer.class.isAssignableFrom(handlerClass)) {
            return RendererType.ERROR;
        } else if (NullRenderer.class.isAssignableFrom(handlerClass)) {
            return RendererType.NULL;
        }
        // Enforced only when assertions are enabled. Otherwise any other class reports STANDARD.
        assert DataRenderer.class.isAssignableFrom(handlerClass) : "invalid assumption that handler class is a DataRenderer, it is a " + handlerClass.toString();
        return RendererType.STANDARD;
    }

    /**
     * Register a renderer under the given ID.
     *
     * @param id ID of the renderer
     * @param renderer DataRenderer which renders the data.
     */
    public static void putRenderer(String id, DataRenderer renderer) {
        cellRenderers.put(id, renderer);
    }

    /**
     * Unregister the renderer with the given ID.
     * @param id
     */
    public static void removeRenderer(String id) {
        cellRenderers.remove(id);
    }

    /**
     * Looks up the registered <code>DataRenderer</code> for a given renderer id
     * and initializes it using the supplied <code>ComponentContext</code>.
     *
     * @param rendererID the renderer id
     * @param componentContext the given component context
     * @param unit the given unit
     * @param property the given property
     * @return the DataRenderer instance or null if none was found or an initialization error occurred.
     */
    @Nullable
    static DataRenderer getRendererById(@NotNull String rendererID, @NotNull ComponentContext componentContext, @Nullable DataObject unit, @Nullable Property property) {
        // Returns null for an unregistered id or a failed initialize. Callers treat null as "try
        // the next step".
        DataRenderer renderer = cellRenderers.get(rendererID);
        if (renderer == null) {
            LOG.debug("No DataRenderer for data type: " + rendererID);
            return null;
        }

        return initRenderer(renderer, componentContext, unit, property);
    }

    /**
     * A null renderer yields null. A null context skips initialization, and the renderer is
     * returned uninitialized.
     */
    public static DataRenderer initRenderer(DataRenderer inRenderer, ComponentContext componentContext, DataObject unit, Property property) {
        DataRenderer renderer = inRenderer;
        if (renderer == null) {
            return null;
        }

        // The shared instance is initialized at most once, and only when a context is supplied. A
        // failed initialize yields null, so callers fall through to their next lookup step.
        if (componentContext != null && (!renderer.isInitialized())) {
            if (!renderer.initialize(componentContext)) {
                LOG.warn("failed to initialize DataRenderer class: " + renderer.getClass());
                return null;
            }
        }
        
        // Need to clone the instance to keep it from getting stomped on by a concurrent initialization.
        if (renderer instanceof RendersUnits) {
            try {
                renderer = ((RendersUnits) renderer).clone();
            } catch (CloneNotSupportedException e) {
                LOG.error("could not clone renderer", e);
            }
        } else if (renderer instanceof NumberRenderer) {
            try {
                renderer = ((NumberRenderer) renderer).clone();
            } catch (CloneNotSupportedException e) {
                LOG.error("could not clone renderer", e);
            }
        }
        
        // A renderer that is both RendersUnits and NumberRenderer is cloned once, through the
        // RendersUnits branch, and both setters below apply to that one clone.
        if (property != null) {
            if (renderer instanceof NumberRenderer) {
                ((NumberRenderer)renderer).setPrecisionFromProperty(property); 
            }
        }
        
        if ((unit != null) && renderer instanceof RendersUnits) {
            ((RendersUnits)renderer).setUnit(unit);
        }

        return renderer;
    }

    /**
     * Attempts to retrieve a renderer for a given renderer id.
     *
     * @param componentContext the current component context
     * @param rendererId specific renderer id (optional)
     * @return a DataRenderer instance, if no valid
     * renderer can be located we attempt to return a default renderer
     * (never null)
     */
    @NotNull
    public static DataRenderer getRenderer(@NotNull ComponentContext componentContext, @Nullable String rendererId) {
        return getRenderer(null, componentContext, rendererId, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Attempts to retrieve a renderer given a renderer id or
     * <code>Property</code>.
     *
     * @param componentContext the current component context
     * @param rendererId specific renderer id (optional)
     * @param property the <code>Property</code> instance
     * @param unit the optional <code>Unit</code> instance
     * @param expectedInputType the expected input type to the renderer
     * @return a <code>DataRenderer</code> instance (never null).
     */
    @NotNull
    public static DataRenderer getRenderer(@NotNull ComponentContext componentContext, @Nullable String rendererId, @Nullable Property property, @Nullable DataObject unit, Type expectedInputType) {
        return getRenderer(null, componentContext, rendererId, null, property, null, null, unit, null, null, null, expectedInputType);
    }

    /**
     * Attempts to retrieve a renderer given a value
     *
     * @param value the value
     * @param componentContext the current component context
     *
     * @return a <code>DataRenderer</code> instance (never null).
     */
    @NotNull
    public static DataRenderer getRenderer(@Nullable Object value, @NotNull ComponentContext componentContext) {
        return getRenderer(value, componentContext, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Attempts to retrieve a renderer given a value and a specific rendererId
     *
     * @param value the value
     * @param componentContext the current component context
     * @param rendererId optional id of the entity which should provide this renderer, takes precedence over parentDataObject, property, type, or unit.
     * @return a <code>DataRenderer</code> instance (never null).
     */
    @NotNull
    public static DataRenderer getRenderer(@Nullable Object value, @NotNull ComponentContext componentContext, @Nullable String rendererId) {
        return getRenderer(value, componentContext, rendererId, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Attempts to retrieve a renderer given a value and a configType
     *
     * @param value the value
     * @param componentContext the current component context
     * @param configType optional config type associated with this value.  We will attempt to look up the
     * equivalent WCFType.
     *
     * @return a <code>DataRenderer</code> instance (never null).
     */
    @NotNull
    public static DataRenderer getRenderer(Object value, @NotNull ComponentContext componentContext, ConfigType configType) {
        return getRenderer(value, componentContext, null, null, null, null, configType, null, null, null, null, null);
    }

    /**
     * Attempts to retrieve a renderer given a value.  Parent DataObject, Property, Type, and Unit are
     * used as additional information to help us find a DataRenderer that provides a user-friendly
     * experience.
     *
     * @param value the value
     * @param componentContext the current component context
     * @param parentDataObject optional parent DataObject
     * @param property optional property associated with this value
     * @param type optional WCFType associated with this value.  Since value may not be a DataObject
     * we might not be able to tell what the type is otherwise.
     * @param unit optional Unit for this value.  Specifying this overrides any Unit found based on this WCFDO
     * @return a <code>DataRenderer</code> instance (never null).
     */
    @NotNull
    public static DataRenderer getRenderer(@Nullable Object value, @NotNull ComponentContext componentContext, @Nullable DataObject parentDataObject, @Nullable Property property, @Nullable Type type, @Nullable DataObject unit) {
        return getRenderer(value, componentContext, null, parentDataObject, property, type, null, unit, null, null, null, null);
    }

    /**
     * @param value the value, null to only lookup based on other parameters, or indeterminate instances
     * @param componentContext the current context
     * @param rendererId specific renderer id (optional)
     * @param parentDataObject the optional parent data object
     * @param property the optional property corresponding to the passed in value
     * @param type optional WCFType corresponding to the passed in value
     * @param configType config type corresponding to the value.  We will attempt to look up the WCFType
     * @param unit optional unit
     * @param parentProperty optional parent property (if passing in a List)
     * @param metricProperty optional metric property
     * @param metricParentProperty optional metric parent property
     * @param expectedInputType optional expected input type to the Renderer
     * @return a <code>DataRenderer</code> instance (never null).
     */
    @NotNull
    public static DataRenderer getRenderer(@Nullable Object value,
                                           @NotNull ComponentContext componentContext,
                                           @Nullable String rendererId,
                                           @Nullable DataObject parentDataObject,
                                           @Nullable Property property,
                                           @Nullable Type type,
                                           @Nullable ConfigType configType,
                                           @Nullable DataObject unit,
                                           @Nullable Property parentProperty,
                                           @Nullable Property metricProperty,
                                           @Nullable Property metricParentProperty,
                                           @Nullable Type expectedInputType) {
        // Lookup order: an explicit rendererId, then property-based renderers (metric path, parent
        // type, metric parent type), then a unit renderer, then the WCF type chain, then the
        // value's Java class hierarchy, and finally the factory default. The first step that
        // yields a usable renderer wins.
        boolean isList = false;

        Object lookupValue = value;
        DataObject valueDObj = null;

        if (value instanceof DataObject) {
            valueDObj = (DataObject) value;
        } else if (value instanceof List) {
            isList = true;
            // For a list, the first element found recursively stands in for the value. An empty
            // list, or one holding only nulls as far as that helper finds, leaves lookupValue as
            // the list itself. isList stays true either way.
            lookupValue = CollectionUtils.getFirstObjectRecursive((List) value);
            if (lookupValue == null) {
                lookupValue = value;
            }
            if (lookupValue instanceof DataObject) {
                valueDObj = (DataObject) lookupValue;
            }
        }

        // If there's no specific parent DO passed in, but we've been passed in a single DataObject
        // use the value's parent DO as the parentDO if possible
        DataObject lookupParent = null;
        if (parentDataObject != null) {
            lookupParent = parentDataObject;
        } else if (lookupValue != null && lookupValue instanceof DataObject) {
            lookupParent = valueDObj.getContainer();
        }

        // If no specific property was specified, but we have a WCF DO figure out the property for this
        // value from the DO
        Property lookupProperty = null;
        if (property != null) {
            lookupProperty = property;
        } else if (lookupValue != null && lookupValue instanceof DataObject) {
            lookupProperty = valueDObj.getContainmentProperty();
        }

        // If we weren't passed a type but have a value, try to figure out the Type
        // If the object passed in is a List - see whether it's common type has been determined
        Type lookupType = null;
        // Type precedence: explicit type, then configType, then the list's common type, then a
        // DataObject value's own type, then the property's value type, then the Java class. A
        // non-DataObject value with a property therefore takes the property's type, not its class.
        if (type != null) {
            lookupType = type;
        } else if ((type == null) && (configType != null)) {
            lookupType = ConfigTypeRegistry.getWcfTypeFromConfigType(configType);
        } else if (isList) {
            lookupType = TypeSupport.getCommonTypeFromObjectList((List) value);
        } else if (value instanceof DataObject) {
            lookupType = valueDObj.getType();
        } else if (lookupProperty != null) {
            // if the value passed in is a primitive and we haven't been passed a property,
            // or we have a null value, use the type to figure out who's interested.
            lookupType = lookupProperty.getValueType();
        } else if (lookupValue != null) {
            // If there's no property we might get a class that's a superclass of
            // a WCFMetric.  In order to be smart we need to discover if the class itself
            // or any of it's superclasses is assignable from a WCFType.
            // ie: this could be SI Power which is a subclass of SIQuantity, which
            // exposes the extra methods that tell us that this metric is
            // a subclass of WCF:Power, and that should be enough to create
            // a WCF:Power mapping.
            lookupType = TypeRegistry.getWCFTypeForClassOrSuperclass(lookupValue.getClass());
            if (lookupType == null && LOG.isDebugEnabled()) {
                LOG.debug("Could not find wcf type for value " + lookupValue + " of class " + lookupValue.getClass());
            }
        }

        // expectedInputType defaults to the derived type. It drives isMetricRendererValid and is
        // passed to the factory default.
        if (expectedInputType == null) {
            expectedInputType = lookupType;
        }

        // Get the parent's Property if passed
        // (or take a specific parentProperty if passed)
        Property lookupParentProperty = null;
        if (parentProperty != null) {
            lookupParentProperty = parentProperty;
        } else if (lookupParent != null) {
            lookupParentProperty = lookupParent.getContainmentProperty();
        }

        // Get our parent's type from the lookupParent DataObject if possible
        // If not possible, take it from the Property
        Type lookupParentType = null;
        // The parent DataObject's type wins. Without one, the property's containing type is used,
        // and after that the parent property's value type.
        if (lookupParent != null) {
            lookupParentType = lookupParent.getType();
        } else if (lookupProperty != null) {
            lookupParentType = lookupProperty.getContainingType();
        } else if (lookupParentProperty != null) {
            lookupParentType = lookupParentProperty.getValueType();
        }

        // If a unit was passed in specifically, use that one
        // otherwise try to find it off of the Property
        DataObject lookupUnit = null;
        // metricProperty's unit is only consulted when a lookupProperty exists and carries no
        // unit. An explicit unit is never replaced.
        if (unit != null) {
            lookupUnit = unit;
        } else if (lookupProperty != null) {
            lookupUnit = lookupProperty.getUnit();

            if (lookupUnit == null && metricProperty != null) {
                lookupUnit = metricProperty.getUnit();
            }
        }

        // An explicit id is not checked against expectedInputType. If it is not registered or
        // fails to initialize, the error is logged and the implicit criteria below are tried.
        if (rendererId != null) {
            // an explicit renderer id overrides anything else
            DataRenderer renderer = getRendererById(rendererId, componentContext, lookupUnit, lookupProperty);
            if (renderer != null) {
                return renderer;
            }

            // If renderer is not found we just use default criteria to find renderer.
            LOG.error("requested renderer not registered, trying default criteria. renderer ID: " + rendererId);
        }

        if (lookupProperty != null) {
            /*
            * If we have a nested metric under another metric,
            * we need to either
            * -1) Check for renderers that apply to the entire true path, like Metric.ErrorRate.Name
            * 0) Check for renderers that apply to just the immediate property - like Metric.Value or Metric.ErrorRate
            *    It's possible to navigate up the chain and find a renderer that may not be applicable.
            * 1) Look up the renderer for this property, all of the immediate preceding metric's properties, and
            *   the parent of the immediate preceding metric as a set of properties.  All of these must be
            *   assignable from lookupParentType.  Select the renderer for the closest parent to the property.  If
            *   the last metric was set to have a renderer, use that one, since they probably specified a renderer
            *   which works off of that immediate type.  If the next prior level is the root WCF DO none of the renderers
            *   working at a lower level will be used.
            * 2) If none, look up the renderer for the property's own type
            * 3) If none, look up the renderer for metricParentProperty.getValueType() type
            */

            boolean isMetricProperty = TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC, lookupProperty.getValueType());
            // The path step only runs for a non-metric property nested under a metric, with the
            // parent DataObject and both metric properties known.
            if (lookupParent != null && !isMetricProperty && metricProperty != null && metricParentProperty != null) {
                // Builds a "/"-separated path from the property up to metricProperty, inserting
                // each containing property name at the front. For example, property Name inside
                // ErrorRate inside metric property Metric gives "Name", then "ErrorRate/Name",
                // then "Metric/ErrorRate/Name".
                StringBuilder pathSB = new StringBuilder(256);

                // First set up a full path to the child with all path elements separated by "/",
                // built from the child upwards by inserting each element at the front.
                pathSB.append(lookupProperty.getName());
                DataObject currentPathDObj = lookupParent;
                Property containingProperty = null;
                if (currentPathDObj != null) {
                    containingProperty = currentPathDObj.getContainmentProperty();
                }

                while (currentPathDObj != null && (containingProperty == null || !containingProperty.equals(metricProperty))) {
                    if (containingProperty == null) {
                        currentPathDObj = null;
                        break;
                    }

                    pathSB.insert(0, "/");
                    pathSB.insert(0, containingProperty.getName());

                    currentPathDObj = currentPathDObj.getContainer();
                    if (currentPathDObj != null) {
                        containingProperty = currentPathDObj.getContainmentProperty();
                    } else {
                        containingProperty = null;
                    }
                }

                // currentPathDObj is null only when the walk reached the root without meeting
                // metricProperty. In that case no path lookup is made.
                if (currentPathDObj != null) {
                    // Insert the rest of the elements //
                    pathSB.insert(0, "/");
                    pathSB.insert(0, metricProperty.getName());
                    
                    
                    // The full path is used as the property name against metricParentProperty's
                    // value type. The super-type walk in lookupTypePropertyRenderer still tests
                    // each super type for metricProperty's own name.
                    DataRenderer renderer = lookupTypePropertyRenderer(componentContext, metricParentProperty.getValueType(), metricProperty, pathSB.toString(), lookupUnit);
                    // Every call shown passes logInvalid as false, so a mismatch here falls
                    // through silently to the next step.
                    if (isMetricRendererValid(componentContext, renderer, expectedInputType, isList, false)) {
                        if (LOG.isTraceEnabled()) {
                            traceImplicitRendererLookup(componentContext.getLocale(), renderer);
                        }
                        return renderer;
                    }
                }
            }

            if (lookupParentType != null) {
                DataRenderer renderer = lookupTypePropertyRenderer(componentContext, lookupParentType, lookupProperty, null, lookupUnit);

                // A renderer for a metric property must also pass isMetricRendererValid. For other
                // properties, any renderer found is accepted.
                if (isMetricProperty) {
                    if (isMetricRendererValid(componentContext, renderer, expectedInputType, isList, false)) {
                        if (LOG.isTraceEnabled()) {
                            traceImplicitRendererLookup(componentContext.getLocale(), renderer);
                        }
                        return renderer;
                    }
                } else if (renderer != null) {
                    if (LOG.isTraceEnabled()) {
                        traceImplicitRendererLookup(componentContext.getLocale(), renderer);
                    }
                    return renderer;
                }
            }

            // It's possible that the property corresponds to a type which doesn't provide any specific information
            // but that the chain up of the parent whole metric's... this part of the metric... property is
            // capable of handling this property.  Renderers whose basetype is SubValue, Average
            // qualify for this.
            if (!isMetricProperty && metricProperty != null && metricParentProperty != null) {
                // The metric-parent fallback applies only to null, Number or DataObject values,
                // matching the unit step below.
                if (lookupValue == null || (lookupValue instanceof Number) || (lookupValue instanceof DataObject)) {
                    DataRenderer renderer = lookupTypePropertyRenderer(componentContext, metricParentProperty.getValueType(), metricProperty, null, lookupUnit);

                    if (isMetricRendererValid(componentContext, renderer, expectedInputType, isList, false)) {
                        if (LOG.isTraceEnabled()) {
                            traceImplicitRendererLookup(componentContext.getLocale(), renderer);
                        }
                        return renderer;
                    }
                }
            }
        }

        // Look up a renderer based on the type of unit if our value is a Number
        // (A Unit may be set for a DataObject inherent - i.e. a Metric with a unit set for the metric
        // or it may be a definition Unit)
        if (lookupUnit != null && (lookupValue == null || (lookupValue instanceof Number) || (lookupValue instanceof DataObject))) {
            // The unit's name is read at the default specific time range. The key has the form
            // "<unit type qualified name>|<unit name>". A unit without a name skips this step.
            SpecificTimeRange timeRange = LastNTimeRange.getSpecificDefault();

            String unitName = (String) lookupUnit.get("name", timeRange);

            if (unitName != null) {
                String key = lookupUnit.getType().getQualifiedName() + '|' + unitName;

                String lookupRId = ModuleManager.getUnitRenderer(key);
                if (lookupRId != null) {
                    DataRenderer renderer = getRendererById(lookupRId, componentContext, lookupUnit, lookupProperty);
                    if (renderer != null) {
                        if (LOG.isTraceEnabled()) {
                            traceImplicitRendererLookup(componentContext.getLocale(), renderer);
                        }
                        return renderer;
                    }
                }
            }
        }

        // Following that, look up by simple type
        if (lookupType != null) {
            // This step casts lookupType to SimpleType. A metric type must also pass validation,
            // while any other type accepts the first renderer found.
            DataRenderer renderer = lookupTypeRenderer(componentContext, (SimpleType) lookupType, isList, lookupProperty, lookupUnit);
            
            if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC, lookupType)) {
                if (isMetricRendererValid(componentContext, renderer, expectedInputType, isList, false)) {
                    if (LOG.isTraceEnabled()) {
                        traceImplicitRendererLookup(componentContext.getLocale(), renderer);
                    }
                    return renderer;
                }
            } else if (renderer != null) {
                if (LOG.isTraceEnabled()) {
                    traceImplicitRendererLookup(componentContext.getLocale(), renderer);
                }
                return renderer;
            }
        }

        // Walks the value's Java class hierarchy in a fixed order: the class itself, then each
        // interface it directly declares, then its superclass and that superclass's declared
        // interfaces, and so on up to Object. Superinterfaces of an interface are never visited.
        // Unlike the earlier type step, this uses exact per-class WCF type lookup and does not
        // walk WCF super types. For example, a class C implementing I1 and I2 and extending S is
        // tried as C, I1, I2, S, then S's interfaces.
        if (lookupValue != null) {
            // Finally if this is a non-WCF class with some semantic meaning, go looking for one.
            // We do NOT recurse and do type property matching, this should only work for
            /// scalar pure WCF types
            Class lookupClass = lookupValue.getClass();
            Class lastValueClass = lookupClass;

            // Try it for this class and superclass and interfaces
            Class[] interfaces = null;
            int interfaceIndex = -1;

            while (lookupClass != null) {
                Type wcfType = TypeRegistry.getWCFTypeForClass(lookupClass);
                if (wcfType != null) {
                    String typeName = wcfType.getQualifiedName();
                    String lookupRId = ModuleManager.getTypeRenderer(typeName, isList);
                    if (lookupRId != null) {
                        DataRenderer renderer = getRendererById(lookupRId, componentContext, lookupUnit, lookupProperty);
                        if (renderer != null) {
                            if (LOG.isTraceEnabled()) {
                                traceImplicitRendererLookup(componentContext.getLocale(), renderer);
                            }
                            return renderer;
                        }
                    }
                }

                // interfaceIndex < 0 means the interfaces of lastValueClass have not been fetched
                // yet. It is reset to -1 each time the walk moves to a superclass.
                if (interfaceIndex < 0) {
                    interfaces = lastValueClass.getInterfaces();
                    interfaceIndex = 0;
                }

                if (interfaces == null || interfaceIndex >= interfaces.length) {
                    // Once the direct interfaces are used up, the walk continues from
                    // lastValueClass's superclass, not from the interface. Object's superclass is
                    // null, which ends the loop.
                    lookupClass = lastValueClass.getSuperclass();
                    lastValueClass = lookupClass;
                    interfaceIndex = -1;
                } else if (interfaceIndex >= 0) {
                    lookupClass = interfaces[interfaceIndex];
                    interfaceIndex++;
                }
            }
        }

        // Fall back to the factory's default renderer
        return RENDERER_FACTORY.getDefaultRenderer(value, expectedInputType, lookupProperty, lookupUnit);
    }

    /**
     * The message always includes the id. Display and module names are added only when the entity
     * can be found.
     */
    private static void traceImplicitRendererLookup(@NotNull Locale locale, @NotNull DataRenderer renderer) {
        String rendererId = renderer.getId();
        StringBuilder sb = new StringBuilder(64);
        sb.append("Renderer was implicitly looked up: '").append(rendererId).append("'");
        try {
            RendererEntity renEntity = ModuleManager.getRenderer(rendererId);

            String displayName = renEntity.getDisplayName(locale);
            String moduleName = renEntity.getModule().getDisplayName(locale);
            sb.append(" named: '").append(displayName).append("' from module: '").append(moduleName).append("'");
        } catch (DefinitionNotFoundException dnfe) {
            // do nothing
        }
        LOG.trace(sb);
    }

    /**
     * Checks a renderer against the expected input only when that type is a metric or number type.
     * Any other expected type, or none, accepts every non-null renderer. An entity with no value
     * type accepts anything. Otherwise the entity's value type must be assignable from the
     * expected type, and its list flag must equal isList. A renderer whose entity cannot be found
     * is rejected.
     */
    private static boolean isMetricRendererValid(ComponentContext componentContext, @Nullable DataRenderer renderer, @Nullable Type expectedInputType, boolean isList, boolean logInvalid) {
        if (renderer == null) {
            return false;
        }

        if (expectedInputType != null && (TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC, expectedInputType) || TypeSupport.isAssignableFrom(TypeRegistry.WCF_NUMBER, expectedInputType))) {
            try {
                RendererEntity entity = ModuleManager.getRenderer(renderer.getId());
                Type valueType = entity.getValueType();
                if (valueType == null) {
                    return true;
                }

                boolean matches = TypeSupport.isAssignableFrom(entity.getValueType(), expectedInputType)
                        && entity.isValueList() == isList;

                if (logInvalid && !matches) {
                    StringBuilder errorSB = new StringBuilder(256);
                    errorSB.append("requested renderer ");
                    errorSB.append(renderer.getId());
                    errorSB.append(" is not valid, input type ");
                    if (entity.isValueList()) {
                        errorSB.append("List<");
                    }
                    errorSB.append(valueType.getName(componentContext.getLocale()));
                    if (entity.isValueList()) {
                        errorSB.append(">");
                    }

                    errorSB.append(" does not match expected input type ");
                    if (isList) {
                        errorSB.append("List<");
                    }
                    errorSB.append(expectedInputType.getName(componentContext.getLocale()));
                    if (isList) {
                        errorSB.append(">");
                    }

                    LOG.error(errorSB.toString());
                }

                return matches;
            } catch (DefinitionNotFoundException dnfe) {
                // something is wrong
                LOG.error("Entity not found for renderer " + renderer.getId(), dnfe);
                return false;
            }
        }

        return true;
    }

    /**
     * propertyName, which may be a full path, is the key sent to ModuleManager. lookupPropertyName
     * is only used to test whether a super type still carries the property. The walk stops at the
     * first super type that lacks it, and returns null if no step yields an initialized renderer.
     */
    private static DataRenderer lookupTypePropertyRenderer(ComponentContext componentContext, Type lookupParentType, Property lookupProperty, @Nullable String propertyName, DataObject lookupUnit) {
        DataRenderer renderer = null;
        String lookupPropertyName = lookupProperty.getName();
        if (propertyName == null) {
            propertyName = lookupPropertyName;
        }

        // Try it for the parent and all superTypes up the chain; but only as long as
        // the superType carries the property as well
        Type parentType = lookupParentType;
        while (parentType != null) {
            String lookupRId = ModuleManager.getTypePropertyRenderer(parentType.getQualifiedName(),
                false, propertyName);

            if (lookupRId != null) {
                renderer = getRendererById(lookupRId, componentContext, lookupUnit, lookupProperty);
                if (renderer != null) {
                    return renderer;
                }
            }

            parentType = parentType.getSuperType();
            if (parentType != null) {
                // getProperty throws if the super type does not carry the property; stop the walk there.
                try {
                    // The result is discarded. Only whether getProperty throws matters here.
                    parentType.getProperty(lookupPropertyName);
                } catch (IllegalArgumentException iae) {
                    parentType = null;
                }
            }
        }

        return renderer;
    }

    /**
     * Walks the SimpleType super chain, keeping the isList flag, so list and scalar renderers for
     * the same type are looked up separately. Returns null when the chain is exhausted.
     */
    private static DataRenderer lookupTypeRenderer(ComponentContext componentContext, SimpleType<?, ?> lookupType, boolean isList, Property lookupProperty, DataObject lookupUnit) {
        SimpleType<?, ?> loopType = lookupType;
        DataRenderer renderer = null;

        while (loopType != null) {
            String typeName = loopType.getQualifiedName();
            String lookupRId = ModuleManager.getTypeRenderer(typeName, isList);
            if (lookupRId != null) {
                renderer = getRendererById(lookupRId, componentContext, lookupUnit, lookupProperty);
                if (renderer != null) {
                    return renderer;
                }
            }

            loopType = loopType.getSuperType();
        }
        return renderer;
    }

    /**
     * Simple WCF type to DataPoint
     *
     * @param componentContext the current component context
     * @param parent the parent WCF <code>DataObject</code> of the property
     * associated with value
     * @param property the value's associated property
     * @param value the value
     * @return a <code>DataPoint</code> (never null)
     */
    @NotNull
    public static DataPoint getSimpleDataPoint(@NotNull ComponentContext componentContext, @Nullable DataObject parent, @Nullable Property property, @Nullable Object value) {
        // For a Number value, climbs from parent, itself included, to the nearest metric.
        // metricProperty becomes that metric's containment property and metricParentProperty its
        // container's. The unit falls back to the metric property's unit. Other values leave both
        // metric properties null, which disables the metric steps in getRenderer.
        Property metricProperty = null;
        Property metricParentProperty = null;

        Property parentProperty = null;
        if (parent != null) {
            parentProperty = parent.getContainmentProperty();
        }

        DataObject unit = null;
        if (property != null) {
            unit = property.getUnit();
        }

        /* Where value is a java number, find the closest enclosing Metric and take its containment property as the metric property */
        if (value instanceof Number) {
            DataObject tmpObject = parent;
            while (tmpObject != null) {
                if (TypeSupport.isMetric(tmpObject)) {
                    DataObject container = tmpObject.getContainer();
                    if (container != null) {
                        metricParentProperty = container.getContainmentProperty();
                    }
                    metricProperty = tmpObject.getContainmentProperty();
                    if (unit == null) {
                        unit = metricProperty != null ? metricProperty.getUnit() : null;
                    }
                    break;
                }
                tmpObject = tmpObject.getContainer();
            }
        }

        Type type = null;
        if (value != null) {
            if (value instanceof DataObject) {
                type = ((DataObject) value).getType();
            } else {
                type = TypeRegistry.getWCFTypeForClassOrSuperclass(value.getClass());
            }
        }

        // configType and expectedInputType are null, so getRenderer uses the type computed above
        // as the expected input.
        DataRenderer renderer = getRenderer(value, componentContext, null, parent, property, type, null, unit, parentProperty, metricProperty, metricParentProperty, null);

        return DATA_POINT_FACTORY.createDataPoint(value, renderer);
    }

    /**
     * The constant names are the global settings option keys, so renaming a constant changes which
     * option is read.
     */
    private enum DefaultRendererType {
        default_null_renderer,
        default_partial_null_renderer,
        default_short_null_renderer,
        default_short_partial_null_renderer,
        default_error_renderer,
        default_short_error_renderer
    }

    private static String getDefaultNullRendererId() {
        return DEFAULT_RENDERERS.get(DefaultRendererType.default_null_renderer);
    }

    private static String getDefaultPartialNullRendererId() {
        return DEFAULT_RENDERERS.get(DefaultRendererType.default_partial_null_renderer);
    }

    private static String getDefaultShortPartialNullRendererId() {
        return DEFAULT_RENDERERS.get(DefaultRendererType.default_short_partial_null_renderer);
    }

    private static String getDefaultShortNullRendererId() {
        return DEFAULT_RENDERERS.get(DefaultRendererType.default_short_null_renderer);
    }

    private static String getDefaultErrorRendererId() {
        return DEFAULT_RENDERERS.get(DefaultRendererType.default_error_renderer);
    }

    private static String getDefaultShortErrorRendererId() {
        return DEFAULT_RENDERERS.get(DefaultRendererType.default_short_error_renderer);
    }

    /**
     * Get the <code>ErrorRenderer</code> instance for the given error rendererId and using the default short version if error rendererId is null
     *
     * @param componentContext the current component context
     * @param errorRendererId    optional, rendererId to get the error renderer, if rendererId is null then use the defafult short version
     * @param useShort     what version of the Error renderer to use if not specifically requested
     * @return an <code>ErrorRenderer</code>, will never return null but will return a generic default
     * if a particular ErrorRenderer is not configured in the global settings or it is not valid.
     */
    @NotNull
    public static ErrorRenderer getErrorRenderer(@NotNull ComponentContext componentContext, @Nullable String errorRendererId, boolean useShort) {
        DataRenderer returnErrorRenderer = null;
        if (errorRendererId != null) {
            returnErrorRenderer = getRendererById(errorRendererId, componentContext, null, null);
        }

        // Also catches a null result, from an unregistered id or a failed initialize, and a
        // renderer of the wrong kind. Both fall back to the configured default.
        if (!(returnErrorRenderer instanceof ErrorRenderer)) {
            returnErrorRenderer = getDefaultErrorRenderer(componentContext, useShort);
        }
        return (ErrorRenderer) returnErrorRenderer;
    }

    /**
     * Get the <code>NullRenderer</code> instance for the given nullRendererId and using the partial version if specified and using the default short version if nullRendererId is null
     *
     * @param componentContext the current component context
     * @param nullRendererId    optional, rendererId to get the null renderer, if rendererId is null then use the defafult short/partial version
     * @param useShort     what version of the Null renderer to use if not specifically requested
     * @param partial      what version of the Null renderer to use if not specifically requested
     * @return an <code>NullRenderer</code>, will never return null but will return a generic default NullRenderer
     *  if a particular NullRenderer is not configured in the global settings or it is not valid.
     */
    @NotNull
    public static NullRenderer getNullRenderer(@NotNull ComponentContext componentContext, @Nullable String nullRendererId, boolean useShort, boolean partial) {
        DataRenderer returnNullRenderer = null;
        if (nullRendererId != null) {
            returnNullRenderer = getRendererById(nullRendererId, componentContext, null, null);
        }

        // As with errors, a null or non-NullRenderer result falls back to the configured default.
        if (!(returnNullRenderer instanceof NullRenderer)) {
            returnNullRenderer = getDefaultNullRenderer(componentContext, useShort, partial);
        }
        return (NullRenderer) returnNullRenderer;
    }

    /**
     * Get the <code>NullRenderer</code> for the short/long or partial/null version as specified by localUseShort/localPartialNull, if the correct version is not specified in the global settings then used the 'defalt'.
     * @param componentContext the current component context
     * @param localUseShort whether use the short version
     * @param localPartialNull whether use the partial version
     * @return the NullRenderer
     */
    @NotNull
    private static NullRenderer getDefaultNullRenderer(@NotNull ComponentContext componentContext, boolean localUseShort, boolean localPartialNull) {
        String defaultNullId;
        // The two flags select one of four settings: short partial, short, partial, or plain null
        // renderer.
        if (localUseShort) {
            defaultNullId = localPartialNull ? getDefaultShortPartialNullRendererId() : getDefaultShortNullRendererId();
        } else {
            defaultNullId = localPartialNull ? getDefaultPartialNullRendererId() : getDefaultNullRendererId();
        }

        DataRenderer returnNullRenderer;
        if (defaultNullId != null) {
            // The full getRenderer falls back to the factory's default renderer when the id is not
            // registered. The instanceof check below catches that case.
            returnNullRenderer = getRenderer(componentContext, defaultNullId);
        } else {
            LOG.error("No configured nullRenderer found through AppEnvironmentService. Default will be used");
            returnNullRenderer = DEFAULT_NULL_RENDERER;
        }

        // Checked only when assertions are enabled.
        assert (returnNullRenderer != null);
        if (!(returnNullRenderer instanceof NullRenderer)) {
            LOG.error("Picked up null renderer('" + returnNullRenderer.getId() + "') is not a NullRenderer. Default will be used");
            returnNullRenderer = DEFAULT_NULL_RENDERER;
        }
        return (NullRenderer) returnNullRenderer;
    }

    /**
     * Get the default error renderer(DataRenderer) or short error renderer from the global settings
     * @param componentContext the current component context
     * @param useShort what version of the error renderer to use if not specifically requested              
     * @return the errorRenderer, if none is configured or it is not valid then the factory's default errorRenderer instance
     */
    @NotNull
    private static ErrorRenderer getDefaultErrorRenderer(@NotNull ComponentContext componentContext, boolean useShort) {
        String defaultErrorId;
        if (useShort) {
            defaultErrorId = getDefaultShortErrorRendererId();
        } else {
            defaultErrorId = getDefaultErrorRendererId();
        }

        DataRenderer returnErrorRenderer;
        if (defaultErrorId != null) {
            returnErrorRenderer = getRenderer(componentContext, defaultErrorId);
        } else {
            LOG.error("No configured errorRenderer found through AppEnvironmentService. Default one will be used");
            returnErrorRenderer = DEFAULT_ERROR_RENDERER;
        }

        assert (returnErrorRenderer != null);
        if (!(returnErrorRenderer instanceof ErrorRenderer)) {
            LOG.error("Picked up error renderer('" + returnErrorRenderer.getId() + "') is not a ErrorRenderer. "
                      + "Default one will be used");
            returnErrorRenderer = DEFAULT_ERROR_RENDERER;
        }

        return (ErrorRenderer) returnErrorRenderer;
    }

    /**
     * Remove all renderers of a module being unloaded.
     *
     * @param module the module being removed.
     */
    public static void removeForModule(@NotNull Module module) {
        // Removes by each entity's fully qualified id. Renderers added directly through
        // putRenderer under other ids stay. A missing id is only logged at debug level.
        for (RendererEntity renderer : module.getRenderers()) {
            DataRenderer dr = cellRenderers.remove(renderer.getFullyQualifiedId());
            if (dr == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Failed to unregister renderer id=" + renderer.getFullyQualifiedId());
                }
            }

        }
    }

    /**
     * Re-registers each entity without removing it first. Existing ids are replaced with fresh
     * instances and a duplicate warning is logged for each.
     */
    public static void refreshForModule(Module module) {

        Collection<RendererEntity> renderers = module.getRenderers();

        for (RendererEntity rendererEntity : renderers) {
            registerRendererEntry(rendererEntity);
        }
    }
}
