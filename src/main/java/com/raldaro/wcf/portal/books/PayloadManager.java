package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.services.PayloadService;
import com.raldaro.wcf.services.Registry;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Hands the books the payloads (jars the client loads) that the registered {@link PayloadService} gives, per view and daily. With no
 * such service registered, there are none.
 */
public final class PayloadManager {

    /** The service giving the payloads, or <code>null</code> when none is registered. */
    private static PayloadService service;

    private PayloadManager() {
    }

    /**
     * Looks up the registered service.
     */
    public static synchronized void init() {
        Set<PayloadService> services = Registry.getContext().getAll(PayloadService.class);
        service = services.isEmpty() ? null : services.iterator().next();
    }

    /**
     * Drops the service.
     */
    public static synchronized void shutdown() {
        service = null;
    }

    /**
     * Returns the payload for a view.
     *
     * @param viewId The view loaded.
     *
     * @return The payload, empty when there is none.
     */
    @NotNull
    public static synchronized Collection<String> getPayload(@NotNull String viewId) {
        return service == null ? Collections.<String>emptyList() : service.getPayload(viewId);
    }

    /**
     * Returns the daily payload.
     *
     * @return The payload, empty when there is none.
     */
    @NotNull
    public static synchronized Collection<String> getDailyPayload() {
        return service == null ? Collections.<String>emptyList() : service.getDailyPayload();
    }
}
