/*
 * Creates ModuleImpl instances from a module id and hands out one JiBX serializer bound to
 * ModuleImpl.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleFactory;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;

import org.jetbrains.annotations.NotNull;

public class ModuleFactoryImpl implements ModuleFactory {

    /**
     * This serializer is built once, when the class loads, and every factory instance and every
     * getSerializer call share it.
     */
    private static final JiBXSerializer SERIALIZER = new JiBXSerializer(ModuleImpl.class);

    @NotNull
    public Module createModule(@NotNull String moduleId) {
        return new ModuleImpl(moduleId);
    }

    @NotNull
    public JiBXSerializer getSerializer() {
        return SERIALIZER;
    }
}
