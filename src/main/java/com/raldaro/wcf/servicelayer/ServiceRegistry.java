/*
 * Hands out platform services by asking one shared static extension context for the singleton
 * registered under each service interface. Every getter checks that the context has been assigned
 * first, so the context must be set before any service is requested.
 */
package com.raldaro.wcf.servicelayer;

import com.raldaro.forge.extension.ExtensionContext;

import org.jetbrains.annotations.NotNull;

/**
 * Registry of the services published by the platform.  Each service is looked up as a
 * singleton from the extension context; the registry must be initialized before use.
 *
 */
public class ServiceRegistry {

    /**
     * Shared by all getters; while it is null, each getter throws IllegalStateException instead of
     * returning a service.
     */
    protected static ExtensionContext context;


    /**
     * Protected, so only subclasses or same-package code can construct or extend the registry.
     */
    protected ServiceRegistry() {

    }

    @NotNull
    public static NotificationService getNotificationService() {
        // Guard repeated in each getter so an uninitialized registry fails fast with a clear
        // message.
        if (context == null) {
            throw new IllegalStateException("The service registry has not been initialized");
        }

        return context.getSingleton(NotificationService.class);
    }

    public static ReportService getReportService() {
        if (context == null) {
            throw new IllegalStateException("The service registry has not been initialized");
        }

        return context.getSingleton(ReportService.class);
    }

    public static EvaluationService getEvaluationService() {
        if (context == null) {
            throw new IllegalStateException("The service registry has not been initialized");
        }

        return context.getSingleton(EvaluationService.class);
    }

    public static LegacyService getLegacyService() {
        if (context == null) {
            throw new IllegalStateException("The service registry has not been initialized");
        }

        return context.getSingleton(LegacyService.class);
    }
}
