/*
 * Publishes jar load and unload events for cartridges to registered JarListeners and maps module
 * ids to cartridge class loaders. Construction registers the service with PersistenceManager as a
 * CartridgeNotifier, so cartridge changes can be reported through cartridgeEnabled and
 * cartridgeDisabled. A newly added listener is first replayed every jar of the cartridges already
 * known. The listener list doubles as the lock, so a replay and a notification never interleave.
 */
package com.raldaro.wcf.proto3.services;

import com.raldaro.wcf.prototype.Cartridge;
import com.raldaro.wcf.prototype.CartridgeNotifier;
import com.raldaro.wcf.prototype.PersistenceManager;
import com.raldaro.wcf.services.JarService;
import com.raldaro.wcf.services.event.JarEvent;
import com.raldaro.wcf.services.event.JarListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Basic implementation of the {@code JarService}. Review the code regarding {@code JarEvents}
 * and edit it if required.
 *
 */
public class JarServiceImpl implements JarService, CartridgeNotifier {

    /**
     * Guarded by its own monitor in every method that reads or changes it.
     */
    private final List<JarListener> jarListeners = new ArrayList<JarListener>();

    /**
     * Registers this service for cartridge notifications
     */
    public JarServiceImpl() {
        PersistenceManager.addCartridgeNotifier(this);
    }

    /**
     * Retrieves the class loader for the specified module
     * {@inheritDoc}
     */
    @Nullable
    public ClassLoader getClassLoaderForModule(@NotNull String moduleId) {
        Cartridge cartridge = PersistenceManager.getCartridgeForModule(moduleId);
        // Null when no cartridge owns the module.
        return cartridge == null ? null : cartridge.getClassLoader();
    }

    /**
     * Adds the JarListener and sends events for all currently loaded Jars
     * {@inheritDoc}
     */
    public void addJarListener(JarListener l) {
        synchronized (jarListeners) {
            jarListeners.add(l);
            // Send initial events
            JarEvent event = new JarEvent(PersistenceManager.class);
            // Replays jars loaded before this listener joined, inside the lock so an enable or
            // disable cannot slip between the add and the replay. One event object is reused and
            // mutated per jar, so a listener must not keep it after jarLoaded returns.
            for (Cartridge c : PersistenceManager.getCartridges()) {
                event.setClassLoader(c.getClassLoader());
                for (File jar : c.getJars()) {
                    event.setFile(jar);
                    l.jarLoaded(event);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeJarListener(JarListener l) {
        synchronized (jarListeners) {
            jarListeners.remove(l);
        }
    }

    /**
     * {@inheritDoc}
     * @param cartridge {@inheritDoc}
     */
    @Override
    public void cartridgeEnabled(@NotNull final Cartridge cartridge) {
        // The same event instance is updated for each jar and shared by all listeners. For a
        // cartridge with jars A and B and listeners L1 and L2, the calls run L1(A), L2(A), L1(B),
        // L2(B).
        JarEvent event = new JarEvent(this);
        event.setClassLoader(cartridge.getClassLoader());
        synchronized (jarListeners) {
            for (File jar : cartridge.getJars()) {
                event.setFile(jar);
                for (JarListener l : jarListeners) {
                    l.jarLoaded(event);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     * @param cartridge {@inheritDoc}
     */
    @Override
    public void cartridgeDisabled(@NotNull final Cartridge cartridge) {
        // Mirrors cartridgeEnabled, reporting jarUnloaded with the same per-jar event reuse and
        // call order.
        JarEvent event = new JarEvent(this);
        event.setClassLoader(cartridge.getClassLoader());
        synchronized (jarListeners) {
            for (File jar : cartridge.getJars()) {
                event.setFile(jar);
                for (JarListener l : jarListeners) {
                    l.jarUnloaded(event);
                }
            }
        }
    }


}
