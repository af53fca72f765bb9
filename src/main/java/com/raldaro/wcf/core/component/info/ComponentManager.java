/*
 * Keeps a registry of component descriptors read from classpath resources. loadResource parses a
 * descriptor into the view or task map, chosen by the resource's root folder, and keyed by the
 * resource's namespace under that root. unloadResource removes the entry for that same key. View
 * infos are also indexed by group, and that index is updated on every load, replacement and
 * unload. The global descriptor is read once during class initialisation. All shared maps except
 * the immutable global one are guarded by the class lock, and the collection getters return
 * copies.
 */
package com.raldaro.wcf.core.component.info;

import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

/**
 * Manager for Component information
 */
public class ComponentManager {
    private static final Log LOG = LogFactory.getLog(ComponentManager.class);

    /**
     * One serializer parses per-component descriptors and the other parses the single global
     * descriptor, because each binds a different root class.
     */
    private static final JiBXSerializer SERIALIZER = new JiBXSerializer(ComponentInfoImpl.class);
    private static final JiBXSerializer GLOBAL_SERIALIZER = new JiBXSerializer(GlobalComponentInfo.class);

    private static final String DESCRIPTOR = "descriptor.xml";
    private static final String VIEW_COMPONENT_ROOT = "META-INF/wcf-metadata/component/";
    private static final String TASK_COMPONENT_ROOT = "META-INF/wcf-metadata/task/";
    /**
     * The global descriptor sits inside the view component root, but the class initialiser reads
     * it directly through the class loader, not through loadResource.
     */
    private static final String GLOBAL_DESCRIPTOR = VIEW_COMPONENT_ROOT + "global-descriptor.xml";

    /**
     * Keyed by the id that Resource.getNamespace derives relative to VIEW_COMPONENT_ROOT, so
     * loading a second descriptor with the same id replaces the first.
     */
    private static final Map<String, ComponentInfo> viewComponentInfos = new HashMap<String, ComponentInfo>();
    private static final Map<String, ComponentInfo> taskComponentInfos = new HashMap<String, ComponentInfo>();
    private static final Map<String, DynamicContext> globalDynamicContexts;
    /**
     * A group is present only while its set is non-empty, because removeFromGroups drops emptied
     * sets; an absent key therefore means an empty group.
     */
    private static final Map<ComponentInfo.Group, Set<ComponentInfo>> componentGroups = new EnumMap<ComponentInfo.Group, Set<ComponentInfo>>(ComponentInfo.Group.class);

    static {
        // The global descriptor is resolved through this class's own loader, whereas per-component
        // descriptors use the loader passed to loadResource.
        final ClassLoader classLoader = ComponentManager.class.getClassLoader();
        Map<String, DynamicContext> gdcMap = loadGlobalComponentInfo(classLoader);
        // A missing or unreadable global descriptor yields no global dynamic contexts
        globalDynamicContexts = gdcMap == null
                ? Collections.<String, DynamicContext>emptyMap()
                : Collections.unmodifiableMap(gdcMap);
    }

    private ComponentManager() {
    }

    public synchronized static Collection<ComponentInfo> getViewComponentInfos() {
        // Returns a copy so callers can iterate without holding the class lock while other threads
        // load or unload descriptors.
        return new ArrayList<ComponentInfo>(viewComponentInfos.values());
    }


    public synchronized static ComponentInfo getViewComponentInfo(final String id) {
        return viewComponentInfos.get(id);
    }

    /**
     * Returns a set of component infos for the group specified.<br/>
     * <br/>
     * Note: This method always returns a non-null set.
     * If the group is empty, the set contains 0 items.
     *
     * @param group the component group
     * @return a set of component infos
     */
    public synchronized static Set<ComponentInfo> getViewComponentInfosPerGroup(ComponentInfo.Group group) {
        final Set<ComponentInfo> componentInfos = componentGroups.get(group);
        // A missing key means no loaded view component declares this group, so an immutable empty
        // set is returned instead of null.
        if (componentInfos == null) {
            return Collections.emptySet();
        } else {
            return new HashSet<ComponentInfo>(componentInfos);
        }
    }

    public synchronized static Collection<ComponentInfo> getTaskComponentInfos() {
        return new ArrayList<ComponentInfo>(taskComponentInfos.values());
    }

    @Nullable
    public synchronized static ComponentInfo getTaskComponentInfo(final String id) {
        return taskComponentInfos.get(id);
    }

    private static Map<String, DynamicContext> loadGlobalComponentInfo(final ClassLoader classLoader) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Loading global component descriptor: " + GLOBAL_DESCRIPTOR);
        }

        // A null stream means the descriptor is absent; the method then falls through and returns
        // null, which the initialiser turns into an empty map.
        final InputStream is = classLoader.getResourceAsStream(GLOBAL_DESCRIPTOR);
        if (is != null) {
            try {
                final GlobalComponentInfo globalComponentInfo = (GlobalComponentInfo) GLOBAL_SERIALIZER.load(GLOBAL_DESCRIPTOR, is);
                return globalComponentInfo.globalDynamicContexts;
            } catch (JiBXException e) {
                LOG.warn("Error loading global component descriptor: " + GLOBAL_DESCRIPTOR, e);
            } finally {
                // Runs on success too, so the stream is closed before the parsed contexts are
                // returned.
                IOUtils.closeQuietly(is);
            }
        }
        return null;
    }

    /**
     * Left unsynchronised because the map is assigned once during class initialisation and is
     * unmodifiable afterwards.
     */
    public static Map<String, DynamicContext> getGlobalDynamicContexts() {
        return globalDynamicContexts;
    }

    public synchronized static void loadResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        // The view root is tested first; a resource matching neither root is silently ignored, and
        // the same rule is applied by unloadResource.
        if (resource.matches(VIEW_COMPONENT_ROOT, DESCRIPTOR)) {
            loadResource(resource, classLoader, VIEW_COMPONENT_ROOT, viewComponentInfos);
        } else if (resource.matches(TASK_COMPONENT_ROOT, DESCRIPTOR)) {
            loadResource(resource, classLoader, TASK_COMPONENT_ROOT, taskComponentInfos);
        }
    }

    public synchronized static void unloadResource(@NotNull Resource resource) {
        if (resource.matches(VIEW_COMPONENT_ROOT, DESCRIPTOR)) {
            unloadResource(resource, VIEW_COMPONENT_ROOT, viewComponentInfos);
        } else if (resource.matches(TASK_COMPONENT_ROOT, DESCRIPTOR)) {
            unloadResource(resource, TASK_COMPONENT_ROOT, taskComponentInfos);
        }
    }

    private static void loadResource(Resource resource, ClassLoader classLoader, String root, Map<String, ComponentInfo> infos) {
        final String name = resource.getName();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Loading component descriptor: " + name);
        }

        InputStream is = null;
        try {
            is = resource.getInputStream();

            // The namespace relative to the root becomes the map key, so unloadResource must
            // derive the same id from the same resource to find the entry.
            String id = resource.getNamespace(root);

            final ComponentInfoImpl info = (ComponentInfoImpl) SERIALIZER.load(name, is);
            // Initialisation runs before the put, so if parsing throws, the map keeps any earlier
            // entry for this id.
            info.init(id, classLoader, resource.getI18nBaseName("META-INF/"));

            final ComponentInfo previous = infos.put(id, info);

            // Reference comparison works here because both public overloads pass the
            // VIEW_COMPONENT_ROOT constant itself; task infos are never indexed by group.
            if (root == VIEW_COMPONENT_ROOT) {
                if (previous != null) {
                    // The replaced info must leave its groups first, otherwise the group sets
                    // would keep a stale entry alongside the new one.
                    removeFromGroups(previous);
                }
                updateGroups(info);
            }
        } catch (IOException e) {
            LOG.warn("Error loading component descriptor: " + name, e);
        } catch (JiBXException e) {
            LOG.warn("Error loading component descriptor: " + name, e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    private static void updateGroups(ComponentInfo info) {
        // Creates a group's set the first time any info names that group.
        for (ComponentInfo.Group group : info.getGroups()) {
            Set<ComponentInfo> infos = componentGroups.get(group);
            if (infos == null) {
                infos = new HashSet<ComponentInfo>();
                componentGroups.put(group, infos);
            }
            infos.add(info);
        }
    }

    private static void unloadResource(final Resource resource, String root, Map<String, ComponentInfo> infos) {
        // Unloading an id that was never loaded, or already removed, returns null and changes
        // nothing.
        ComponentInfo info = infos.remove(resource.getNamespace(root));
        if (info != null && root == VIEW_COMPONENT_ROOT) {
            removeFromGroups(info);
        }
    }

    private static void removeFromGroups(ComponentInfo info) {
        for (ComponentInfo.Group group : info.getGroups()) {
            Set<ComponentInfo> infos = componentGroups.get(group);
            if (infos != null) {
                infos.remove(info);
                // Dropping the emptied set keeps the rule that every present group has at least
                // one member.
                if (infos.isEmpty()) {
                    componentGroups.remove(group);
                }
            }
        }
    }
}
