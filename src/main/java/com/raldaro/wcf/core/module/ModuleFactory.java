package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.util.jibx.JiBXSerializer;

import org.jetbrains.annotations.NotNull;

/**
 * A Module Factory is responsible for creating new instances of Modules. This allows the
 * Module object itself to reside in the Core module and be generic, while the details of
 * creating new Modules can be implemented in a project specific way.
 *
 */
public interface ModuleFactory {

    /**
     * Create a new Module with the given name.
     * @param name the name of the new module. Can't be {@code null}.
     * @return An instance of a type that implements Module.
     */
    @NotNull
    Module createModule(@NotNull String name);

    /**
     * Provide a reference to a JiBXSerializer that can be used to create
     * Object graphs from xml.
     * @return a non-null JiBXSerializer
     */
    @NotNull
    JiBXSerializer getSerializer();
}
