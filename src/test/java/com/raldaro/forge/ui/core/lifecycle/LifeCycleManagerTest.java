package com.raldaro.forge.ui.core.lifecycle;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The start's first step: the data layer loads the forge namespaces from the program's resources, and the types
 * that the views and the tooling look up by name resolve.
 */
public class LifeCycleManagerTest {

    @Test
    public void bootstrapLoadsTheForgeNamespaces() {
        LifeCycleManager.bootstrapDataLayer();

        Type unit = (Type) NameRegistry.getObject("forge.data.Unit");
        Type duration = (Type) NameRegistry.getObject("forge.units.Duration");
        assertTrue(unit.isAssignableFrom(duration));
        assertEquals("MILLISECOND", ((Structure) duration.get("MILLISECOND")).get("value"));
        assertNotNull(NameRegistry.getObject("forge.io.UploadedFile"));

        // ViewFactoryImpl casts every view type to an EntityDefinition and reads its "factory".
        Type toolbar = (Type) NameRegistry.getObject("forge.definitions.Toolbar");
        assertTrue(toolbar instanceof EntityDefinition);
        assertTrue(((Type) NameRegistry.getObject("forge.definitions.View")).isAssignableFrom(toolbar));
        assertEquals("toolbar", toolbar.get("factory"));
    }

    @Test
    public void aMissingNamespaceIsNotAttached() {
        assertNull(LifeCycleManager.loadNamespace(StandardType.FORGE, "none", "META-INF/namespace/forge/none",
                getClass().getClassLoader()));
        assertNull(StandardType.FORGE.getObject("none"));
    }
}
