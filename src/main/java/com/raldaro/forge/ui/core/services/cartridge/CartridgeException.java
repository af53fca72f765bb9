package com.raldaro.forge.ui.core.services.cartridge;

import org.jetbrains.annotations.NotNull;

/**
 * A CartridgeException is an exception that is used to represent a problem with a cartridge in the system.
 */
public class CartridgeException extends Exception {

    /**
     * Only a message is kept; no cause can be attached.
     */
    public CartridgeException(@NotNull String message) {
        super(message);
    }
}
