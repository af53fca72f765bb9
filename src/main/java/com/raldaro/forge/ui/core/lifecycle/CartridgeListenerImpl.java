/*
 * Reacts to enabled cartridges by scanning each of their namespaces' resource names. Image files
 * (png or jpg) are handed to the Icon or Image object named by the text before the first dash.
 * Files ending in mapdata are loaded into MapRepository, which is rebuilt after each namespace.
 * initialize registers one shared listener with the cartridge service and shutdown unregisters it;
 * disabling a cartridge does nothing.
 */
package com.raldaro.forge.ui.core.lifecycle;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.ui.core.data.editable.EditableNamespace;
import com.raldaro.forge.ui.core.module.base.Image;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.core.module.map.MapRepository;
import com.raldaro.forge.ui.core.services.CartridgeService;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.cartridge.CartridgeEvent;
import com.raldaro.forge.ui.core.services.cartridge.CartridgeListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Cartridge listener that automatically loads resources from namespaces of enabled cartridges.
 */
class CartridgeListenerImpl implements CartridgeListener {

    private static final Log LOG = LogFactory.getLog(CartridgeListenerImpl.class);
    /**
     * Extensions are compared case-sensitively, so a name ending in ".PNG" is not treated as an
     * image.
     */
    private static final Set<String> IMAGES = new HashSet<String>(Arrays.asList("png", "jpg")); //$NON-NLS-1$ //$NON-NLS-2$
    private static final CartridgeService CARTRIDGE_SERVICE = Registry.getInstance(CartridgeService.class);
    /**
     * Kept so shutdown removes the same object that initialize registered.
     */
    private static CartridgeListenerImpl instance;

    /**
     * Initialize the cartridge listener.
     */
    public static void initialize() {
        instance = new CartridgeListenerImpl();
        CARTRIDGE_SERVICE.addListener(instance);
    }

    /**
     * Shutdown the cartridge listener.
     */
    public static void shutdown() {
        CARTRIDGE_SERVICE.removeListener(instance);
        instance = null;
    }

    /*
     * @inheritDoc
     */
    @Override
    public void cartridgeEnabled(@NotNull final CartridgeEvent evt) {
        for (final Namespace namespace : evt.getNamespaces()) {
            // The cast assumes every namespace in the event is editable; any other namespace
            // throws ClassCastException here.
            final EditableNamespace editableNamespace = (EditableNamespace) namespace;

            try {
                for (final String resource : editableNamespace.getResources()) {
                    // The last dot splits name from extension, so "flag-red-16.png" gives ext
                    // "png".
                    final int dotIndex = resource.lastIndexOf('.');
                    final String ext = resource.substring(dotIndex + 1);

                    if (IMAGES.contains(ext)) {
                        // For "flag-red-16.png" parts is {"flag","red","16"}, the object is looked
                        // up as "flag" and the whole array is passed on; adjacent dashes yield no
                        // empty parts.
                        final String[] parts = StringUtils.split(resource.substring(0, dotIndex), '-');
                        final Resolvable object = namespace.getObject(parts[0]);

                        if (object instanceof Icon) {
                            ((Icon) object).processResourceName(parts);
                        } else if (object instanceof Image) {
                            ((Image) object).processResourceName(parts);
                        }
                    } else if ("mapdata".equals(ext)) {
                        MapRepository.loadMapData(editableNamespace, resource);
                    }
                }

                // Runs once per namespace after all its resources, even if none of them were
                // mapdata.
                MapRepository.buildMapData();
            } catch (final IOException ioe) {
                // A failure while listing or loading skips the rest of this namespace, including
                // its rebuild, but the loop continues with the next namespace.
                LOG.warn("Error getting resource list", ioe);
            }
        }
    }

    /*
     * @inheritDoc
     */
    @Override
    public void cartridgeDisabled(@NotNull final CartridgeEvent evt) {
        // do nothing
    }

}
