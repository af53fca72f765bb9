package com.raldaro.forge.ui.core.services;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.ui.core.services.cartridge.CartridgeException;
import com.raldaro.forge.ui.core.services.cartridge.CartridgeListener;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * The CartridgeService is used to manage the defined cartridges.
 */
public interface CartridgeService {

    /**
     * Returns the names of all defined cartridges; the result is never null.
     */
    public @NotNull
    Collection<String> getCartridgeNames();

    /**
     * Gets a collection of cartridge namespaces for the named cartridge.
     */
    public @NotNull
    Collection<? extends Namespace> getNamespaces(@NotNull String name);

    /**
     * Creates a cartridge with the given name and throws a CartridgeException if it can't be
     * created.
     */
    public void createCartridge(@NotNull String name) throws CartridgeException;

    /**
     * Creates a cartridge namespace designated by a given name.
     */
    public @NotNull Namespace createEditableNamespace(@NotNull String cartridgeName, @NotNull String namespaceName) throws CartridgeException;

    /**
     * Add a listener that will be notified when the collection of cartridges have been changed.
     */
    public void addListener(@NotNull CartridgeListener listener);

    /**
     * Remove a registered listener from the collection of listeners.
     */
    public void removeListener(@NotNull CartridgeListener listener);
}
