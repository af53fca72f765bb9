package com.raldaro.forge.ui.core.services.cartridge;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/**
 * A cartridge listener is a class that wants to be notified when the collection of cartridges is changed.
 */

public interface CartridgeListener extends EventListener {

    /**
     * Called when a cartridge has been enabled.
     */
    void cartridgeEnabled(@NotNull CartridgeEvent event);

    /**
     * Called when a cartridge has been disabled; the event's namespaces are the ones removed.
     */
    void cartridgeDisabled(@NotNull CartridgeEvent event);
}
