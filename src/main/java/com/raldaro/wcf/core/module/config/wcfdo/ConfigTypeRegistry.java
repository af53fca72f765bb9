/*
 * Keeps a static, process-wide registry of configuration types grouped by namespace, filled by
 * parsing XML metadata resources with JiBX. loadResource records the resource's namespace and
 * feeds its stream to one shared unmarshalling context. The types reader then calls registerType
 * for each type element. After a successful parse, loadResource turns off containment for
 * leaf-valued properties and stores an I18n bundle for the namespace. All state is static, so the
 * namespace field and the parser context reflect whichever load ran last.
 */
package com.raldaro.wcf.core.module.config.wcfdo;

import com.raldaro.wcf.core.module.config.impl.ConfigTypeImpl;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Encapsulates information about configuration metadata that is based in XML schema,
 * using namespaces. Each namespace has a separate set of configuration types.  The same
 * configuration type may be duplicated in several namespaces.
 */
public class ConfigTypeRegistry implements IUnmarshallable {

    public static final String ROOT_TYPE = "Root";
    public static final String WINDOW_ROOT_TYPE = "WindowRoot";

    public static final String COMPONENT_NAMESPACE = "component.";
    public static final String TASK_NAMESPACE = "task.";
    public static final String RENDERER_NAMESPACE = "renderer.";
    public static final String ICON_NAMESPACE = "wcf.icon";
    public static final String ASSOCIATION_NAMESPACE = "association.wcf.";

    /**
     * Prefix passed to Resource.getNamespace. unloadResource uses the same prefix, so it arrives
     * at the namespace that loadResource used.
     */
    public static final String METADATA_DIR = "META-INF/wcf-metadata/";

    private static final Log LOG = LogFactory.getLog(ConfigTypeRegistry.class);

    // This map holds maps of ConfigTypes
    private static Map<String, Map<String, ConfigType>> namespaces
            = new ConcurrentHashMap<String, Map<String, ConfigType>>();

    // TODO: get rid of the static variable 'namespace'
    private static String namespace;

    /**
     * Localized strings per namespace, added only after a full parse and removed by
     * unloadResource. getI18N yields null for a namespace that was never loaded or whose load
     * failed.
     */
    private static final Map<String, I18n> I18NS =
            new ConcurrentHashMap<String, I18n>();

    /**
     * Shared by every load. It stays null if the binding factory lookup below fails; loadResource
     * then hits a NullPointerException, which its catch logs as a warning.
     */
    private static IUnmarshallingContext uctx;

    /**
     * Target passed to the types reader. Its own fields are never read, because every type goes
     * into the static maps.
     */
    private static IUnmarshallable unmarshallable = new ConfigTypeRegistry();

    /**
     * Filled from the 'wcf' namespace on the first getWCFTypesWithEditors call, and not rebuilt
     * when that namespace is later reloaded or removed.
     */
    private static Map<ConfigType, Class<?>> wcfTypesWithEditors;

    static {
        try {
            IBindingFactory fact = BindingDirectory.getFactory(ConfigTypeRegistry.class);
            uctx = fact.createUnmarshallingContext();
        } catch (JiBXException e1) {
            LOG.error("Error getting binding factory for types", e1);
        }
    }

    ConfigTypeRegistry() {
    }

    /**
     * A second type with the same name in the same namespace throws. That aborts the rest of the
     * resource's parse, and loadResource logs it; types registered earlier stay.
     */
    private static void registerType(@NotNull ConfigType type) {
        String ns = type.getNamespace();
        String name = type.getName();
        Map<String, ConfigType> namespace = getNamespace(ns, true);
        if (namespace.containsKey(name)) {
            throw new IllegalArgumentException("Type '" + name + "' already registered in namespace '" + ns + "'");
        }
        namespace.put(name, type);
    }

    /**
     * Returns null for an unknown name, and also for an unknown namespace by catching what
     * getNamespace throws when create is false.
     */
    @Nullable
    public static ConfigType getType(@NotNull String myNamespace, @NotNull String name) {
        try {
            return getNamespace(myNamespace, false).get(name);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    @NotNull
    static Collection<ConfigType> getTypesFromNamespace(@NotNull String myNamespace) {
        return getNamespace(myNamespace, false).values();
    }

    @NotNull
    public static Map<ConfigType, Class<?>> getWCFTypesWithEditors() {
        // Keeps only types with a non-null editor class. If 'wcf' was never loaded, the lookup
        // throws and no cache is set.
        if (wcfTypesWithEditors == null) {
            Collection<ConfigType> wcfTypes = getTypesFromNamespace("wcf");
            Map<ConfigType, Class<?>> temp = new HashMap<ConfigType, Class<?>>(wcfTypes.size());
            for (ConfigType configType : wcfTypes) {
                final Class<?> editorClass = configType.getEditorClass();
                if (editorClass != null) {
                    temp.put(configType, editorClass);
                }
            }
            wcfTypesWithEditors = temp;
        }
        return Collections.unmodifiableMap(wcfTypesWithEditors);
    }

    /**
     * Maps the configuration ConfigType to its corresponding Type from the wcfdo TypeRegistry.
     *
     * @param configType configuration ConfigType to map to its corresponding Type from the wcfdo TypeRegistry
     * @return corresponding Type from the wcfdo TypeRegistry.  May be null if it does
     *         not have a corresponding Type.
     */
    public static Type getWcfTypeFromConfigType(ConfigType configType) {
        // Looks up the qualified name first, and falls back to the type registered for the
        // instance class only when that finds nothing.
        String fullyQualifiedTypeName = configType.getQualifiedName();
        Type propertyDataType = TypeRegistry.getType(fullyQualifiedTypeName);
        if (propertyDataType != null) {
            return propertyDataType;
        }
        return TypeRegistry.getWCFTypeForClass(configType.getInstanceClass());
    }

    /**
     * With create true, a missing namespace gets an empty concurrent map; with create false, it
     * throws, which getType turns into null.
     */
    @NotNull
    private static Map<String, ConfigType> getNamespace(@NotNull String myNamespace, boolean create) {
        Map<String, ConfigType> namespaceMap = namespaces.get(myNamespace);
        if (namespaceMap == null) {
            if (!create) {
                throw new IllegalArgumentException("Unknown namespace: " + myNamespace);
            }
            namespaceMap = new ConcurrentHashMap<String, ConfigType>();
            namespaces.put(myNamespace, namespaceMap);
        }
        return namespaceMap;
    }

    /**
     * The value stays after the load ends. getNamespace then reports the last resource whose load
     * started, even one that failed.
     */
    private static void setNamespace(@NotNull String namespace) {
        ConfigTypeRegistry.namespace = namespace;
    }

    public static String getNamespace() {
        return namespace;
    }

    @NotNull
    static Set<String> getNamespaces() {
        return namespaces.keySet();
    }

    @NotNull
    public static I18n getI18N(@NotNull String baseName) {
        return I18NS.get(baseName);
    }

    public static void loadResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        String name = resource.getName();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Loading types resource: " + name);
        }

        // Set before parsing, so the namespace is in place while the types are read.
        String namespace = resource.getNamespace(METADATA_DIR);
        setNamespace(namespace);
        InputStream is = null;
        try {
            is = resource.getInputStream();
            uctx.setDocument(is, name, "UTF-8");
            // Each type is registered under the namespace the type itself reports, which need not
            // be the one derived from the resource.
            unmarshallable.unmarshal(uctx);
            // Runs only after a full parse, and only over the types in the resource's namespace.
            determineContainment(namespace);
            I18NS.put(namespace, new I18n(resource.getI18nBaseName("META-INF/") + ".strings", classLoader));
        } catch (Exception ignore) {
            LOG.warn("Error loading types resource: " + name, ignore);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Drops the namespace map and its I18n entry. Types registered under other namespaces during
     * the load, and the editor cache, are left as they were.
     */
    public static void unloadResource(@NotNull Resource resource) {
        String namespace = resource.getNamespace(METADATA_DIR);
        namespaces.remove(namespace);
        I18NS.remove(namespace);
    }

    /**
     * Only turns containment off for properties whose value type TypeSupport treats as leaf;
     * others keep their setting.
     */
    private static void determineContainment(@NotNull String namespaceURI) {
        for (ConfigType type : getTypesFromNamespace(namespaceURI)) {
            for (ConfigProperty property : type.getProperties()) {
                if (TypeSupport.isLeaf(property.getValueType())) {
                    property.setContainment(false);
                }
            }
        }
    }

    public static ConfigTypeRegistry JiBX_configTypes_newinstance_1_0(ConfigTypeRegistry inst, UnmarshallingContext ctx) throws JiBXException
    {
        if (inst == null) {
            inst = new ConfigTypeRegistry();
        }
        return inst;
    }

    /**
     * Reads consecutive type or enum-type elements until the next element matches neither. Each is
     * registered at once, so a failure leaves earlier ones in place.
     */
    public static ConfigTypeRegistry JiBX_configTypes_unmarshal_1_0(ConfigTypeRegistry instance, UnmarshallingContext ctx) throws JiBXException
    {
        ctx.pushTrackedObject(instance);
        while (ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.impl.ConfigTypeImpl").isPresent(ctx)) {
                registerType((ConfigTypeImpl)ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.impl.ConfigTypeImpl").unmarshal(null, ctx));
            }
        ctx.popObject();
        return instance;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry";
    }

    // default implementation of inherited method
    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException
    {
        // Passes itself to the types reader, so the reader fills this instance instead of creating
        // a new registry.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry")
                .unmarshal(this, ctx);
    }

    // default implementation of inherited method
    public String JiBX_getName()
    {
        return "com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry";
    }

    // Constant JiBX bindings access resource
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|";

}
