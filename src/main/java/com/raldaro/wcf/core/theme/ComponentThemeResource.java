/*
 * Locates a theme file that ships with a component under META-INF/wcf-metadata, and serves its
 * stream and modification time for a given ResourceLocation. The inherited getResourcePath builds
 * the lookup path, using the prefix from appendPathPrefix here. getResource then resolves that
 * path through Resource.firstMatching. The last resolved location and Resource are remembered, so
 * a getModifiedTime call followed by getInputStream for an equal location resolves only once.
 */
package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.util.Resource;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ComponentThemeResource extends NonCoreThemeResource {
    private static final Log LOG = LogFactory.getLog(ComponentThemeResource.class);

    private final String componentType;
    private final String componentId;
    /**
     * Cache pair, written together by getInputStream and getModifiedTime. getResource returns
     * lastResource only when the requested location equals this one. Neither field takes part in
     * equals or hashCode.
     */
    private ResourceLocation lastResourceLocation;
    private Resource lastResource;

    public ComponentThemeResource(@NotNull Theme theme, @NotNull String path, @NotNull String componentId) {
        // The two-argument form uses "component" as the component type, so the prefix becomes
        // META-INF/wcf-metadata/component/... followed by the id.
        this(theme, path, "component", componentId);
    }

    public ComponentThemeResource(@NotNull Theme theme, @NotNull String path, @NotNull String componentType, @NotNull String componentId) {
        super(theme, path);
        this.componentId = componentId;
        this.componentType = componentType;
    }

    @Override
    @NotNull
    public String getComponentId() {
        return componentId;
    }

    @Override
    @NotNull
    public String getDescription() {
        return path + " for theme " + theme.toString() + ", in " + componentType + " " + componentId;
    }

    @Override
    @Nullable
    public InputStream getInputStream(@NotNull ResourceLocation location) {
        Resource res = getResource(location);
        if (res != null) {
            lastResource = res;
            lastResourceLocation = location;
            InputStream is = null;
            try {
                is = res.getInputStream();
            } catch (IOException e) {
                LOG.warn("Unable to load file \"" + location + "\" for request: \"" + getDescription() + "\".", e);
                // The cache is cleared so that the next call resolves the resource again instead
                // of reusing one whose stream failed to open.
                lastResource = null;
                lastResourceLocation = null;
            }
            return is;
        }
        return null;
    }

    @Override
    public long getModifiedTime(@NotNull ResourceLocation location) {
        Resource res = getResource(location);
        if (res != null) {
            lastResource = res;
            lastResourceLocation = location;
            return res.getModifiedTime();
        }
        // -1 means that no resource matched the built path.
        return -1;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ComponentThemeResource)) return false;
        if (!super.equals(o)) return false;

        ComponentThemeResource that = (ComponentThemeResource) o;

        return componentType.equals(that.componentType) && componentId.equals(that.componentId);
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + componentType.hashCode();
        result = 31 * result + componentId.hashCode();
        return result;
    }

    @Override
    protected void appendPathPrefix(@NotNull StringBuilder sb) {
        // Dots in the id become folders. Type "component", id "a.b", theme "dark", no location
        // path and file "x.png" give META-INF/wcf-metadata/component/a/b/themes/dark/x.png.
        sb.append("META-INF/wcf-metadata/").append(componentType).append('/').append(componentId.replace('.', '/')).append("/themes/");
    }

    @Nullable
    private Resource getResource(@NotNull ResourceLocation location) {
        return location.equals(lastResourceLocation) ? lastResource : Resource.firstMatching(getResourcePath(location));
    }
}
