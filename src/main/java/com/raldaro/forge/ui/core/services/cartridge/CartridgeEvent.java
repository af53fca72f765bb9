package com.raldaro.forge.ui.core.services.cartridge;

import com.raldaro.forge.data.Namespace;

import java.util.Collection;
import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

/**
 * A CartridgeEvent is an event object that represents a change to the cartridge registry. When the collection of cartridges
 * is/are changed, the returned collection of namespaces has been added. When removed, the collection has been removed.
 */
public class CartridgeEvent extends EventObject {

    /**
     * name is the cartridge name; the namespaces are the ones added or removed.
     */
    private final String name;
    private final Collection<? extends Namespace> namespaces;

    /**
     * The collection is kept by reference, not copied, so later changes to it show through
     * getNamespaces.
     */
    public CartridgeEvent(@NotNull Object source, @NotNull String name, @NotNull Collection<? extends Namespace> namespaces) {
        super(source);
        this.name = name;
        this.namespaces = namespaces;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull Collection<? extends Namespace> getNamespaces() {
        return namespaces;
    }
}
