/*
 * Puts the UI's cartridge service on top of PersistenceManager. Listing cartridges, looking one
 * up, and creating cartridges and their editable namespaces are all passed on to it. Each instance
 * registers itself with PersistenceManager when it is constructed. From then on it is told when a
 * cartridge is enabled or disabled, and it forwards each change as a CartridgeEvent to every
 * listener added through addListener.
 */
package com.raldaro.wcf.prototype.services;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.ui.core.services.CartridgeService;
import com.raldaro.forge.ui.core.services.cartridge.CartridgeEvent;
import com.raldaro.forge.ui.core.services.cartridge.CartridgeException;
import com.raldaro.forge.ui.core.services.cartridge.CartridgeListener;
import com.raldaro.wcf.prototype.Cartridge;
import com.raldaro.wcf.prototype.CartridgeNotifier;
import com.raldaro.wcf.prototype.PersistenceManager;
import com.raldaro.wcf.prototype.PersistentNamespace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CartridgeServiceImpl implements CartridgeService, CartridgeNotifier
{
    /**
     * This ArrayList has no locking. A listener added twice is notified twice, and removeListener
     * drops only the first copy.
     */
    private final List<CartridgeListener> listeners = new ArrayList<CartridgeListener>();

    public CartridgeServiceImpl()
    {
        // Registering in the constructor means each new instance receives cartridge notifications
        // from the moment it exists.
        PersistenceManager.addCartridgeNotifier(this);
    }

    @Override
    @NotNull
    public Collection<String> getCartridgeNames()
    {
        return PersistenceManager.getCartridgeIds();
    }

    @Override
    @NotNull
    public Collection<? extends Namespace> getNamespaces(@NotNull final String cartridgeName)
    {
        final Cartridge cartridge = PersistenceManager.getCartridge(cartridgeName);
        // An unknown cartridge name yields an empty list rather than null, which keeps the
        // @NotNull contract.
        return cartridge == null ? Collections.<Namespace>emptyList() : cartridge.getNamespaces();
    }

    @Override
    public void createCartridge(@NotNull final String name) throws CartridgeException
    {
        PersistenceManager.createCartridge(name);
    }

    @Override
    @NotNull
    public Namespace createEditableNamespace(@NotNull final String name, @NotNull final String cartridgeName) throws CartridgeException
    {
        final Cartridge cartridge = PersistenceManager.getCartridge(cartridgeName);
        // A missing cartridge and a failed namespace creation both become a CartridgeException, so
        // this method never returns null.
        if (cartridge == null)
        {
            throw new CartridgeException("Cartridge not found: " + cartridgeName);
        }
        final PersistentNamespace namespace = PersistentNamespace.createNamespace(name, cartridge);
        if (namespace == null)
        {
            throw new CartridgeException("Error creating namespace");
        }
        // Attaches the new namespace to its cartridge before handing it back to the caller.
        cartridge.addNamespace(namespace);
        return namespace;
    }

    @Override
    public void addListener(@NotNull final CartridgeListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NotNull final CartridgeListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void cartridgeEnabled(@NotNull final Cartridge cartridge)
    {
        // One event carries the cartridge id and its current namespaces, and every listener
        // receives that same event. Listeners are called in the order they were added.
        final CartridgeEvent event = new CartridgeEvent(this, cartridge.getId(), cartridge.getNamespaces());
        for (final CartridgeListener listener : listeners)
        {
            listener.cartridgeEnabled(event);
        }
    }

    @Override
    public void cartridgeDisabled(@NotNull final Cartridge cartridge)
    {
        // Builds its event the same way as cartridgeEnabled, but calls cartridgeDisabled on each
        // listener.
        final CartridgeEvent event = new CartridgeEvent(this, cartridge.getId(), cartridge.getNamespaces());
        for (final CartridgeListener listener : listeners)
        {
            listener.cartridgeDisabled(event);
        }
    }
}
