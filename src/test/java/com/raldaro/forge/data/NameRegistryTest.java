/*
 * Checks that NameRegistry resolves dotted paths from the root namespace, both for built-in types
 * and for a namespace attached during the test. Unknown names and property paths must give null.
 */
package com.raldaro.forge.data;

import com.raldaro.forge.ui.core.data.SimpleNamespace;
import com.raldaro.forge.ui.core.data.StandardType;

import org.junit.Test;

import static org.junit.Assert.*;

public class NameRegistryTest {

    @Test
    public void resolvesPathsFromTheRootAndRefusesUnknownNames() {
        assertSame(StandardType.STRING, NameRegistry.getObject("forge.lang.String"));

        SimpleNamespace namespace = new SimpleNamespace("registrytest", StandardType.ROOT, getClass().getClassLoader());
        StandardType type = new StandardType("Item", namespace, StandardType.STRUCTURE);
        namespace.addObject(type);
        // Attaching the namespace to ROOT is what makes "registrytest.Item" resolvable from the
        // root.
        StandardType.ROOT.addObject(namespace);

        assertSame(type, NameRegistry.getObject("registrytest.Item"));
        assertEquals("registrytest.Item", type.getResolvablePath());
        assertNull(NameRegistry.getObject("registrytest.Missing"));
        // A path that continues into a property of a type is not resolved, so it gives null just
        // as an unknown name does.
        assertNull(NameRegistry.getObject("registrytest.Item.name"));
        assertNull(namespace.getObject("Missing"));
    }
}
