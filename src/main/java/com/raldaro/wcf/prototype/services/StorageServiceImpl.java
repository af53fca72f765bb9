/*
 * Hands out the storage namespaces the UI works with. One is a per-user namespace for the subject
 * bound to the current access-control context. The others form a tree of persistent site
 * namespaces under a root "site" namespace. User namespaces are cached in a static map keyed by
 * user name. Site namespaces are cached as children of their parent namespace. Either way,
 * repeated calls with the same user or path return the same objects.
 */
package com.raldaro.wcf.prototype.services;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.services.StorageService;
import com.raldaro.forge.ui.core.services.cartridge.CartridgeException;
import com.raldaro.wcf.prototype.Cartridge;
import com.raldaro.wcf.prototype.PersistenceManager;
import com.raldaro.wcf.prototype.PersistentNamespace;

import java.io.File;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StorageServiceImpl implements StorageService
{
    /**
     * Access is guarded by synchronizing on this map. It holds one UserNamespace per user name for
     * as long as the class is loaded.
     */
    private static final Map<String, Namespace> NAMESPACES = new HashMap<String, Namespace>();

    @Override
    @NotNull
    public Namespace getUserNamespace()
    {
        // Subject.getSubject finds a subject only when the caller runs inside Subject.doAs. The
        // asserts below check this only when assertions are enabled.
        final Subject subject = Subject.getSubject(AccessController.getContext());
        assert subject != null : "The current context doesn't have a subject";
        final String userName = PrototypeUtils.getUser(subject);
        assert userName != null : "The current subject doesn't have a user";


        // The lookup and the insert happen under one lock, so two first calls for the same user
        // cannot create two namespaces.
        synchronized (NAMESPACES)
        {
            Namespace existing = NAMESPACES.get(userName);
            if (existing == null)
            {
                existing = new UserNamespace(userName);
                NAMESPACES.put(userName, existing);
            }
            return existing;
        }
    }

    @Override
    @NotNull
    public Namespace getSiteNamespace(@Nullable final String path)
    {
        // The site cartridge is created on first use. A failure there is rethrown unchecked,
        // because this method declares no checked exception.
        Cartridge cartridge = PersistenceManager.getCartridge("site");
        if (cartridge == null)
        {
            try
            {
                cartridge = PersistenceManager.createCartridge("site");
            }
            catch (CartridgeException e)
            {
                throw new IllegalStateException("Error creating site cartridge", e);
            }
        }

        // Example: path "a.b" walks from site to site/a to site/a/b. Each namespace is backed by
        // the matching subdirectory of the cartridge's namespaces directory.
        File directory = new File(cartridge.getNamespacesDirectory(), "site");
        Namespace ns = getNamespace(StandardType.ROOT, "site", cartridge, directory);

        if (path != null)
        {
            // StringUtils.split drops empty parts, so "a..b" or ".a.b" gives the same chain as
            // "a.b". An empty path returns the root "site" namespace.
            for (final String part : StringUtils.split(path, '.'))
            {
                directory = new File(directory, part);
                ns = getNamespace(ns, part, cartridge, directory);
            }
        }
        return ns;
    }

    @NotNull
    private static Namespace getNamespace(@NotNull final Namespace parent, @NotNull final String name, @NotNull final Cartridge cartridge, @NotNull final File directory)
    {
        // Locks the parent so that concurrent callers end up with a single child. The child is
        // looked up by name, and it is created and attached only if it is absent.
        synchronized (parent)
        {
            Namespace ns = parent.getObject(name);
            if (ns == null)
            {
                ns = new PersistentNamespace(cartridge, directory, parent);
                parent.addObject(ns);
            }
            return ns;
        }
    }
}
