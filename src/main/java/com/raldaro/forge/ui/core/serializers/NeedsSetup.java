package com.raldaro.forge.ui.core.serializers;

import org.jetbrains.annotations.Nullable;

/**
 * Interface implemented by objects that need additional configuration.
 */
public interface NeedsSetup {

    /**
     * Setup object with data and configuration.
     *
     * @param configB an additional configuration object to be used to setup object
     */
    void setup(@Nullable Object configB);
}
