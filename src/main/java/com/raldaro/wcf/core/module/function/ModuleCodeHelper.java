package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common class for code helpers bound to a module.
 *
 * @param <T> type of component context
 */
public abstract class ModuleCodeHelper<T extends ComponentContext> extends BaseCodeHelper<T> {
    /**
     * Looked up once at class initialisation and shared by all helpers.
     */
    private static final PersistenceService PERSISTENCE = Registry.getInstance(PersistenceService.class);

    
    /**
     * Resource bundle for this module or null if not defined.
     */
    protected ResourceBundle resourceBundle;
    
    /**
     * Module this helper was created for
     */
    private final Module module;

    /**
     * Ctor
     */
    protected ModuleCodeHelper(@NotNull final Module module, @NotNull final T componentContext) {
        super(componentContext);
        
        this.module = module;
    }

    /**
     * Get the resource bundle for the current module with the current user's locale.
     * @return the resource bundle or null if no resource bundle defined;
     * @throws IllegalStateException if this helper's component context does not have a user defined
     */
    @Nullable
    public ResourceBundle getResourceBundle() {
        // The bundle is loaded once using the locale at the time of the first call and then
        // cached. A null result is not cached, so it is requested again on each call.
        if (hasUser()) {
            if (resourceBundle == null) {
                resourceBundle = module.getPublicResourceBundle(componentContext.getLocale());
            }
            
            return resourceBundle;
        } else {
            // Without a user there is no locale to resolve the bundle against, so the call is
            // refused.
            throw new IllegalStateException("Invocation of getResourceBundle() method is not supported in this context");
        }
    }

    /**
     * Get a resource file from the current module. The path is relative to the 'public'
     * directory in the module.
     * 
     * @param relativePath
     *            relative path to the file resource within the module, for example,
     *            "image/icon.gif" or "web/index.html" etc.
     * @return input stream of the specified resource. The caller is responsible for closing it.
     * @throws IOException if the resource cannot be read
     */
    @NotNull
    public InputStream getFile(@NotNull final String relativePath) throws IOException {
        // The module's fully-qualified ID is used as the persistence group. For example,
        // "image/icon.gif" is read as "public/image/icon.gif".
        final String group = module.getFullyQualifiedId();
        return PERSISTENCE.get(group, "public/" + relativePath);
    }
}
